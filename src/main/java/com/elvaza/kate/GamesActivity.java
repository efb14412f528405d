/*
 * Lists available games fetched through the session on a background thread. refreshInThread starts
 * the request, and game_callback takes the returned ArrayList, drops one entry by platform id, and
 * builds a new GamesAdapter on the UI thread. Tapping a row reads its tag, which GamesAdapter sets
 * to the game's platform id, and either launches that app or opens its store page. onDestroy
 * clears the adapter's activity reference.
 */
package com.elvaza.kate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.api.Game;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class GamesActivity extends BaseActivity {

    private Callback game_callback = new Callback(this) {

        // removeAds and showProgressBar run on the calling thread; only creating the adapter and
        // attaching it to the list view is posted with runOnUiThread.
        public void ready(Object game_list) {
            final ArrayList games = (ArrayList) game_list;
            removeAds(games);
            showProgressBar(false);
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter = new GamesAdapter(games, GamesActivity.this);
                    lv_list.setAdapter(adapter);
                }
            });
        }
    };

    private GamesAdapter adapter;
    private ListView lv_list;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_list);
        setupRefreshButton();
        lv_list = (ListView) findViewById(R.id.lv_list);

        lv_list.setOnItemClickListener(onItemClickListener);

        setHeaderTitle(R.string.title_games);

        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Each call starts a new thread and nothing here waits for an earlier request, so repeated
     * refresh presses can each deliver results to game_callback.
     */
    private void refreshInThread() {
        showProgressBar(true);
        Thread thread = new Thread() {
            public void run() {
                showProgressBar(true);

                KApplication.session.getGames(game_callback, GamesActivity.this);
            }
        };
        thread.start();
    }

    /**
     * Removes only the first game with this platform id and returns at once, which keeps the
     * for-each loop from going on over a list it has just changed. Any exception, such as from a
     * null platform_id, is printed and reported, and the list is left as it is.
     */
    private void removeAds(ArrayList games) {
        try {
            for(Object obj: games) {
                Game game = (Game)obj;
                if(game.platform_id.equals("com.topface.topface"))
                {
                    games.remove(game);
                    return;
                }
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long itemID) {
            // The tag is the platform id set by GamesAdapter, and null for rows without a game, so
            // those taps are ignored.
            String tag = (String) view.getTag();
            if (tag != null)
                tryPlayGame(tag);
        }
    };

    /**
     * Launches the app if the package manager has a launch intent for it. Otherwise it tries the
     * market: URI, and only if no activity handles that does it fall back to the web store URL,
     * which is not caught.
     */
    private void tryPlayGame(String platform_id) {
        // пробуем штатную команду запуска приложения
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(
                platform_id);
        if (LaunchIntent != null) {
            startActivity(LaunchIntent);
        } else {
            // приложение не установлено, переходим в магазин
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + platform_id)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + platform_id)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter stays null if no games arrived before the activity was destroyed.
        if(adapter != null)
            adapter.Destroy();
        lv_list.setAdapter(null);
        super.onDestroy();
    }

}
