/*
 * Creates or edits a market item for a group. An item passed in the intent switches to edit mode
 * and prefills the form, while categories are fetched in the background to fill the spinner.
 * Photos pass through a chooser, an options screen and an uploader. Each uploaded photo becomes
 * the main photo or is appended to the extra list, depending on which button began it. Saving
 * validates the form, guards against repeats with the saving flag and calls addMarket or
 * editMarket on a worker thread; a successful callback shows a toast, sets RESULT_OK and finishes.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elvaza.kate.api.MarketCategory;
import com.elvaza.kate.api.MarketItem;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.photoupload.MarketPhotoUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class NewMarketActivity extends BaseActivity {

    private long group_id;
    private MarketItem marketItem;

    private ArrayList<MarketCategory> categories = null;
    private String name = null;
    private String description = null;
    /**
     * Null until known. In edit mode it is seeded from the item so fillCategories can preselect
     * it, and checkValues overwrites it from the spinner.
     */
    private Long category_id = null;
    /**
     * The main photo id and the extra photo ids are kept apart. When creating without a main
     * photo, the first extra id is promoted.
     */
    private Long main_photo_id = null;
    private Double price =null;
    private ArrayList<Long> photo_ids =new ArrayList<Long>();
    private boolean is_main_photo = false;
    private boolean is_edit = false;
    /**
     * Set before a save request and cleared in both callbacks of each save path; while it is true,
     * further save taps are ignored.
     */
    private volatile boolean saving = false;

    private LinearLayout ll_images;
    private EditText ed_name;
    private Spinner sp_categories;
    private EditText ed_description;
    private EditText ed_price;
    private Button btn_add_image;
    private Button btn_add_main_image;
    private ImageView iv_main_photo;
    private Button btn_save;
    private Button btn_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An item in the extras means editing, and its id is what editMarket sends.
        marketItem = (MarketItem) getIntent().getSerializableExtra("item");
        if (marketItem != null)
            is_edit = true;
        setContentView(R.layout.new_market);
        setHeaderTitle((is_edit ? R.string.label_edit : R.string.add_market));
        setButtonsBg();
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing. It is sent negated to the session and unchanged
        // to the photo uploader.
        group_id = intent.getLongExtra("group_id",0);

        ed_name = (EditText) findViewById(R.id.ed_name);
        sp_categories = (Spinner) findViewById(R.id.sp_categories);
        ed_description = (EditText) findViewById(R.id.ed_description);
        ll_images = (LinearLayout) findViewById(R.id.ll_images);

        iv_main_photo = (ImageView) findViewById(R.id.iv_main_photo);
        iv_main_photo.setImageResource(AttachmentsHelper.getResIdForNoPhoto4());
        btn_add_image = (Button)findViewById(R.id.btn_add_image);
        btn_add_image.setOnClickListener(addImageClickListener);
        btn_add_main_image = (Button)findViewById(R.id.btn_add_main_image);
        btn_add_main_image.setOnClickListener(addMainImageClickListener);
        ed_price = (EditText) findViewById(R.id.ed_price);
        btn_save = (Button) findViewById(R.id.btn_done);
        btn_save.setOnClickListener(save_ClickListener);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_ClickListener);

        if (is_edit)
            displayValues();
        else
            ed_name.requestFocus();

        // Categories load in both modes; in edit mode category_id is already set, so the spinner
        // can select it once they arrive.
        getMarketCategories();
    }

    private void displayValues() {
        ed_name.setText(marketItem.title);
        ed_description.setText(marketItem.description);
        // price_amount is divided by 100 for display: 15000 is shown as 150.0.
        ed_price.setText(String.valueOf(marketItem.price_amount/100d));
        // The item's first photo is taken as the main one and the rest as extras. For photos A, B
        // and C, the main id is A's and photo_ids holds B and C.
        updateMainPhoto(marketItem.photos.get(0).src_big);
        main_photo_id = marketItem.photos.get(0).pid;
        for (int i=1; i<marketItem.photos.size(); i++) {
            createImageViewAndDisplayPhoto(marketItem.photos.get(i).src_big);
            photo_ids.add(marketItem.photos.get(i).pid);
        }
        category_id = marketItem.category_id;

    }

    private void getMarketCategories() {
        new Thread() {
            public void run() {
                // The progress bar is toggled around the session call on this worker thread, and
                // the categories reach the UI through callback_categories.
                showProgressBar(true);
                KApplication.session.getMarketCategories(callback_categories, NewMarketActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    private Callback callback_categories = new Callback(this) {
        @Override
        @SuppressWarnings("unchecked")
        public void ready(Object result) {
            categories = (ArrayList<MarketCategory>)result;
            fillCategoriesInUI();
        };
    };

    private void fillCategoriesInUI() {
        if (isFinishing())
            return;
        // The spinner update is posted to the UI thread and skipped if the activity is already
        // closing.
        runOnUiThread(() -> fillCategories());
    }

    private void fillCategories() {
        if (categories == null || categories.size() == 0)
            return;
        // pos stays 0 unless an id matches category_id, so a new item or an unknown category
        // selects the first entry. Names are copied in list order, so a spinner position indexes
        // categories directly, as checkValues relies on.
        int pos = 0;
        String[] cats = new String[categories.size()];
        for (int i=0; i<categories.size(); i++) {
            cats[i] = categories.get(i).name;
            if (category_id != null && category_id.longValue() == categories.get(i).id)
                pos = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_categories.setAdapter(adapter);
        sp_categories.setSelection(pos);
    }

    private View.OnClickListener addImageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Read when the chosen photo is sent for upload, to decide whether the photo becomes
            // the main one or an extra one.
            is_main_photo = false;
            PhotoChooser.requestPhoto(NewMarketActivity.this, null, false, false, false,null);
        }
    };

    private View.OnClickListener addMainImageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            is_main_photo = true;
            PhotoChooser.requestPhoto(NewMarketActivity.this, null, false, false, false,null);
        }
    };

    private View.OnClickListener save_ClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (is_edit)
                editMarket();
            else
                createMarket();
        }
    };

    private View.OnClickListener cancel_ClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Validation runs before the busy check, and checkMainPhotoId runs only after both pass, so a
     * rejected attempt leaves the photo lists as they were.
     */
    private void createMarket(){
        if (!checkValues())
            return;
        if (saving)
            return;
        saving = true;
        checkMainPhotoId();

        new Thread() {
            public void run() {
                showProgressBar(true);
                // group_id is negated for this call: 123 is sent as -123.
                KApplication.session.addMarket(-group_id, name, description, category_id, main_photo_id, price, photo_ids, callback, NewMarketActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    private boolean checkValues() {
        name = ed_name.getText().toString();
        description = ed_description.getText().toString();
        if(Helper.empty(name)){
            displayToast(R.string.toast_empty_title);
            return false;
        }
        // The description needs at least 10 characters: 9 is rejected and 10 passes.
        if(Helper.empty(description) || description.length() < 10) {
            displayToast(R.string.market_description_lenght);
            return false;
        }
        // At least one photo, main or extra, is required. This also ensures checkMainPhotoId has
        // an element to promote.
        if (main_photo_id == null && photo_ids.size() == 0) {
            displayToast(R.string.please_select_market_cover);
            return false;
        }
        String s = ed_price.getText().toString();
        try {
            // Empty or unparsable input becomes 0, and 0 is rejected just below, so both cases end
            // in the price toast.
            price = Helper.isNotEmpty(s) ? Double.parseDouble(s) : 0d;
        } catch (NumberFormatException e) {
            price = 0d;
        }
        if (price == 0.0) {
            displayToast(R.string.please_enter_price);
            return false;
        }
        // Until categories have loaded, the save is refused with no toast. Otherwise the spinner
        // position picks the id from the list, which is held in the same order.
        if (categories != null && categories.size() > 0 && sp_categories != null)
            category_id = categories.get(sp_categories.getSelectedItemPosition()).id;
        else
            return false;

        return true;
    }

    /**
     * With photo_ids [5, 9] and no main id, the main id becomes 5 and photo_ids becomes [9].
     */
    private void checkMainPhotoId() {
        if (main_photo_id == null) {
            main_photo_id = photo_ids.get(0);
            photo_ids.remove(0);
        }
    }

    private void editMarket(){
        if (!checkValues())
            return;
        if (saving)
            return;
        saving = true;

        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                // main_photo_id already comes from displayValues or a later main upload, so no
                // promotion step runs before this call.
                KApplication.session.editMarket(-group_id, marketItem.id, name, description, category_id, main_photo_id, price, photo_ids, callback_edit, NewMarketActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    private Callback callback_edit = new Callback(this) {
        public void ready(final Object result) {
            saving = false;
            // editMarket reports a Boolean. Only true closes the screen; false just clears the
            // flag and leaves the form open.
            if ((Boolean) result)
                ResultOK();
        }
        @Override
        public void error(Throwable e) {
            saving = false;
            super.error(e);
        }
    };

    private Callback callback = new Callback(this) {
        public void ready(final Object result) {
            saving = false;
            // addMarket's result is checked only for null, so any non-null value counts as
            // success.
            if(result!=null)
                ResultOK();
        }
        @Override
        public void error(Throwable e) {
            saving = false;
            super.error(e);
        }
    };

    private void ResultOK(){
        displayToast(R.string.done);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to PhotoChooser first. A chosen photo reaches photoChooserCallback,
        // which opens the options screen with request code 7, handled below.
        PhotoChooser.onActivityResult(NewMarketActivity.this, requestCode, resultCode, data,photoChooserCallback);
        if(requestCode==7){
            if (resultCode == RESULT_OK) {
                @SuppressWarnings("unchecked")
                ArrayList<Uri> uris = (ArrayList<Uri>)data.getSerializableExtra("uris");
                // Falls back to resize option 2 and rotation 0 when the options screen leaves them
                // out.
                int resize_option = data.getIntExtra("resize_option", 2);
                int rotate_angle = data.getIntExtra("rotate", 0);
                // Copied into a final local so the upload callback uses the target chosen when
                // this upload began, even if another add button is tapped meanwhile.
                final boolean main = is_main_photo;
                UploadCallback cb = new UploadCallback() {
                    @Override
                    public void success(ArrayList<Photo> uploaded_photo) {
                        displayNewMarketPhotoInUi(uploaded_photo, main);
                    }
                };
                // Only the first returned Uri is uploaded, even if several come back.
                MarketPhotoUploader photo_uploader = new MarketPhotoUploader(NewMarketActivity.this, uris.get(0), group_id, resize_option, cb, rotate_angle, main);
                photo_uploader.upload();
            }
        }
    }

    private PhotoChooser.Callback photoChooserCallback=new PhotoChooser.Callback(){
        @Override
        public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }
        @Override
        public void selectedFromAlbum(ArrayList<String> image_ids) {}
        @Override
        public void canceled() {}
    };

    private void editPhotoBeforeUpload(ArrayList<Uri> uris){
        Intent intent=new Intent(NewMarketActivity.this,PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 7);
    }

    private void displayNewMarketPhotoInUi(final ArrayList<Photo> uploaded_photo, boolean main) {
        // A missing or empty upload result, or a closing activity, leaves the form unchanged.
        if(uploaded_photo==null || uploaded_photo.size()==0)
            return;
        if (isFinishing())
            return;
        runOnUiThread(() -> displayNewMarketPhoto(uploaded_photo.get(0), main));
    }

    private void displayNewMarketPhoto(Photo photo, boolean main) {
        // A main upload replaces the main id and its preview. An extra upload appends to photo_ids
        // and adds a thumbnail.
        if (main) {
            main_photo_id = photo.pid;
            updateMainPhoto(photo.src_big);
        } else {
            photo_ids.add(photo.pid);
            createImageViewAndDisplayPhoto(photo.src_big);
        }
    }

    private void updateMainPhoto(String photo) {
        if (iv_main_photo != null)
            KApplication.getImageLoader().DisplayImage(photo,iv_main_photo,true,90, AttachmentsHelper.getResIdForNoPhoto4(), false);
    }

    private void createImageViewAndDisplayPhoto(String photo) {
        // new image view
        final ImageView iv_image = new ImageView(NewMarketActivity.this);
        // Thumbnails are 150 by 130 dp with a 16 dp left margin and 5 dp above and below, appended
        // in upload order.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Helper.getDIP(150), Helper.getDIP(130));
        params.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(0), Helper.getDIP(5));
        ll_images.addView(iv_image, params);

        // load image into it
        KApplication.getImageLoader().DisplayImage(photo,iv_image,true,90, Helper.getSquareStubId(),false);
    }
}
