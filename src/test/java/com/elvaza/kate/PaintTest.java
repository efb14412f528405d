/*
 * Checks that a stroke drawn with touch events on the paint screen is saved as a PNG and returned
 * with RESULT_OK. The stroke runs along y = 30 from x = 10 to x = 50. The saved file is read from
 * the path in the result's "uri" extra and decoded. Its width must match the canvas, the pixel at
 * (30, 30) must be drawn, and the pixel 20 px lower must still be white.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

import su.ynd.kate81.R;

/** The paint screen draws for real, so it runs in Robolectric's native graphics, away from the stand-in the other tests share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {

    @Test
    public void aStrokeDrawnIsSentBackAsAPicture() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PaintActivity.class); // as NewMessageActivity starts it
        PaintActivity a = Robolectric.buildActivity(PaintActivity.class, i).setup().get();
        // Idling the main looper lets layout run, so the canvas has a real size before it is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = ((ViewGroup) a.findViewById(R.id.fl_paint)).getChildAt(0);
        // Both sides must exceed 60 px so every touched point, up to x = 50, and the checked pixel
        // at y = 50 lie inside the canvas.
        assertTrue(canvas.getWidth() > 60 && canvas.getHeight() > 60);
        long t = SystemClock.uptimeMillis();
        // All three events share time t, and their x runs 10, 30, 50 on one line, so the pixel at
        // x = 30 lies on the stroke.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 30, 0));
        a.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result's "uri" extra is parsed and its path read straight from disk.
        byte[] png = Files.readAllBytes(Paths.get(Uri.parse(shadowOf(a).getResultIntent().getStringExtra("uri")).getPath()));
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(canvas.getWidth(), b.getWidth());
        assertNotEquals(Color.WHITE, b.getPixel(30, 30));
        assertEquals(Color.WHITE, b.getPixel(30, 50));
    }
}
