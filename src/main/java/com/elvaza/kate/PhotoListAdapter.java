/*
 * Adapts a list of Photo objects to grid cells showing a thumbnail, a like count, a comment count
 * and an optional selection checkbox. A select_mode of 0 hides the checkboxes. Values 1 to 3 show
 * them and pick the attach, delete or move label for selectButton. Selected photos are kept as
 * string keys of the form photo<owner>_<pid>. Mode 1 allows any number of selections, while higher
 * modes allow at most 25. Destroy drops the activity reference.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Photo;
import com.elvaza.kate.theme.ColorTheme;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import su.ynd.kate81.R;

public class PhotoListAdapter extends BaseAdapter{

    /**
     * A raw list; every element is cast to Photo when read.
     */
    public ArrayList photos;
    Activity activity;

    public Button selectButton = null;
    /**
     * 0 means no selection; 1, 2 and 3 index the attach, delete and move labels in
     * checkClickListener.
     */
    int select_mode;
    /**
     * A LinkedHashSet keeps the keys unique and in the order they were selected.
     */
    public LinkedHashSet<String> selected_photos = new LinkedHashSet<String>();

    public PhotoListAdapter(ArrayList photos, Activity activity) {
        this.photos=photos;
        this.activity=activity;
    }

    public PhotoListAdapter(ArrayList photos, Activity activity, int select_mode, Button selectButton) {
        this.photos = photos;
        this.activity = activity;
        this.select_mode = select_mode;
        this.selectButton = selectButton;
    }

    /**
     * Enters selection mode with the given photo already selected; owner 5 and pid 7 give the key
     * photo5_7.
     */
    public void setSelectModeForAction(Button selectButton, Photo photo, int action) {
        this.select_mode = action;
        this.selectButton = selectButton;
        String uniq_photo_id = "photo" + photo.owner_id + "_" + photo.pid;
        selected_photos.add(uniq_photo_id);
        notifyDataSetChanged();
    }

    public void cancelSelectModeForAction() {
        select_mode = 0;
        selectButton = null;
        selected_photos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        // A position one past the end returns null (and -1 in getItemId) instead of throwing.
        if (position==photos.size())
            return null;
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position==photos.size())
            return -1;
        Photo p=(Photo)photos.get(position);
        return p.pid;
    }

    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old state, so each branch below sets visibility explicitly in
        // both cases.
        View vi=convertView;
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.photo_item, parent, false);
        }
        Photo p=(Photo)photos.get(position);

        ImageView photo=(ImageView)vi.findViewById(R.id.img_photo_photo);
        // Loads the thumbnail at 75 dip with the no_photo drawable as a placeholder.
        KApplication.getImageLoader().DisplayImage(p.src, photo, true, Helper.getDIP(75), R.drawable.no_photo, false);
        // The spoken label uses a 1-based number, so position 0 is read as photo 1.
        photo.setContentDescription(KApplication.current.getString(R.string.label_photo) + " " + (position + 1));

        View likesview=vi.findViewById(R.id.likes_view);
        // A null or zero count hides the likes view.
        if (p.like_count!=null && p.like_count!=0) {
            likesview.setVisibility(View.VISIBLE);
            TextView tvLikesCount = (TextView)vi.findViewById(R.id.like_count);
            tvLikesCount.setText(Long.toString(p.like_count));
            ImageView like_heart = (ImageView)vi.findViewById(R.id.likes_heart);
            if (p.user_likes)
                like_heart.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
            else
                like_heart.setColorFilter(0xffbbbbbb);
        } else {
            likesview.setVisibility(View.GONE);
        }

        View commentsview=vi.findViewById(R.id.comments_view);
        if (p.comments_count!=null && p.comments_count!=0) {
            commentsview.setVisibility(View.VISIBLE);
            TextView tvCommentsCount = (TextView)vi.findViewById(R.id.comments_count);
            tvCommentsCount.setText(Long.toString(p.comments_count));
        } else {
            commentsview.setVisibility(View.GONE);
        }

        CheckBox innerCheckBox = (CheckBox)vi.findViewById(R.id.itemCheckBox);
        View chbParent = (View)vi.findViewById(R.id.checkBoxParent);
        // Layouts without a checkbox skip the selection handling entirely.
        if (innerCheckBox != null) {
            chbParent.setVisibility(select_mode > 0 ? View.VISIBLE : View.GONE);
            if (select_mode > 0) {
                // The parent holds the checkbox in its tag, so a tap anywhere on the larger parent
                // area toggles it; the checkbox itself is made non-focusable.
                chbParent.setTag(innerCheckBox);
                chbParent.setOnClickListener(checkClickListener);
                String uniq_photo_id = "photo"+ p.owner_id+"_"+ p.pid;
                innerCheckBox.setTag(uniq_photo_id);
                // The checked state is restored from the set because the view may have been
                // recycled from another photo.
                innerCheckBox.setChecked(selected_photos.contains(uniq_photo_id));
                innerCheckBox.setFocusable(false);
                innerCheckBox.setContentDescription(KApplication.current.getText(R.string.label_photo) + " " + (position+1));
            } else
                vi.setClickable(false);
        }

        return vi;
    }

    private View.OnClickListener checkClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The listener is attached to the parent, whose tag is the checkbox, whose own tag is
            // the photo key.
            CheckBox chb = (CheckBox)v.getTag();
            if (chb != null) {
                String uniq_photo_id = (String)chb.getTag();
                boolean contains = selected_photos.contains(uniq_photo_id);
                boolean check_box_action = false;
                // Unchecking is always allowed; checking is limited below.
                if (contains) {
                    chb.setChecked(false);
                    selected_photos.remove(uniq_photo_id);
                } else {
                    // Mode 1 has no limit; in modes 2 and 3, a tap when 25 photos are already
                    // selected is ignored.
                    if (select_mode == 1 || (select_mode > 1 && selected_photos.size() < 25)) {
                        check_box_action = true;
                    }
                    if (check_box_action) {
                        chb.setChecked(true);
                        selected_photos.add(uniq_photo_id);
                    }
                }
                if (selectButton != null && select_mode > 0) {
                    // select_mode minus 1 picks the label, so mode 2 with 3 photos selected shows
                    // the delete label followed by " (3)".
                    String bStr = activity.getString(new int[]{R.string.attach, R.string.delete, R.string.move}[select_mode - 1]);
                    if (selected_photos.size() != 0) {
                        bStr = bStr + " (" + selected_photos.size() + ")";
                    }
                    selectButton.setText(bStr);
                }
            }
        }
    };

    public void Destroy(){
        // Releases the activity so the adapter no longer holds a reference to it.
        activity=null;
    }
}
