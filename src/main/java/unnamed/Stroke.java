package unnamed;

import android.graphics.Path;

import java.util.ArrayList;

/** One pen or highlighter line, in bitmap pixels. */
public class Stroke {
    public int color;
    public boolean highlight;
    public float width;
    /** x,y pairs one after the other. */
    public final ArrayList<Float> points = new ArrayList<>();
    public final Path path = new Path();

    public final void addPoint(float x, float y) {
        // The first point starts the path; later points join it with straight lines.
        if (points.isEmpty()) path.moveTo(x, y);
        else path.lineTo(x, y);
        // Two Floats are stored per point: two points give a size of 4.
        points.add(x);
        points.add(y);
    }
}
