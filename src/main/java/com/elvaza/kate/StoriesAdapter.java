/*
 * Feeds a list of stories to a list view, one row per story, each showing a preview image and the
 * owner's avatar. The owner is a user when owner_id is positive, and otherwise a group whose id is
 * the negated owner_id. Names and avatar URLs come from the local database. Tapping an avatar
 * opens the profile or group through NewsCursorAdapter's static helpers, and Destroy drops the
 * activity reference.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Story;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Video;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class StoriesAdapter extends BaseAdapter {
    Activity activity;
    /**
     * The list is raw, but getView casts each element to Story, so any other element type would
     * throw ClassCastException.
     */
    private ArrayList items;

    public StoriesAdapter(ArrayList items, Activity activity)
    {
        this.activity=activity;
        this.items=items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    View.OnClickListener user_photo_OnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The owner id is read from the tag that getView stores under the same key. For
            // example, a tag of 5 opens profile "5", and a tag of -7 opens group 7.
            Long oid=(Long)v.getTag(R.id.img_posts_news_user_photo);
            if(oid>0)
                NewsCursorAdapter.ShowProfile(Long.toString(oid), activity);
            else
                NewsCursorAdapter.ShowGroup(-oid, activity);
        }
    };

    @Override
    public long getItemId(int position) {
        return position;
    }



    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled row is reused as is; every field below is reassigned, so no state from an
        // earlier story carries over.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.story_item, parent, false);
        }
        Story b = (Story) getItem(position);

        String img_url = "";
        ImageView img_story_icon=(ImageView)v.findViewById(R.id.img_game_icon);
        if(b.photo != null) img_url = b.photo.src_256;
        // When a story has both a photo and a video, the video image wins because it is assigned
        // last. With neither, the URL stays empty.
        if(b.video != null) img_url = b.video.image_big;

        KApplication.getImageLoader().DisplayImage(
                img_url,
                img_story_icon,
                true,
		        Helper.getDIP(100),
                Helper.getDIP(130),
                R.drawable.no_photo,
                false,
                false,
                false);
        
        String photo_url="";
        String name="";
        // If the database has no matching record, photo_url and name stay empty strings.
        if(b.owner_id>0){
            User user= KApplication.db.fetchUser(b.owner_id);
            if(user!=null){
                photo_url=user.photo_medium_rec;
                name = user.first_name + " " + user.last_name;
            }
        }else{
            Group group= KApplication.db.fetchGroup(-b.owner_id);
            if(group!=null){
                photo_url=group.photo_medium;
                name = group.name;
            }
        }
        ImageView img_user_photo=(ImageView)v.findViewById(R.id.ava);
        // The shared click listener depends on this tag to know which owner was tapped.
        img_user_photo.setTag(R.id.img_posts_news_user_photo, b.owner_id);
        img_user_photo.setOnClickListener(user_photo_OnClickListener);
        KApplication.getImageLoader()
                .DisplayImage(photo_url, img_user_photo, true, 90, Helper.getAvaStubId(), true);
        // Both accessibility descriptions include the owner name, which is empty when the lookup
        // failed.
        img_user_photo.setContentDescription(activity.getString(R.string.label_menu_profile) + " "+name);
        img_story_icon.setContentDescription("История от "+name);

        return v;
    }
    
    public void Destroy() {
		// getView and the avatar listener both use activity, so the adapter must not be used after
		// this call.
		activity = null;
	}
}
