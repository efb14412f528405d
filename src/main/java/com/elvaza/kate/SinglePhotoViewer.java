/*
 * Shows one photo full screen in one of four modes picked by intent extras: plain viewing with a
 * menu, placing a tag rectangle for a chosen member, choosing a square crop area on a local image
 * given by uri, and confirming or removing the signed-in account's tag. A draggable rectangle tp
 * sits in fl_tags_placeholder, bounded by the shared screen coordinates x1, y1, x2 and y2.
 * rec_touch_listener records the grab point and sets allow, and touch_listener then moves the
 * whole rectangle or one side. On OK the rectangle is mapped into image space, either as
 * percentages sent with a new tag or as real pixels returned to the caller.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.PhotoTag;
import com.elvaza.kate.api.User;
import com.elvaza.kate.imagezoom.ImageViewTouchBase;
import com.elvaza.kate.photoupload.UploadHelper;
import com.elvaza.kate.session.Callback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import su.ynd.kate81.R;

public class SinglePhotoViewer extends BaseActivity {
    private Photo photo;
    private boolean putTag = false;
    private boolean confirmTag = false;
    private RelativeLayout rl_root_single_photo;
    private ImageView img_photo_view;
    private RelativeLayout fl_tags_placeholder;
    private TextView tv_info;
    private TextView tv_info2;
    private TextView tv_info3;
    private Button btn_ok;
    /**
     * Grab point inside the rectangle, in the rectangle's own coordinates, recorded on
     * ACTION_DOWN; getSide and both move methods measure from it.
     */
    private int touch_x;
    private int touch_y;
    /**
     * _touch_x and _touch_y hold the distance from the grab point to the right and bottom edges at
     * press time, so moveSide can keep that distance while dragging those edges.
     */
    private int _touch_x;
    private int _touch_y;
    /**
     * Rectangle width and height at press time; getSide uses them to find the right and bottom
     * edge bands.
     */
    private int touch_w;
    private int touch_h = 0;
    /**
     * Set by rec_touch_listener on a press inside the rectangle and cleared on release;
     * touch_listener ignores every event while it is false.
     */
    private boolean allow = false;
    private int screen_width;
    private int screen_height;
    /**
     * Passed back unchanged with the crop result; values above zero cap the expected real size in
     * checkRealSizes, and onCreate defaults it to 2.
     */
    private int resize_option = 0;
    private int rotate = 0;
    private Uri uri;
    /**
     * The movable rectangle and its layout params; the same params object is reused, and its
     * margins are rewritten on every move.
     */
    private ImageView tp;
    private RelativeLayout.LayoutParams lp;
    /**
     * tumbs is the width of the grab band along each edge (40 dp) and also sets the minimum
     * rectangle size; margins is a 10 dp inset applied when the rectangle is converted to image
     * coordinates.
     */
    private int tumbs;
    private int margins;
    /**
     * Rectangle edges in screen pixels: left, top, right, bottom. Right and bottom are absolute
     * positions, not widths, and the layout margins are derived from them.
     */
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private boolean crop = false;
    /**
     * Expected size of the uploaded image after rotation and resizing, and how many of its pixels
     * fall on one screen pixel when the whole image fits the screen.
     */
    private int bitmapRealWidth;
    private int bitmapRealHeight;
    private float bitmapRealScale;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Full screen window; the rectangle margins are computed against the display width and
            // height read further down.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            no_translucent_status = true;

            setContentView(R.layout.single_photo);
            setButtonsBg();

            rl_root_single_photo = findViewById(R.id.rl_root_single_photo);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The zoomable image layout is inflated separately and inserted at index 0 of the
            // root, so it lies below every child already in that layout.
            RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.photo_view, null);

            fl_tags_placeholder =  findViewById(R.id.fl_tags_placeholder);
            tv_info = findViewById(R.id.tv_info);
            tv_info2 = findViewById(R.id.tv_info2);
            tv_info3 = findViewById(R.id.tv_info3);
            btn_ok = findViewById(R.id.btn_ok);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            rl_root_single_photo.addView(content, 0, rl);

            content.setClickable(true);

            // onAccept and onOkClick cast this view to ImageViewTouchBase, so the photo_view
            // layout must provide that type here.
            img_photo_view = content.findViewById(R.id.img_photo_view);
            putTag = getIntent().getBooleanExtra("com.elvaza.kate.put_tag", false);
            confirmTag = getIntent().getBooleanExtra("com.elvaza.kate.confirm_tag", false);
            photo = (Photo) getIntent().getSerializableExtra("com.elvaza.kate.photo");
            uri = getIntent().getParcelableExtra("uri");
            resize_option = getIntent().getIntExtra("resize_option", 2);
            rotate = getIntent().getIntExtra("rotate", 0);
            crop = getIntent().getBooleanExtra("crop", false);

            // A remote photo is loaded through the shared image loader; showPhotoTags later waits
            // until a bitmap is in place.
            if (photo != null)
                KApplication.getImageLoader().DisplayImage(photo.src_big, img_photo_view, false, 800, 800, R.drawable.d_empty, false, true, false);

            // Screen size must be read before getRealBitmapSize, which divides by it, and before
            // preparePutTag uses it for the rectangle.
            Display display = getWindowManager().getDefaultDisplay();
            screen_width = display.getWidth();
            screen_height = display.getHeight();

            tumbs = Helper.getDIP(40);
            margins = Helper.getDIP(10);

            // For a local image the real size is read first, so bitmapRealScale is ready for the
            // minimum-size check in preparePutTag. A resampled preview is then shown. If the
            // preview cannot be decoded, the activity closes.
            if(uri!=null){
                getRealBitmapSize(uri);
                Bitmap bitmap = PhotoUploadOptionsActivity.getResampledImage(uri, this, rotate, 600);
                if (bitmap == null) {
                    finish();
                    return;
                }
                img_photo_view.setImageBitmap(bitmap);
            }

            // Tag and crop modes share the rectangle; OK either returns the crop or opens member
            // selection for the tag.
            if (putTag || crop) {
                preparePutTag();
                findViewById(R.id.fl_button_bg).setVisibility(View.VISIBLE);
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (crop)
                            onOkClick();
                        else
                            onSelectUser();
                    }
                });
            }

            img_photo_view.setOnTouchListener(touch_listener);


            // Confirm mode needs the account id to find the account's own tag among the loaded
            // tags and to show it in bold.
            if (confirmTag) {
                String logged_id = KApplication.session.getMid();
                account_id = Long.parseLong(logged_id);
                getPhotoTags();
                setupMenuButton();
            }

            //Смена цвета навигационной панели.
            Helper.fixNavBarColor(this, false);
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();

            // On out-of-memory the image cache is cleared; the activity stays open with whatever
            // was set up before the failure.
            if (ex instanceof OutOfMemoryError){
                KApplication.getImageLoader().clearMemoryCache();
            }
        }
    }

    /**
     * Decodes only the header (inJustDecodeBounds), so no pixels are allocated; outWidth and
     * outHeight feed checkRealSizes. If this fails, the real size fields keep their previous
     * values.
     */
    private void getRealBitmapSize(Uri uri){
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            Helper.closeStream(in);

            checkRealSizes(opts.outWidth, opts.outHeight);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            Helper.closeStream(in);
        }
    }

    private void checkRealSizes(int w, int h){
        bitmapRealWidth = w;
        bitmapRealHeight = h;

        //Если ориентация не как в реале, поменяем местами ширину и высоту
        if (resize_option != 0 &&
                (rotate % 180) == 90) {
            bitmapRealWidth = h;
            bitmapRealHeight = w;
        }

        // Scales the image to fit resize_param on both sides, width first and then height, with
        // each int division truncating. For example, 3000x4000 after a 90 degree swap with a
        // resize_param of 1280 becomes 1280x1706, then 960x1280.
        if (resize_option > 0){
            int resize_param = UploadHelper.getResizeSize(resize_option);

            if (bitmapRealWidth > resize_param) {
                float coef = (float) bitmapRealWidth / resize_param;
                bitmapRealWidth /= coef;
                bitmapRealHeight /= coef;
            }

            if (bitmapRealHeight > resize_param) {
                float coef = (float) bitmapRealHeight / resize_param;
                bitmapRealWidth /= coef;
                bitmapRealHeight /= coef;
            }
        }

        // Real pixels per screen pixel for a fitted image; the larger ratio wins. With 960x1280 on
        // a 1080x1920 screen the ratios are about 0.889 and 0.667, so the scale is 0.889.
        float coefWidth = (float) bitmapRealWidth / (float) screen_width;
        float coefHeight = (float) bitmapRealHeight / (float) screen_height;
        bitmapRealScale = Math.max(coefWidth, coefHeight);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private void preparePutTag(){
        int c = crop ? 5 : 3; // делитель
        int t = crop ? 4 : 2; // множитель
        // Integer division happens before widening to double. The square starts one c-th of the
        // shorter side in from its edge and ends at t times that, shifted by n to centre it along
        // the longer side. On a 1080x1920 portrait screen, crop gives x1=216, y1=636, x2=864 and
        // y2=1284, while tagging gives 360, 780, 720 and 1140.
        double x = screen_width / c;
        double y = screen_height / c;
        double n = 0;

        if(screen_height > screen_width) {
            n = (screen_height-screen_width) / 2;
        } else {
            n = (screen_width-screen_height) / 2;
        }

        fl_tags_placeholder.setVisibility(View.VISIBLE);
        tp = new ImageView(this);
        tp.setBackgroundResource(R.drawable.tag_rec);
        tp.setOnTouchListener(rec_touch_listener);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        if(y > x) {
            x1 = (int) x;
            y1 = (int) x + (int)n;
            x2 = (int) (x* t);
            y2 = (int) (x* t) + (int)n;
        } else {
            x1 = (int) y + (int)n;
            y1 = (int) y;
            x2 = (int) (y* t) + (int)n;
            y2 = (int) (y* t);
        }

        // In crop mode the square grows from its top-left corner until its real width, measured
        // through bitmapRealScale, reaches at least 200 plus margins.
        if (crop && ((x2 -x1) * bitmapRealScale < 200 + margins)){
            x2 = (int)(200 / bitmapRealScale) + margins + x1;
            y2 = (int)(200 / bitmapRealScale) + margins + y1;
        }

        // With MATCH_PARENT size, the left and top margins place the corner and the right and
        // bottom margins are distances from the screen edges, so the view fills exactly x1..x2 by
        // y1..y2.
        lp.setMargins(x1, y1, screen_width-x2, screen_height-y2);

        fl_tags_placeholder.addView(tp, lp);

        // Shows the four corner coordinates in tv_info2.
        tv_info2.setText("("+x1+","+y1+") ("+x2+","+y1+") ("+x1+","+y2+") ("+x2+","+y2+")");
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private View.OnTouchListener touch_listener = new View.OnTouchListener() {
        // Acts only between a press on the rectangle and its release. ACTION_UP falls into the
        // move case, so the final position is still applied while allow is cleared. Returning true
        // for every event means the image view's own onTouchEvent never runs.
        public boolean onTouch(View v, MotionEvent event) {
            if (allow) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // The side comes from the press position, not the current one, so a drag keeps
                // acting on the edge first grabbed.
                int side = getSide();
                switch(event.getAction()){
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        if(event.getAction() == MotionEvent.ACTION_UP) allow = false;
                        if(side > 0) {
                            moveSide(x, y, side);
                        } else {
                            moveTagRec(x, y);
                        }
                }

                tv_info.setText("action:"+ event.getAction()+" x:"+x+" y:"+y);
            }

            return true;
        }
    };

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private View.OnTouchListener rec_touch_listener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    touch_x = x;
                    touch_y = y;
                    // For example, a 648 px wide rectangle pressed at touch_x 600 gives _touch_x
                    // 48, the distance to the right edge.
                    touch_w = (x2 -x1);
                    touch_h = (y2 -y1);
                    _touch_x = touch_w - (touch_x);
                    _touch_y = touch_h - (touch_y);

                    allow = true;
                    break;
                case MotionEvent.ACTION_UP:
                    allow = false;
                    break;
            }

            tv_info3.setText("action:"+ event.getAction()+" x:"+x+" y:"+y+" _x:"+_touch_x+" _y:"+_touch_y);
            return false;
        }
    };

    @SuppressLint("SetTextI18n")
    private void moveTagRec(int x, int y){
        // The new left edge is the finger position minus the grab offset: x1 -= (x1 - diff_x)
        // leaves x1 equal to diff_x, and the other edges shift by the same amount, so the size is
        // kept. With x1=216, touch_x=100 and the finger at 500, x1 becomes 400 and x2 moves 184 px
        // right.
        int diff_x = x - (touch_x);
        int diff_y = y - (touch_y);
        int diff_x2 = x1 - diff_x;
        int diff_y2 = y1 - diff_y;

        x1 -= diff_x2;
        y1 -= diff_y2;
        x2 -= diff_x2;
        y2 -= diff_y2;

        lp.setMargins(x1, y1, screen_width-x2, screen_height-y2);
        tp.setLayoutParams(lp);

        tv_info2.setText("("+x1+","+y1+") ("+x2+","+y1+") ("+x1+","+y2+") ("+x2+","+y2+")");
    }

    /**
     * Edge bands are tested in the order left, top, right, bottom, so a corner press picks
     * whichever edge is tested first. With tumbs=120, touch_x=50 gives 1, and touch_x=600 with
     * touch_y=620 in a 648x648 rectangle gives 3. Zero means the body, which moves the whole
     * rectangle.
     */
    private int getSide(){
        if(touch_x > 0 && touch_x < tumbs) return 1;
        if(touch_y > 0 && touch_y < tumbs) return 2;
        if(touch_x > 0 && touch_x > (touch_w-tumbs)) return 3;
        if(touch_y > 0 && touch_y > (touch_h-tumbs)) return 4;
        return 0;
    }

    @SuppressLint("SetTextI18n")
    private void moveSide(int x, int y, int s){
        // For left and top, dx and dy are new edge positions that keep the grab offset; for right
        // and bottom they add the grab point's distance to that edge. Each d value below is how
        // far its edge must move, and only the dragged side's value is non-zero before pairing.
        int dx = x - (touch_x);
        int dy = y - (touch_y);
        if(s == 3 || s == 4) {
            dx = _touch_x + x;
            dy = y + _touch_y;
        }

        int dx1 = s == 1 ? x1 - dx : 0;
        int dx2 = s == 3 ? x2 - dx : 0;
        int dy1 = s == 2 ? y1 - dy : 0;
        int dy2 = s == 4 ? y2 - dy : 0;

        // при обрезке стороны двигаются парами, сохраняя квадрат
        if (crop){
            if (s == 1) dy1 = dx1;
            if (s == 2) dx1 = dy1;
            if (s == 3) dy2 = dx2;
            if (s == 4) dx2 = dy2;
        }

        // A negative dx1 or dy1 moves the left or top edge inward, and a positive dx2 or dy2 does
        // the same for the right or bottom edge. Crop stops such shrinking once the real width is
        // under 200 plus margins; only width is tested, since pairing keeps the square.
        if (crop && (dx1 < 0 || dx2 > 0) && (((x2 -x1) * bitmapRealScale < 200 + margins))) return;

        // Shrinking in either direction stops once that size is under 1.5 times tumbs, while
        // growing is still allowed.
        if ((x2 -x1) < tumbs+tumbs/2 && dx1 < 0) return;

        if ((x2 -x1) < tumbs+tumbs/2 && dx2 > 0) return;

        if ((y2 -y1) < tumbs+tumbs/2 && dy1 < 0) return;

        if ((y2 -y1) < tumbs+tumbs/2 && dy2 > 0) return;


        x1 -= dx1;
        x2 -= dx2;
        y1 -= dy1;
        y2 -= dy2;

        lp.setMargins(x1, y1, screen_width-x2, screen_height-y2);
        tp.setLayoutParams(lp);

        tv_info2.setText("("+x1+","+y1+") ("+x2+","+y1+") ("+x1+","+y2+") ("+x2+","+y2+") dx1="+dx1+" dx2="+dx2);
    }

    /**
     * Opens MembersActivity to pick a member; the choice comes back to onActivityResult with
     * request code 1.
     */
    private void onSelectUser() {
        Intent intent = new Intent();
        intent.setClass(SinglePhotoViewer.this, MembersActivity.class);
        intent.putExtra("com.elvaza.kate.put_to_photo", true);
        intent.putExtra("com.elvaza.kate.enable_me", true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A missing or zero member id is ignored, so no tag is sent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            long uid = data.getLongExtra("com.elvaza.kate.member_id", 0);
            if(uid > 0) {
                onAccept(uid);
            }
        }
    }

    private void onAccept(long uid) {
        PhotoTag ptag = new PhotoTag();
        ptag.uid = uid;
        ptag.pid = photo.pid;
        ptag.owner_id = Long.parseLong(photo.owner_id);

        // From getValues, [0] must hold two non-zero values, [1] supplies two factors for the
        // scale, and [2] is read with scale at indices 0 and 4 and offset at 2 and 5.
        Object[] o = ((ImageViewTouchBase)img_photo_view).getValues();
        double[] img = (double[]) o[0];

        if(img[0] == 0 || img[1] == 0) return;

        double[] zoom = (double[]) o[1];
        float[] matrix = (float[]) o[2];
        // mw and mh are screen pixels per percent of the image, so tag coordinates come out as
        // percentages. For example, a scale of 0.5 and a first factor of 2000 give 10; with
        // x1=216, margins=30 and mx=40 the tag's x is (246-40)/10 = 20.6. Each side is inset by
        // margins.
        double mw = ((double)matrix[0] * zoom[0] / 100);
        double mh = ((double)matrix[4] * zoom[1] / 100);
        double mx = matrix[2];
        double my = matrix[5];

        ptag.x = (double)(x1+margins-mx) / mw;
        ptag.y = (double)(y1+margins-my) / mh;
        ptag.x2 = (double)(x2-margins-mx) / mw;
        ptag.y2 = (double)(y2-margins-my) / mh;

        User user = KApplication.db.fetchUser(uid);

        // Cancelable, so the user can dismiss the dialog while the request keeps running.
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getText(R.string.please_wait));
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();

        final String user_name = user.first_name + " " + user.last_name;

        // Both outcomes show a toast through the application context, and the dialog is touched
        // only while the activity is not finishing. Success returns RESULT_OK and closes; failure
        // leaves the rectangle in place for another try.
        final Callback put_tag_callback = new Callback(this) {
            @Override
            public void ready(Object obj) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String msg = user_name + " " + KApplication.current.getApplicationContext().getText(R.string.toast_photo_tag_created);
                        Toast toast = Toast.makeText(KApplication.current.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        toast.show();

                        if (!SinglePhotoViewer.this.isFinishing()) {
                            mProgressDialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void error(Throwable ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String msg = (String) KApplication.current.getApplicationContext().getText(R.string.toast_photo_tag_failed);
                        Toast toast = Toast.makeText(KApplication.current.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        toast.show();

                        if (!SinglePhotoViewer.this.isFinishing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
        };

        final PhotoTag ptag_fin = ptag;

        // putPhotoTag runs off the main thread; the callback posts its results back with
        // runOnUiThread.
        new Thread() {
            public void run() {
                KApplication.session.putPhotoTag(ptag_fin,put_tag_callback,SinglePhotoViewer.this);
            }
        }.start();
    }

    /**
     * Returns the crop as real-image pixels "x,y,width"; height is not sent because crop mode
     * keeps the rectangle square. Offsets use matrix entries 2 and 5, and the size uses
     * bitmapRealScale. For example, x1=216, margins=30, mx=0 and scale 0.889 give iX 218.
     */
    private void onOkClick(){
        Object[] o = ((ImageViewTouchBase)img_photo_view).getValues();
        double[] img = (double[]) o[0];

        if(img[0] == 0 || img[1] == 0) return;

        float[] matrix = (float[]) o[2];
        double mx = matrix[2];
        double my = matrix[5];

        int iX = (int)((x1+margins-mx)*bitmapRealScale);
        int iY = (int)((y1+margins-my)*bitmapRealScale);
        int iW = (int)((x2-margins-mx)*bitmapRealScale) - iX;
        String x_y_w = String.valueOf(iX)+","+String.valueOf(iY)+","+String.valueOf(iW);

        // Along with the crop, the caller gets back the uri, resize option and rotation needed to
        // produce the upload.
        Intent intent = new Intent();
        intent.putExtra("uri", uri);
        intent.putExtra("resize_option", resize_option);
        intent.putExtra("rotate", rotate);
        intent.putExtra("x_y_w", x_y_w);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Used in confirm mode: the signed-in account id, the id of that account's tag on this photo
     * (0 until found), and the PhotoTag list loaded from the server.
     */
    private long account_id;
    private long account_tag_id;
    private ArrayList photoTags;

    private void getPhotoTags(){
        new Thread() {
            public void run() {
                // When the photo has no owner id, null is passed.
                Long owner_id = photo.owner_id != null ? Long.valueOf(Long.parseLong(photo.owner_id)) : null;
                KApplication.session.getPhotoTagsById(photo.pid, owner_id, tag_callback, SinglePhotoViewer.this);
            }
        }.start();
    }

    private Callback tag_callback = new Callback(this) {
        @Override
        public void ready(Object obj) {
            // A null result keeps any earlier list; a missing or empty list ends in the failure
            // toast.
            if(obj != null) {
                photoTags = (ArrayList)obj;
            }

            if(photoTags != null && photoTags.size() > 0) {
                getTagId();
                showPhotoTagsUI();
            } else {
                onFailed();
            }
        }

        @Override
        public void error(Throwable ex) {
            onFailed();
        }
    };

    private void onFailed() {
        if (SinglePhotoViewer.this.isFinishing()) {
            return;
        }

        // The toast is posted with runOnUiThread; nothing is shown once the activity is finishing.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast =  Toast.makeText(SinglePhotoViewer.this, R.string.toast_failed_to_get_phototag, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Takes the first tag whose uid matches the account; with no match, account_tag_id keeps its
     * last value, initially 0.
     */
    private void getTagId(){
        PhotoTag phototag;
        Iterator it = photoTags.iterator();
        while (it.hasNext()) {
            phototag = (PhotoTag)it.next();
            if(phototag.uid != account_id) continue;
            account_tag_id = phototag.tag_id;
            break;
        }
    }

    private void showPhotoTagsUI(){
        if (SinglePhotoViewer.this.isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                postRunShowPhotoTags();
            }
        });
    }

    private Handler handlerTimer;
    private Runnable runnableTimer;

    /**
     * Schedules showPhotoTags 350 ms later, creating the handler and runnable once and reusing
     * them. The runnable first removes its own pending posts, so at most one retry stays queued.
     */
    private void postRunShowPhotoTags() {
        if (handlerTimer == null)
            handlerTimer = new Handler();

        if (runnableTimer == null)
            runnableTimer = new Runnable() {

                @Override
                public void run() {
                    if (handlerTimer != null)
                        handlerTimer.removeCallbacks(runnableTimer);
                    showPhotoTags();
                }
            };

        handlerTimer.postDelayed(runnableTimer,350);
    }

    private void showPhotoTags(){
        // Until the photo has loaded into a BitmapDrawable this retries every 350 ms; onDestroy
        // ends the loop.
        if(!(img_photo_view.getDrawable() instanceof BitmapDrawable)) {
            postRunShowPhotoTags();
            return;
        }

        showConfirmButtons();

        Bitmap orig = ((BitmapDrawable)img_photo_view.getDrawable()).getBitmap();

        if(orig == null || img_photo_view.getImageMatrix() == null) return;

        float[] matrix = new float[9];
        img_photo_view.getImageMatrix().getValues(matrix);
        // Pixels per percent of the bitmap, matching the percentages sent by onAccept. For
        // example, scale 2 and a 600 px wide bitmap give 12, so a tag at x=25 starts 300 px past
        // mx.
        double mw = matrix[0] * orig.getWidth() / 100.0F;
        double mh = matrix[4] * orig.getHeight() / 100.0F;
        double mx = matrix[2];
        double my = matrix[5];

        PhotoTag phototag;
        Iterator it = photoTags.iterator();
        while (it.hasNext()) {
            phototag = (PhotoTag)it.next();

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            double w = phototag.x2 - phototag.x;
            double h = phototag.y2 - phototag.y;

            double x = mx + phototag.x * mw;
            double y = my + phototag.y * mh;

            int r_w = (int)(w * mw);
            int r_h = (int)(h * mh);

            // Tags whose top-left corner is off screen to the right or below, or more than 50 px
            // off to the left or top, are skipped.
            if(x > screen_width || x < -50 || y > screen_height || y < -50) continue;

            lp.leftMargin = (int)x;
            lp.topMargin = (int)y;

            // The name opens that user's profile on click, with the uid kept as a string in the
            // view's tag for the handler; the account's own tag is shown in bold.
            View v = getLayoutInflater().inflate(R.layout.photo_tag_item, null);
            ((TextView) v.findViewById(R.id.tv_ph_tag_name)).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tv_ph_tag_name)).setText(phototag.tagged_name);
            if (phototag.uid == account_id) {
                ((TextView) v.findViewById(R.id.tv_ph_tag_name)).setTypeface(null, Typeface.BOLD);
            }
            ((TextView) v.findViewById(R.id.tv_ph_tag_name)).setTag(String.valueOf(phototag.uid));
            ((TextView) v.findViewById(R.id.tv_ph_tag_name)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    if (tag != null) {
                        Helper.ShowProfile(Long.parseLong(tag), SinglePhotoViewer.this);
                    }
                }
            });

            // The border image gets the tag's size in screen pixels, so the frame matches the
            // tagged area.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(r_w,r_h);
            ((ImageView) v.findViewById(R.id.iv_ph_tag_border)).setLayoutParams(llp);

            fl_tags_placeholder.addView(v, lp);
        }

    }

    /**
     * Both buttons act on the account_tag_id found by getTagId.
     */
    private void showConfirmButtons() {
        findViewById(R.id.ll_confirm_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_confirm).setOnClickListener(confirmTagClickListener);
        findViewById(R.id.btn_delete).setOnClickListener(removeTagClickListener);
    }

    private View.OnClickListener confirmTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmPhotoTag(photo, true);
        }
    };

    private View.OnClickListener removeTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmPhotoTag(photo, false);
        }
    };

    /**
     * Confirm and remove share confirm_callback: success returns RESULT_OK and finishes, and
     * errors go to the base Callback handling.
     */
    private void confirmPhotoTag(final Photo photo, final boolean confirm) {
        new Thread() {
            public void run() {
                if (confirm)
                    KApplication.session.confirmPhotoTag(Long.parseLong(photo.owner_id), photo.pid, account_tag_id, confirm_callback, SinglePhotoViewer.this);
                else
                    KApplication.session.removePhotoTag(Long.parseLong(photo.owner_id), photo.pid, account_tag_id, confirm_callback, SinglePhotoViewer.this);
            }
        }.start();
    }

    private Callback confirm_callback = new Callback(this) {
        @Override
        public void ready(Object obj) {
            readyInUiThread();
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
        }
    };

    private void readyInUiThread() {
        if (SinglePhotoViewer.this.isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it is prepared; without a photo it stays
        // empty.
        menu.clear();

        if (photo == null)
            return super.onPrepareOptionsMenu(menu);

        fillMenuItems(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean fillMenuItems(Menu menu){
        if (photo == null)
            return false;

        // Item ids 8, 1, 14 and 27 are the cases handled in onOptionsItemSelected; the third
        // argument sets the display order.
        menu.add(0, 8, 1001, R.string.who_likes);
        menu.add(0, 1, 1003, R.string.label_menu_comments);
        menu.add(0, 14, 10021, R.string.label_photo_owner);
        menu.add(0, 27, 10022, R.string.title_photo_info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id),SinglePhotoViewer.this);
                return true;
            case 8:
                whoLikes();
                return true;
            case 14:
                openPhotoOwner();
                return true;
            case 27:
                showPhotoDetailsActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void whoLikes() {
        Intent intent = new Intent();
        intent.setClass(SinglePhotoViewer.this, LikesActivity.class);
        intent.putExtra("com.elvaza.kate.item_id", photo.pid);
        intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(photo.owner_id));
        intent.putExtra("com.elvaza.kate.item_type", "photo");
        startActivity(intent);
    }

    private void openPhotoOwner(){
        try {
            // Positive owner ids open a profile, negative ones open a group with the sign removed,
            // and 0 opens nothing; a parse failure is reported rather than thrown.
            long uid = Long.parseLong(photo.owner_id);
            if(uid > 0)
                Helper.ShowProfile(uid, SinglePhotoViewer.this);
            else if(uid < 0)
                Helper.showGroup(uid * -1, SinglePhotoViewer.this);
        } catch (Exception ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void showPhotoDetailsActivity() {
        // A photo with an id is saved to the local database under the signed-in account before the
        // details screen opens.
        if (photo.pid != 0) {
            String currentuid = KApplication.session.getMid();
            //Кешируем данные.
            KApplication.db.createOrUpdatePhoto(photo, Long.parseLong(currentuid));
        }

        Intent intent = new Intent();
        intent.setClass(SinglePhotoViewer.this, PhotoDetailsActivity.class);
        // The owner id goes out twice, as a long and as the original string, under different keys.
        intent.putExtra("com.elvaza.kate.photo_owner_id", Long.parseLong(photo.owner_id));
        intent.putExtra("com.elvaza.kate.photo_id", photo.pid);
        intent.putExtra("com.elvaza.kate.album_id", photo.aid);
        intent.putExtra("com.elvaza.kate.owner_id", photo.owner_id);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending retry and clearing both fields stops the showPhotoTags polling once
        // the activity is destroyed.
        if (handlerTimer != null && runnableTimer != null)
            handlerTimer.removeCallbacks(runnableTimer);
        runnableTimer = null;
        handlerTimer = null;
    }
}
