package unnamed;

/** What a touch on HomeworkPhotoEditorView does. */
public enum EditorTool {
    /**
     * CROP moves the crop edges; DRAW and HIGHLIGHT each add a Stroke.
     */
    CROP, DRAW, HIGHLIGHT
}
