/*
 * Builds the left pane of the tablet profile: a header with the name, photo and online mark above
 * a list of tab titles. A tap tells the host KTabActivity which tab tag to show. The header is
 * filled from the database first. refreshInThread then fetches the profile on a worker thread,
 * stores it, passes it to the host as a ProfileActivityCallback and redraws the header on the UI
 * thread.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;
import java.util.Arrays;

import su.ynd.kate81.R;

/**
 * Left pane of the tablet profile: the user's photo and name over the list of tabs, which the
 * host (a KTabActivity) shows. It loads the profile and hands it to the host.
 */
public class ProfileLeftFragment extends BaseFragment {
    /** The profile fields the profile screens show. */
    static final String FIELDS = "nickname,domain,status,bdate,sex,city,country,relation,photo_100,photo_200,photo_200_orig,photo_400_orig,"
            + "online,last_seen,counters,is_favorite,blacklisted_by_me,can_write_private_message,friend_status,verified,education,crop_photo";
    /**
     * TAGS and TITLES are parallel arrays: index i pairs a tab tag with its title, and docs comes
     * last.
     */
    private static final String[] TAGS = {"info", "wall", "friends", "followers", "subscriptions", "gifts", "groups", "photoalbums", "audio", "video", "notes", "extra", "docs"};
    private static final int[] TITLES = {R.string.label_menu_profile, R.string.title_wall_info, R.string.label_menu_friends, R.string.label_followers,
            R.string.label_subscribers, R.string.label_gifts, R.string.groups, R.string.albums, R.string.title_audio_info, R.string.title_videos_info,
            R.string.label_notes, R.string.label_additional_profile_info, R.string.docs};
    private long uid;
    private View header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        uid = Long.parseLong(getArguments().getString("com.elvaza.kate.user_id"));
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        ListView list = view.findViewById(R.id.list);
        header = inflater.inflate(R.layout.user_item, list, false);
        // The header is added as not selectable, so only the tab rows reach the click listener.
        list.addHeaderView(header, null, false);
        // Docs are only offered on your own profile.
        int count = KApplication.session.getMid().equals(String.valueOf(uid)) ? TAGS.length : TAGS.length - 1;
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < count; ++i)
            titles.add(getString(TITLES[i]));
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((KTabActivity) getActivity()).onTabSelected(TAGS[(int) id]);
            }
        });
        // The cached user shows at once; a null from the database leaves the header empty until
        // the refresh arrives.
        displayUser(KApplication.db.fetchUser(uid));
        refreshInThread();
        return view;
    }

    private void displayUser(User u) {
        if (u == null)
            return;
        ((TextView) header.findViewById(R.id.tv_user_name)).setText(u.first_name + " " + u.last_name);
        KApplication.getImageLoader().DisplayImage(u.photo_medium_rec, (ImageView) header.findViewById(R.id.img_user_photo), true, 90, Helper.getAvaStubId(), true);
        // The online bullet shows only when online is TRUE; null or false hides it.
        header.findViewById(R.id.bullet).setVisibility(Boolean.TRUE.equals(u.online) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    void refreshInThread() {
        showProgressBar(true);
        // The activity is taken before the thread starts and kept for both the callback and the
        // host call.
        final Activity activity = getActivity();
        final ArrayList<Long> uids = new ArrayList<>(Arrays.asList(uid));
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getProfiles(uids, null, FIELDS, "nom", new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        final ArrayList<User> users = (ArrayList<User>) result;
                        // User data is marked as changed, and the fresh profile is stored before
                        // the UI sees it.
                        KApplication.db.changedUserData = true;
                        KApplication.db.updateUsers(users);
                        showProgressBar(false);
                        // An empty answer leaves both the header and the host as they were.
                        if (users.isEmpty())
                            return;
                        ((ProfileActivityCallback) activity).onUserRefreshed(users.get(0));
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayUser(users.get(0));
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        showProgressBar(false);
                    }
                }, activity);
            }
        }.start();
    }
}
