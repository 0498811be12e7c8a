/*
 * Puts HomeworkPhotoEditorView in a Robolectric activity with a 400×400 transparent bitmap laid
 * out at 480×480. It drives the view with touches given in bitmap pixels, mapped to the screen
 * through viewMatrix. It checks moving crop corners and the whole crop, strokes from the draw and
 * highlight tools, the cropped export, the crop minimum and cancel, and the refusal of a long
 * shape with a toast. Native graphics mode lets drawn pixels be read back.
 */
package cynetro.teacherapp.school.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import cynetro.teacherapp.campus2alfalaqschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import unnamed.EditorTool;
import unnamed.Stroke;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeworkPhotoEditorViewTest {
    private HomeworkPhotoEditorView view;

    @Before
    public void showTransparentPhoto() {
        // A set-up activity gives the view a window and a context with resources.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new HomeworkPhotoEditorView(activity, null);
        activity.setContentView(view);
        // A new ARGB_8888 bitmap is fully transparent. The export test expects such areas to come
        // out white.
        view.setBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // Laying out and drawing once gives the view its size and viewMatrix before any touch.
        draw();
    }

    private void draw() {
        int size = MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 480, 480);
        view.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));
    }

    /** Touches the screen where the bitmap point x,y is shown. */
    private void touch(int action, float x, float y) {
        float[] p = {x, y};
        // Maps bitmap pixels to view coordinates in place.
        view.viewMatrix.mapPoints(p);
        // A single-pointer event; both times are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        // A drag is one down, one move and one up, so a stroke gets at most two points.
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void cropDrawAndExport() {
        // Dragging the top-left corner from (0,0) to (100,50) leaves the crop at
        // (100,50)-(400,400).
        drag(0, 0, 100, 50);
        assertEquals(new RectF(100, 50, 400, 400), view.cropRect);
        // Dragging from inside the crop moves the whole crop by -50 in x, to (50,50)-(350,400).
        drag(200, 200, 150, 200);
        assertEquals(new RectF(50, 50, 350, 400), view.cropRect);

        view.setTool(EditorTool.DRAW);
        view.setBrush(20f);
        draw();
        drag(100, 100, 200, 100);
        Stroke stroke = view.strokes.get(0);
        assertEquals(Color.RED, stroke.color);
        // setBrush(20) is expected to give a width of 8 in bitmap pixels.
        assertEquals(8f, stroke.width, 0.001f);
        // Four floats are two points: the down and the move.
        assertEquals(4, stroke.points.size());

        Bitmap out = view.cropBitmap();
        // 300×350 is the crop's size: 350-50 by 400-50.
        assertEquals(300, out.getWidth());
        assertEquals(350, out.getHeight());
        // Output (10,300) is bitmap (60,350), which nothing drew on, so it comes out white.
        assertEquals(Color.WHITE, out.getPixel(10, 300));
        // Output (100,50) is bitmap (150,100), which lies on the red stroke from (100,100) to
        // (200,100).
        assertEquals(Color.RED, out.getPixel(100, 50));
    }

    @Test
    public void highlightStaysInsideCropUntilReset() {
        // The crop becomes (200,200)-(400,400).
        drag(0, 0, 200, 200);
        view.setTool(EditorTool.HIGHLIGHT);
        draw();
        // A stroke starting at (100,100), outside the crop, records nothing.
        drag(100, 100, 300, 300);
        assertTrue(view.strokes.isEmpty());
        drag(250, 250, 300, 300);
        assertTrue(view.strokes.get(0).highlight);
        // With the default brush, the highlighter's width is expected as 9.6 bitmap pixels.
        assertEquals(9.6f, view.strokes.get(0).width, 0.001f);

        view.reset();
        assertTrue(view.strokes.isEmpty());
        // reset brings the crop back to the whole bitmap.
        assertEquals(new RectF(0, 0, 400, 400), view.cropRect);
    }

    @Test
    public void cropKeepsItsMinimumRestoresOnCancelAndRefusesLongShapes() {
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_MOVE, 0, 0);
        // The bottom-right corner dragged onto the top-left stops at a 32×32 crop.
        assertEquals(new RectF(0, 0, 32, 32), view.cropRect);
        touch(MotionEvent.ACTION_CANCEL, 0, 0);
        // Cancelling restores the crop from before the gesture.
        assertEquals(new RectF(0, 0, 400, 400), view.cropRect);

        // The bottom-right corner moved up to y=200 gives a 400×200 crop, which export refuses
        // with null.
        drag(400, 400, 400, 200);
        assertNull(view.cropBitmap());
        // The toast is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(view.getContext().getString(R.string.hw_photo_ratio), ShadowToast.getTextOfLatestToast());
    }
}
