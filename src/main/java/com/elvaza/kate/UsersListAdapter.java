/*
 * Feeds a list view with user rows showing name, avatar and an online marker, taken from a private
 * copy of the list passed to displayData. All rows share one view type and one layout, which is
 * inflated only when no view is offered for reuse.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.User;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class UsersListAdapter extends BaseAdapter{
    private Activity activity;
    private ArrayList<User> users=new ArrayList<User>();
    public UsersListAdapter(Activity activity) {
        super();
        this.activity=activity;
    }
    /**
     * Copies the given list, so later changes by the caller are not seen; null empties the current
     * list. Either way, the view is told to redraw.
     */
    public void displayData(ArrayList<User> users_){
        if (users_ == null){
            users.clear();
        } else {
            users = new ArrayList<User>(users_);
        }
        notifyDataSetChanged();
    }
    public int getCount() {
        return users.size();
    }
    public Object getItem(int position) {
        // A position equal to the count returns null here, and -1 from getItemId, instead of
        // throwing; other out-of-range positions still throw.
        if (position==users.size()) return null;
        return users.get(position);
    }
    public long getItemId(int position) {
        if (position==users.size()) return -1;
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView=convertView;
        try {
            if (convertView==null){
                LayoutInflater inflater=(LayoutInflater)(activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                itemView=inflater.inflate(R.layout.user_item, parent, false);
                // Avatar sizing is applied only at inflation, so reused rows keep the margins and
                // the 50 dip size they were created with.
                if (ImageLoader.roundAvatarsEnabled()) {
                    ImageView img_photo = (ImageView) itemView.findViewById(R.id.img_user_photo);
                    LinearLayout.LayoutParams lparams_img = (LinearLayout.LayoutParams) img_photo.getLayoutParams();
                    lparams_img.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
                    lparams_img.height = Helper.getDIP(50);
                    lparams_img.width = Helper.getDIP(50);
                    img_photo.requestLayout();
                }
            }

            User user=users.get(position);
            TextView textview=(TextView)itemView.findViewById(R.id.tv_user_name);
            textview.setText(user.first_name+" "+user.last_name);
            // The tag holds the User, so code that has only the row view can get the user back.
            itemView.setTag(user);
            ImageView img_photo=(ImageView)itemView.findViewById(R.id.img_user_photo);
            KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_photo, true, 90, Helper.getAvaStubId(), true);

            View image_bullet = itemView.findViewById(R.id.bullet);
            // online is a Boolean, so null is treated as offline.
            image_bullet.setVisibility((user.online!=null && user.online)? View.VISIBLE : View.GONE);

        } catch (Exception ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return itemView;
    }
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        return 1;
    }


}
