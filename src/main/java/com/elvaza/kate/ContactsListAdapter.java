/*
 * Shows a list of contacts in one row layout. Each row is either a user, with a name, an avatar
 * and an online bullet, or a phone or email entry with a generic icon. displayData swaps in a new
 * backing list and refreshes the list. getView inflates a row or reuses one, fills it from the
 * ContactItem at that position and tags the row with the item. Any exception while filling a row
 * is printed and reported, and the view is still returned.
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

import com.elvaza.kate.api.Contact;
import com.elvaza.kate.api.User;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class ContactsListAdapter extends BaseAdapter {

    enum ContactType {EMAIL, USER, PHONE}
    private Activity activity;
    /**
     * Raw list of ContactItem objects; getView casts each element back to ContactItem.
     */
    private ArrayList items = new ArrayList<ContactsListAdapter.ContactItem>();

    public ContactsListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A non-null list is copied into a new ArrayList, so later changes to the caller's list don't
     * show here. A null list empties the current one. Both paths notify the list view.
     */
    public void displayData(ArrayList items) {
        if(items == null)
            this.items.clear();
        else
            this.items = new ArrayList<ContactsListAdapter.ContactItem>(items);
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // A position equal to the size gives null instead of an exception, e.g. getItem(3) with 3
        // items. Other out-of-range positions still reach ArrayList.get.
        if (position == items.size())
            return null;
        return items.get(position);
    }

    public long getItemId(int position) {
        // The same boundary gives id -1; any other position is its own id.
        if (position == items.size())
            return -1;
        return position;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Data for one row. type picks the text shown: user's name for USER, contact.phone for PHONE,
     * contact.email otherwise. The description always comes from contact.
     */
    static class ContactItem{
        public Contact contact;
        public User user;
        public ContactType type;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        try{
            // Only newly inflated rows get the round-avatar sizing; recycled rows keep the sizing
            // they got when inflated.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.contact_item, parent, false);
                if (ImageLoader.roundAvatarsEnabled()) {
                    ImageView ImageView1_Photo = (ImageView) vi.findViewById(R.id.img_user_photo);
                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) ImageView1_Photo.getLayoutParams();
                    // Margins of 5, 5, 15 and 5 dp and a 50x50 dp image, converted to pixels by
                    // Helper.getDIP.
                    lp2.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
                    lp2.height = Helper.getDIP(50);
                    lp2.width = Helper.getDIP(50);
                    ImageView1_Photo.requestLayout();
                }
            }

            TextView tv_user_name=(TextView)vi.findViewById(R.id.tv_user_name);
            TextView tv_description=(TextView)vi.findViewById(R.id.tv_description);
            ImageView img_user_photo=(ImageView)vi.findViewById(R.id.img_user_photo);
            ImageView bullet=(ImageView)vi.findViewById(R.id.bullet);

            ContactItem ci = (ContactItem)items.get(position);

            ContactType type = ci.type;

            // A USER item whose user is null falls through to the phone/email branch.
            if (type==ContactType.USER && ci.user!=null){
                User u=ci.user;
                tv_user_name.setText(u.first_name+" "+u.last_name);
                KApplication.getImageLoader().DisplayImage(u.photo_medium_rec, img_user_photo, true, 90, Helper.getAvaStubId(), true);
                // online is a boxed Boolean; null counts as offline.
                bullet.setVisibility(u.online!=null && u.online ? View.VISIBLE: View.GONE);
            } else {
                if (type==ContactType.PHONE)
                    tv_user_name.setText(ci.contact.phone);
                else
                    tv_user_name.setText(ci.contact.email);
                img_user_photo.setImageResource(R.drawable.contact_info);
                bullet.setVisibility(View.GONE);
            }

            if (Helper.isNotEmpty(ci.contact.desc)) {
                tv_description.setText(ci.contact.desc);
                tv_description.setVisibility(View.VISIBLE);
            }
            else
                tv_description.setVisibility(View.GONE);

            // Click handlers can read the ContactItem back from the row view through this tag.
            vi.setTag(ci);
        }catch(Exception e){
            e.printStackTrace();
            Helper.reportError(e, null);
        }
        return vi;
    }
}
