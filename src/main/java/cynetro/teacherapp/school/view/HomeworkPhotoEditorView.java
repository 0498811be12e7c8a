/*
 * Custom view for editing a homework photo. In crop mode it shows the whole bitmap, dims the area
 * outside cropRect and draws four corner handles. In the other tools it zooms to cropRect, and
 * touches inside it add pen or highlight strokes. Crop bounds, stroke points and widths are all
 * kept in bitmap pixels. onDraw builds viewMatrix from bitmap to view space, and onTouchEvent maps
 * touches back through its inverse, so touches are ignored until the first draw.
 */
package cynetro.teacherapp.school.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cynetro.teacherapp.campus2alfalaqschool.R;

import java.util.ArrayList;

import unnamed.EditorTool;
import unnamed.ImageLimits;
import unnamed.Stroke;
import unnamed.ToastHelper;

public class HomeworkPhotoEditorView extends View {
    public final RectF cropRect = new RectF();
    public final Matrix viewMatrix = new Matrix();
    public final Matrix inverseMatrix = new Matrix();
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF fullRect = new RectF();
    public final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * Crop rectangles saved before each completed drag that changed the crop.
     */
    public final ArrayList<RectF> cropHistory = new ArrayList<>();
    public Bitmap sourceBitmap;
    public EditorTool tool = EditorTool.CROP;
    public int inkColor = Color.RED;
    public float brushSize = 6f;
    /**
     * View pixels per bitmap pixel from the last draw; sizes given on screen are divided by it to
     * turn them into bitmap units.
     */
    public float displayScale = 1f;
    /**
     * Set once onDraw has computed inverseMatrix, and never cleared.
     */
    public boolean matrixReady;
    // 0-3: corners clockwise from top-left, 4: whole rectangle, -1: none
    public int dragHandle = -1;
    public float touchDownX;
    public float touchDownY;
    /**
     * Copy of cropRect taken at touch down: whole-rectangle drags offset from it, a cancel
     * restores it, and a changing release records it.
     */
    public RectF cropStartRect;
    public Stroke currentStroke;

    public HomeworkPhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        // The bitmap must be non-null; reset then restores the crop to the full bitmap and drops
        // strokes and history.
        fullRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        reset();
    }

    public void setTool(EditorTool t) {
        tool = t;
        // Clears only the in-progress reference so later moves can't extend it; the stroke itself
        // stays in strokes.
        currentStroke = null;
        invalidate();
    }

    public void setInk(int color) {
        inkColor = color;
    }

    public void setBrush(float size) {
        brushSize = size;
    }

    public final void reset() {
        strokes.clear();
        cropHistory.clear();
        currentStroke = null;
        if (sourceBitmap != null) {
            cropRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas g) {
        super.onDraw(g);
        if (sourceBitmap == null || getWidth() == 0 || getHeight() == 0) return;

        // Crop mode frames the whole bitmap so the crop can grow again; the drawing tools frame
        // only the crop.
        RectF visible = tool == EditorTool.CROP ? fullRect : cropRect;
        float pad = getResources().getDisplayMetrics().density * 16f;
        // Fit scale with 16dp padding on each side. E.g. a 1000x500 rect in a 1080x1920 view at
        // density 3 gives min(984/1000, 1824/500) = 0.984.
        float scale = Math.min((getWidth() - pad * 2f) / visible.width(), (getHeight() - pad * 2f) / visible.height());
        displayScale = scale;
        // A view smaller than its padding gives a non-positive scale, and drawing stops before the
        // matrix is rebuilt.
        if (scale <= 0f) return;

        viewMatrix.reset();
        viewMatrix.postTranslate(-visible.left, -visible.top);
        viewMatrix.postScale(displayScale, displayScale);
        // Post operations apply in order: move the visible corner to the origin, scale, then
        // centre the scaled rect in the view.
        viewMatrix.postTranslate((getWidth() - visible.width() * displayScale) / 2f, (getHeight() - visible.height() * displayScale) / 2f);
        viewMatrix.invert(inverseMatrix);
        matrixReady = true;

        g.save();
        g.concat(viewMatrix);
        // In the drawing tools this clip hides everything outside the crop.
        g.clipRect(visible);

        bitmapPaint.setAlpha(255);
        bitmapPaint.setFilterBitmap(true);
        g.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
        drawStrokes(g, strokePaint);

        if (tool == EditorTool.CROP) {
            bitmapPaint.setStyle(Paint.Style.FILL);
            bitmapPaint.setColor(0x99000000);
            // Four non-overlapping bands darken the areas above, below, left and right of
            // cropRect.
            g.drawRect(0, 0, sourceBitmap.getWidth(), cropRect.top, bitmapPaint);
            g.drawRect(0, cropRect.bottom, sourceBitmap.getWidth(), sourceBitmap.getHeight(), bitmapPaint);
            g.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, bitmapPaint);
            g.drawRect(cropRect.right, cropRect.top, sourceBitmap.getWidth(), cropRect.bottom, bitmapPaint);

            bitmapPaint.setColor(Color.WHITE);
            bitmapPaint.setStyle(Paint.Style.STROKE);
            // Dividing by the scale keeps the outline 2 view pixels wide after the canvas matrix
            // enlarges it.
            bitmapPaint.setStrokeWidth(2f / displayScale);
            g.drawRect(cropRect, bitmapPaint);
            bitmapPaint.setStyle(Paint.Style.FILL);
            float r = getResources().getDisplayMetrics().density * 7f / displayScale;
            g.drawCircle(cropRect.left, cropRect.top, r, bitmapPaint);
            g.drawCircle(cropRect.right, cropRect.top, r, bitmapPaint);
            g.drawCircle(cropRect.left, cropRect.bottom, r, bitmapPaint);
            g.drawCircle(cropRect.right, cropRect.bottom, r, bitmapPaint);
        }
        g.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled() || sourceBitmap == null || !matrixReady) return false;

        float[] p = new float[]{e.getX(), e.getY()};
        inverseMatrix.mapPoints(p);
        // Clamping pins a drag that goes past the image edge to that edge.
        float bx = Math.max(0f, Math.min(sourceBitmap.getWidth(), p[0]));
        float by = Math.max(0f, Math.min(sourceBitmap.getHeight(), p[1]));

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (tool == EditorTool.CROP) {
                    touchDownX = bx;
                    touchDownY = by;
                    cropStartRect = new RectF(cropRect);
                    dragHandle = -1;
                    // Hit radius is 32dp converted to bitmap units. Corners are tested 0 to 3, so
                    // the first match wins, and a touch inside the rect that misses every corner
                    // drags the whole rectangle.
                    float hit = getResources().getDisplayMetrics().density * 32f / displayScale;
                    if (Math.hypot(bx - cropRect.left, by - cropRect.top) < hit) dragHandle = 0;
                    else if (Math.hypot(bx - cropRect.right, by - cropRect.top) < hit) dragHandle = 1;
                    else if (Math.hypot(bx - cropRect.right, by - cropRect.bottom) < hit) dragHandle = 2;
                    else if (Math.hypot(bx - cropRect.left, by - cropRect.bottom) < hit) dragHandle = 3;
                    else if (cropRect.contains(bx, by)) dragHandle = 4;
                } else if (cropRect.contains(bx, by)) {
                    currentStroke = new Stroke();
                    currentStroke.color = inkColor;
                    currentStroke.highlight = tool == EditorTool.HIGHLIGHT;
                    float requested = currentStroke.highlight ? brushSize * 4f : brushSize;
                    // Width follows the bitmap's larger side: brush 6 on a 3000px image gives 18
                    // bitmap pixels, and a highlight gives four times that, 72.
                    currentStroke.width = requested * Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight()) / 1000f;
                    currentStroke.addPoint(bx, by);
                    strokes.add(currentStroke);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tool == EditorTool.CROP && dragHandle >= 0) {
                    // The smallest crop side is 32 bitmap pixels, or half the bitmap's smaller
                    // side for small images.
                    float min = Math.min(32f, Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight()) / 2f);
                    if (dragHandle == 4) {
                        // The offset is clamped so the rectangle stays on the bitmap; e.g. a start
                        // left of 100 dragged by -150 gives dx = -100.
                        float dx = Math.max(-cropStartRect.left, Math.min(sourceBitmap.getWidth() - cropStartRect.right, bx - touchDownX));
                        float dy = Math.max(-cropStartRect.top, Math.min(sourceBitmap.getHeight() - cropStartRect.bottom, by - touchDownY));
                        cropRect.set(cropStartRect);
                        cropRect.offset(dx, dy);
                    } else {
                        // Corners 0 and 3 move the left edge and 1 and 2 the right; 0 and 1 move
                        // the top and 2 and 3 the bottom, each kept at least min from the opposite
                        // edge.
                        if (dragHandle == 0 || dragHandle == 3)
                            cropRect.left = Math.min(bx, cropRect.right - min);
                        else cropRect.right = Math.max(bx, cropRect.left + min);
                        if (dragHandle == 0 || dragHandle == 1) cropRect.top = Math.min(by, cropRect.bottom - min);
                        else cropRect.bottom = Math.max(by, cropRect.top + min);
                    }
                } else if (currentStroke != null) {
                    // Points outside the crop are skipped, but the stroke stays active.
                    if (cropRect.contains(bx, by)) currentStroke.addPoint(bx, by);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // History records the earlier rectangle only when the drag actually changed it.
                if (tool == EditorTool.CROP && cropStartRect != null && !cropRect.equals(cropStartRect))
                    cropHistory.add(cropStartRect);
                currentStroke = null;
                super.performClick();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled crop gesture goes back to the rectangle it had at touch down.
                if (tool == EditorTool.CROP && cropStartRect != null) cropRect.set(cropStartRect);
                currentStroke = null;
                invalidate();
                return true;
        }
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * onDraw and cropBitmap both use this, because stroke data is in bitmap coordinates and each
     * caller sets up the canvas transform first.
     */
    public final void drawStrokes(Canvas g, Paint paint) {
        for (Stroke s : strokes) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(s.color);
            paint.setAlpha(s.highlight ? 90 : 255);
            paint.setStrokeWidth(s.width);
            // A stroke holding a single x,y pair is drawn as a round dot instead of a path.
            if (s.points.size() == 2)
                g.drawPoint(s.points.get(0), s.points.get(1), paint);
            else g.drawPath(s.path, paint);
        }
    }

    public final Bitmap cropBitmap() {
        // Truncating the origin and clamping the size keep the copy inside the bitmap and at least
        // 1x1. E.g. left 10.7 and right 499.9 on a 500px bitmap give left 10 and width min(490,
        // 489) = 489.
        int left = Math.max(0, (int) cropRect.left);
        int top = Math.max(0, (int) cropRect.top);
        int width = Math.max(1, Math.min(sourceBitmap.getWidth() - left, Math.round(cropRect.width())));
        int height = Math.max(1, Math.min(sourceBitmap.getHeight() - top, Math.round(cropRect.height())));

        // A nonzero result rejects the crop with a toast and returns null, so callers must handle
        // null.
        if (ImageLimits.checkAspectRatio(1L, width, height) != 0) {
            ToastHelper.show(getContext().getString(R.string.hw_photo_ratio));
            return null;
        }

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(out);
        g.drawColor(Color.WHITE);
        // Moving the origin back by the crop's top-left corner lets the bitmap and strokes be
        // drawn at their own bitmap coordinates.
        g.translate(-left, -top);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        g.drawBitmap(sourceBitmap, 0, 0, p);
        drawStrokes(g, new Paint(Paint.ANTI_ALIAS_FLAG));
        return out;
    }


}
