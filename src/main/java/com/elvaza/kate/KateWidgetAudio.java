/*
 * Draws the audio home-screen widget and turns its button presses into player changes. buildUpdate
 * picks a full control layout when PlaybackService has a player and a starter layout otherwise,
 * wiring each button to a PendingIntent. Repeat, shuffle and play come back to this receiver as
 * broadcasts, while previous and next go straight to PlaybackService. onReceive cycles repeat or
 * flips shuffle and then redraws every instance through updateAll, and it maps play to a pause,
 * resume or play command for PlaybackService.
 */
package com.elvaza.kate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import su.ynd.kate81.R;

public class KateWidgetAudio extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each widget instance is redrawn separately; buildUpdate reports its own errors, so a
        // failure in one does not stop the rest.
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            buildUpdate(context,appWidgetId);
        }
    }

    private  static void buildUpdate(Context context, int appWidgetId) {
        try {
            // Opens the player. appWidgetId is the request code, so each widget instance gets its
            // own PendingIntent, and flag 0 means an existing matching PendingIntent is reused as
            // it is.
            Intent ints = new Intent(context, PlayerActivity.class);
            ints.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ints.putExtra("com.audioanywhere.from_notification", true);
            PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, ints, 0);

            RemoteViews widgetView;
            if (PlaybackService.player != null) {
                // The three broadcast intents differ only by action, which is enough for
                // PendingIntent to keep them apart under the same request code.
                Intent setRepeatInts = new Intent(context, KateWidgetAudio.class);
                setRepeatInts.setAction("repeat");
                PendingIntent setRepeatPending = PendingIntent.getBroadcast(context, appWidgetId, setRepeatInts, 0);

                Intent setShuffleInts = new Intent(context, KateWidgetAudio.class);
                setShuffleInts.setAction("shuffle");
                PendingIntent setShufflePending = PendingIntent.getBroadcast(context, appWidgetId, setShuffleInts, 0);

                Intent setPreviousInts = new Intent(context, PlaybackService.class);
                setPreviousInts.setAction("previous");
                PendingIntent setPreviousPending = PendingIntent.getService(context, appWidgetId, setPreviousInts, 0);

                Intent setNextInts = new Intent(context, PlaybackService.class);
                setNextInts.setAction("next");
                PendingIntent setNextPending = PendingIntent.getService(context, appWidgetId, setNextInts, 0);

                Intent setPlayInts = new Intent(context, KateWidgetAudio.class);
                setPlayInts.setAction("play");
                PendingIntent setPlayPending = PendingIntent.getBroadcast(context, appWidgetId, setPlayInts, 0);

                widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_audio_provider);
                if (PlaybackService.episode != null)
                    widgetView.setTextViewText(R.id.tv_wg_audio_name, PlaybackService.episode.artist + " - " + PlaybackService.episode.title);

                // Repeat 1 shows the repeat-one icon, 2 shows the repeat icon, and any other
                // value, including 0, shows the off icon.
                int repeat = PlayerActivity.getRepeat(context);
                widgetView.setImageViewResource(R.id.wg_audio_repeat_button, repeat == 1 ?
                        R.drawable.player_repeat_one_button : repeat == 2 ? R.drawable.player_repeat_button :
                        R.drawable.player_repeat_button_off);
                widgetView.setImageViewResource(R.id.wg_audio_shuffle_button, PlaybackService.is_shuffle ?
                        R.drawable.player_shuffle_button : R.drawable.player_shuffle_button_off);
                Player player = PlaybackService.player;
                // State 0 counts as playing, so the button shows pause; any other state shows
                // play. onReceive applies the same test.
                boolean is_floating = player != null && player.state == 0;
                widgetView.setImageViewResource(R.id.wg_audio_play_button, is_floating?
                        R.drawable.player_pause_button : R.drawable.player_play_button);

                widgetView.setOnClickPendingIntent(R.id.tv_wg_audio_name, pi);
                widgetView.setOnClickPendingIntent(R.id.wg_audio_repeat_button, setRepeatPending);
                widgetView.setOnClickPendingIntent(R.id.wg_audio_shuffle_button, setShufflePending);
                widgetView.setOnClickPendingIntent(R.id.wg_audio_previous_button, setPreviousPending);
                widgetView.setOnClickPendingIntent(R.id.wg_audio_next_button, setNextPending);
                widgetView.setOnClickPendingIntent(R.id.wg_audio_play_button, setPlayPending);
            } else {
                // Without a player, the icon opens the main screen and the text opens the player;
                // the icon's request code is 0 for every instance.
                widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_audio_provider_init);
                Intent intent = Helper.createMainIntent(context);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                widgetView.setOnClickPendingIntent(R.id.iv_wg_audio_icon, pendingIntent);
                widgetView.setOnClickPendingIntent(R.id.tv_wg_audio, pi);
            }
            displayWidget(context, widgetView, appWidgetId);
        } catch (Throwable e) {
            Helper.reportError(e);
        }
    }

    private static void displayWidget(Context context, RemoteViews widgetView, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(appWidgetId, widgetView);
    }

    /**
     * Ids of every placed instance of this provider, which updateAll uses to redraw all of them
     * after a state change.
     */
    private static int[] getWidgetIds(Context context) {
        ComponentName me = new ComponentName(context, KateWidgetAudio.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(me);
    }

    public static void updateAll(Context context) {
        int[] widgetIds = getWidgetIds(context);
        for (int i=0; i<widgetIds.length; i++) {
            buildUpdate(context, widgetIds[i]);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Broadcasts without an action are ignored entirely, and super.onReceive is skipped
            // for them too.
            if (action == null || action.equals(""))
                return;

            if (action.equals("repeat") || action.equals("shuffle")) {
                if (action.equals("repeat")) {
                    // Cycles 0, 1, 2 and back again: at 2 the sum is 3, which wraps to 0.
                    int repeat = PlayerActivity.getRepeat(context) + 1;
                    if (repeat > 2) {
                        repeat = 0;
                    }
                    PlayerActivity.setRepeat(context, repeat);
                } else {
                    // The flag is flipped before changeShuffleState is called, so that call runs
                    // with the new value already in place.
                    PlaybackService.is_shuffle = !PlaybackService.is_shuffle;
                    PlaybackService.changeShuffleState();
                }
                KateWidgetAudio.updateAll(context);
            }

            if (action.equals("play")) {
                Intent intent_new = new Intent(context, PlaybackService.class);
                Player player = PlaybackService.player;
                // Sends pause while the player is in state 0; otherwise it sends resume when an
                // episode is set and play when none is. For example, a player in state 1 with an
                // episode loaded sends resume.
                if (player != null && player.state == 0) {
                    intent_new.setAction("pause");
                } else if (PlaybackService.episode != null) {
                    intent_new.setAction("resume");
                } else {
                    intent_new.setAction("play");
                }
                context.startService(intent_new);
            }
        } catch (Throwable e) {
            Helper.reportError(e);
        }
        // Passes every broadcast on so the standard widget actions still reach onUpdate; the
        // custom actions handled here match none of them.
        super.onReceive(context, intent);
    }
}
