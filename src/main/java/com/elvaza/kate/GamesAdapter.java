/*
 * Renders Game objects as list rows with an icon, title, genre, member count and, when there are
 * any, the number of friends playing. Each row's tag holds the game's platform_id, which the click
 * handler reads. The items are copied into the adapter's own list at construction. Destroy should
 * only be called once rows are no longer requested, because getView needs the activity to inflate
 * rows and read strings.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Game;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class GamesAdapter extends BaseAdapter {

    private ArrayList items = new ArrayList();
    private Activity activity;

    public GamesAdapter(ArrayList in_items, Activity activity) {
        super();
        // Each element is cast to Game while copying, so a wrong element type fails here rather
        // than in getView; a null list gives an empty adapter.
        if (in_items != null)
            for (Object item : in_items) {
                items.add((Game) item);
            }

        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Only the position equal to the size is mapped to null, and to id -1 in getItemId; any
        // other out-of-range position goes straight to ArrayList.get.
        if (position == items.size())
            return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position == items.size())
            return -1;
        // The item id is just the position, not anything stored on the game.
        return position;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.game_item, parent, false);
        }

        ImageView imgGameIcon = (ImageView) convertView.findViewById(R.id.img_game_icon);
        TextView tvTitle = (TextView ) convertView.findViewById(R.id.tv_title);
        TextView tvGenre = (TextView ) convertView.findViewById(R.id.tv_genre);
        TextView tvFriends = (TextView ) convertView.findViewById(R.id.tv_friends);
        TextView tvMembers = (TextView ) convertView.findViewById(R.id.tv_members);

        Game g = (Game) getItem(position);
        if (g != null) {
            KApplication.getImageLoader().DisplayImage(g.icon_200, imgGameIcon, true, 90, R.drawable.no_photo, false);
            tvTitle.setText(g.title);
            tvGenre.setText(g.genre);
            // The label and the count are joined with a space, so a members_count of 1500 shows
            // the label followed by 1500.
            tvMembers.setText(activity.getString(R.string.label_members_count) + " " + g.members_count);

            // The friends line is hidden when friends is null or empty; with three friends it
            // shows the label followed by 3.
            if (g.friends != null && g.friends.length > 0) {
                tvFriends.setVisibility(View.VISIBLE);
                tvFriends.setText(activity.getString(R.string.label_friends_playing) + " "
                        + String.valueOf(g.friends.length));
            } else {
                tvFriends.setText("");
                tvFriends.setVisibility(View.GONE);
            }
            convertView.setTag(g.platform_id);
        }
        else {
            tvTitle.setText("");
            tvGenre.setText("");
            tvFriends.setText("");
            tvMembers.setText("");
            imgGameIcon.setImageResource(R.drawable.no_photo);
            convertView.setTag(null);
        }

        return convertView;
    }

    public void Destroy() {
        activity = null;
    }
}
