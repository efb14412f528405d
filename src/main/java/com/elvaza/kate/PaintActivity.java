/*
 * Brush settings live in static fields that SettingsPaint can change, and onResume reapplies them
 * to the view's paint, so a return from settings affects the next stroke. PaintView draws finished
 * strokes into an off-screen bitmap and the stroke in progress as a path over it. The Send button
 * compresses that bitmap into a temporary file and returns the file's uri. Clear repaints the
 * bitmap white.
 */
package com.elvaza.kate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elvaza.kate.photoupload.PhotoChooser;

import java.io.File;
import java.io.FileOutputStream;

import su.ynd.kate81.R;

/**
 * A canvas to draw on with the brush set in SettingsPaint. Send returns the picture as a PNG file,
 * its uri string in the "uri" extra.
 */
public class PaintActivity extends BaseActivity {
    private static final int MENU_BRUSH = 1;
    private static final int MENU_CLEAR = 2;

    /**
     * Its alpha byte has no effect, because setBrush calls setAlpha with brushOpacity after
     * setColor.
     */
    public static int brushColor = 0xf7336699;
    public static int brushSize = 15;
    /** The paint's alpha, 0 to 255. */
    public static int brushOpacity = 0xFF;
    /** The blur radius; 0 is none. */
    public static int brushBlur = 0;
    /**
     * When set, emboss replaces blur, and brushBlur is ignored.
     */
    public static boolean enableEmboss = false;

    private PaintView paint_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paint);
        setHeaderTitle(R.string.label_attach_graffiti);
        setupMenuButton();
        paint_view = new PaintView(this);
        ((FrameLayout) findViewById(R.id.fl_paint)).addView(paint_view);
        findViewById(R.id.btn_done).setOnClickListener(v -> send());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the static brush values, which SettingsPaint may have changed while this
        // activity was paused.
        paint_view.setBrush();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        menu.add(Menu.NONE, MENU_BRUSH, Menu.NONE, R.string.label_settigs_brush);
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.label_clear);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_BRUSH) {
            startActivity(new Intent(this, SettingsPaint.class));
            return true;
        }
        if (item.getItemId() == MENU_CLEAR) {
            paint_view.clear();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        // The bitmap exists only after the view has been laid out with a nonzero size, so an early
        // tap saves nothing.
        if (paint_view.bitmap == null)
            return;
        File file = PhotoChooser.getTempFile();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            paint_view.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            // On failure the activity stays open with no result set.
            return;
        } finally {
            // Runs on every path, including the early return above.
            Helper.closeStream(out);
        }
        Intent data = new Intent();
        data.putExtra("uri", Uri.fromFile(file).toString());
        setResult(RESULT_OK, data);
        finish();
    }

    /** Keeps the drawing in a bitmap the size of the view; the stroke in progress is a path. */
    static class PaintView extends View {
        Bitmap bitmap;
        private Canvas canvas;
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        private float last_x, last_y;

        PaintView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setBrush();
        }

        void setBrush() {
            paint.setColor(brushColor);
            paint.setAlpha(brushOpacity);
            paint.setStrokeWidth(brushSize);
            if (enableEmboss)
                paint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f));
            else
                paint.setMaskFilter(brushBlur > 0 ? new BlurMaskFilter(brushBlur, BlurMaskFilter.Blur.NORMAL) : null);
        }

        void clear() {
            if (canvas != null)
                canvas.drawColor(Color.WHITE);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int old_w, int old_h) {
            super.onSizeChanged(w, h, old_w, old_h);
            // createBitmap rejects a zero or negative size, so in that case the current bitmap and
            // drawing are kept.
            if (w <= 0 || h <= 0)
                return;
            // On a resize the old drawing is copied onto a new white bitmap at the top left; a
            // smaller view crops it.
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            if (old != null)
                canvas.drawBitmap(old, 0, 0, null);
        }

        @Override
        protected void onDraw(Canvas c) {
            if (bitmap != null)
                c.drawBitmap(bitmap, 0, 0, null);
            // The unfinished stroke is painted over the bitmap on every frame but is not stored in
            // it until the finger lifts.
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.reset();
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Smooths the line: the previous point becomes the control point and the
                    // midpoint becomes the end. For example, last (0,0) and current (10,4) give a
                    // curve ending at (5,2).
                    path.quadTo(last_x, last_y, (x + last_x) / 2, (y + last_y) / 2);
                    break;
                case MotionEvent.ACTION_UP:
                    // The stroke is closed at the lift point and committed to the bitmap. The path
                    // is then reset so onDraw does not paint it a second time.
                    path.lineTo(x, y);
                    if (canvas != null)
                        canvas.drawPath(path, paint);
                    path.reset();
                    break;
                default:
                    // Other actions, such as a cancel or a second pointer, are not consumed and
                    // leave the path and last point as they are.
                    return false;
            }
            // Kept as the control point for the next move's curve.
            last_x = x;
            last_y = y;
            invalidate();
            return true;
        }
    }
}
