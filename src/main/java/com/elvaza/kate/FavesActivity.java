/*
 * Loads the bookmark list for the selected tab on a worker thread and shows it with an adapter
 * chosen by the tab tag. The tab field is shared state. onTabSelected sets it, clears the list and
 * reloads. The load callback renders only if the tab is still the one it was loaded for. items
 * holds the rendered list so that the click handlers can index it by position. Links are also
 * stored per account in the local database and displayed from there. Removing a bookmark calls the
 * matching session method, then reloads the current tab.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Link;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * A fragment despite its name: the bookmarks under the tabs of FavesTabsFragment (people,
 * communities, photos, bookmarked and liked videos, liked and bookmarked posts, links). A tap
 * opens the item; a long tap removes a bookmarked person, community, video, post or link.
 */
public class FavesActivity extends BaseFragment implements TabListener {
    /**
     * Exact tags are tested with equals. The video and post branches use endsWith, which covers
     * both videos and fave_videos, and both posts and fave_posts.
     */
    private String tab = "people";
    /**
     * This is an untyped list whose element class depends on the tab: User, Group, Video,
     * WallMessage, Link or photos.
     */
    private ArrayList items = new ArrayList();
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        // The tabs child fragment is added only on first creation. After a restore, the fragment
        // manager brings back the existing one, so no duplicate is added.
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction().add(R.id.tabs, new FavesTabsFragment()).commit();
        list = view.findViewById(R.id.list);
        list.setOnItemClickListener(itemClick);
        list.setOnItemLongClickListener(itemLongClick);
        // The default or retained tab is loaded immediately.
        onTabSelected(tab);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This syncs the tab strip's highlight with tab, and is skipped until the tabs fragment
        // has its view.
        FavesTabsFragment tabs = (FavesTabsFragment) getChildFragmentManager().findFragmentById(R.id.tabs);
        if (tabs != null && tabs.getView() != null)
            tabs.selectTab(tab);
    }

    @Override
    public void onTabSelected(String tag) {
        tab = tag;
        // Clearing items and the adapter first means rows from the previous tab cannot be shown or
        // tapped while the new load runs.
        items = new ArrayList();
        list.setAdapter(null);
        onRefreshButton();
    }

    @Override
    protected void onRefreshButton() {
        // The tab is captured so the callback knows which request it is answering.
        final String t = tab;
        final Activity activity = getActivity();
        // The signed-in id must parse as a long; it keys the links stored in the database.
        final long account_id = Long.parseLong(KApplication.session.getMid());
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(final Object result) {
                        // For links, the stored rows of this account are deleted and then
                        // rewritten from the result. This runs on the callback's thread, before
                        // the UI update.
                        if (t.equals("links")) {
                            KApplication.db.deleteFaveLinks(account_id);
                            KApplication.db.createFaveLinks((ArrayList<Link>) result, account_id);
                        }
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result is dropped if the user switched tabs meanwhile. For
                                // example, a people result that arrives after groups was selected
                                // is discarded.
                                if (t.equals(tab))
                                    displayData((ArrayList) result, account_id);
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        showProgressBar(false);
                    }
                };
                Session s = KApplication.session;
                // Each tag maps to one session call that asks for up to 100 items from offset 0.
                // Any other tag, including links, falls through to getFaveLinks.
                if (t.equals("people"))
                    s.getFaveUsers("photo_100,online", 0, 100, callback, activity);
                else if (t.equals("groups"))
                    s.getFaveGroups("1", 0, 100, callback, activity);
                else if (t.equals("photos"))
                    s.getFavePhotos(0, 100, callback, activity);
                else if (t.equals("fave_videos"))
                    s.getFaveVideosNew(0, 100, callback, activity);
                else if (t.equals("videos"))
                    s.getFaveVideos(0, 100, callback, activity);
                else if (t.equals("posts"))
                    s.getFavePosts(0, 100, callback, activity);
                else if (t.equals("fave_posts"))
                    s.getFavePostsNew(0, 100, callback, activity);
                else
                    s.getFaveLinks(0, 100, callback, activity);
            }
        }.start();
    }

    private void displayData(ArrayList result, long account_id) {
        Activity activity = getActivity();
        // The method returns when the fragment is no longer attached, which can happen after a
        // slow load.
        if (activity == null)
            return;
        // The click handlers index this list by position. The links tab instead renders from the
        // database cursor, which is why its clicks read the URL from the view tag.
        items = result;
        if (tab.equals("people")) {
            UsersListAdapter adapter = new UsersListAdapter(activity);
            adapter.displayData(result);
            list.setAdapter(adapter);
        } else if (tab.equals("groups"))
            list.setAdapter(new GroupsAdapter(activity, GroupsFragment.toCursor(result), false));
        else if (tab.equals("photos"))
            list.setAdapter(new PhotoListAdapter(result, activity));
        else if (tab.endsWith("videos")) {
            VideoListAdapter adapter = new VideoListAdapter(activity);
            // This branch serves both the videos and the fave_videos results.
            adapter.displayNewData(result);
            list.setAdapter(adapter);
        } else if (tab.endsWith("posts")) {
            // This branch serves both the posts and the fave_posts results.
            SearchWallAdapter adapter = new SearchWallAdapter(activity, 1);
            adapter.displayNewData(result);
            list.setAdapter(adapter);
        } else
            list.setAdapter(new LinksAdapter(activity, KApplication.db.fetchFaveLinks(account_id)));
    }

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity = getActivity();
            // The tap is routed the same way displayData chose the adapter, so the cast matches
            // the element class of that tab.
            if (tab.equals("people"))
                Helper.ShowProfile(((User) items.get(position)).uid, activity);
            else if (tab.equals("groups"))
                Helper.showGroup(((Group) items.get(position)).gid, activity);
            else if (tab.equals("photos")) {
                Intent intent = new Intent(activity, PhotoViewerActrivity.class);
                // The whole photo list is passed along with the tapped position so that the viewer
                // can page through it.
                intent.putExtra("com.elvaza.kate.photos", items);
                intent.putExtra("com.elvaza.kate.position", position);
                startActivity(intent);
            } else if (tab.endsWith("videos"))
                new VideoMenu((BaseActivity) activity, null, null).playVideo((Video) items.get(position), null, null, null);
            else if (tab.endsWith("posts")) {
                WallMessage post = (WallMessage) items.get(position);
                // The post is opened by its id and its to_id.
                Helper.showWallPost(post.id, post.to_id, activity);
            } else
                Helper.openUrl((String) view.getTag(), activity);
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // The photos, videos and posts tabs offer no removal. Returning false leaves the long
            // tap unconsumed, so no dialog opens.
            if (tab.equals("photos") || tab.equals("videos") || tab.equals("posts"))
                return false;
            // The tab and the item are captured now, so the removal acts on the row that was
            // pressed even if the tab changes before the dialog is answered.
            final String t = tab;
            final Object item = items.get(position);
            final Activity activity = getActivity();
            new AlertDialog.Builder(activity).setItems(new String[]{getString(R.string.label_remove_from_bookmarks)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressBar(true);
                    new Thread() {
                        @Override
                        public void run() {
                            Callback callback = new Callback(activity) {
                                @Override
                                public void ready(Object result) {
                                    // The toast is raised from the callback thread through the
                                    // static helper.
                                    BaseActivity.displayToast(activity.getText(R.string.removed_from_favorites), activity);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This reloads whatever tab is current at that moment,
                                            // and that reload hides the progress bar shown above.
                                            onRefreshButton();
                                        }
                                    });
                                }

                                @Override
                                public void error(Throwable ex) {
                                    super.error(ex);
                                    // On failure no reload follows, so the progress bar is hidden
                                    // here.
                                    showProgressBar(false);
                                }
                            };
                            Session s = KApplication.session;
                            // People and groups share faveRemovePage, with the unused id passed as
                            // null. fave_videos and fave_posts pass owner and id. Every remaining
                            // tab reaching here is links, which are removed by URL.
                            if (t.equals("people"))
                                s.faveRemovePage(((User) item).uid, null, callback, activity);
                            else if (t.equals("groups"))
                                s.faveRemovePage(null, ((Group) item).gid, callback, activity);
                            else if (t.equals("fave_videos"))
                                s.faveRemoveVideo(((Video) item).owner_id, ((Video) item).vid, callback, activity);
                            else if (t.equals("fave_posts"))
                                s.faveRemovePost(((WallMessage) item).to_id, ((WallMessage) item).id, callback, activity);
                            else
                                s.faveRemoveLink(((Link) item).url, callback, activity);
                        }
                    }.start();
                }
            }).show();
            // Returning true consumes the long tap, so no plain click fires after the dialog.
            return true;
        }
    };
}
