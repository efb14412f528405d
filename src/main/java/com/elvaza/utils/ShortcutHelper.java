/*
 * Creates home-screen shortcuts that open a conversation or a group page. Each public method fills
 * an intent for the target activity and looks up the label and avatar URL in KApplication.db. It
 * takes the avatar only from the image loader's memory cache or its cache file on disk, and falls
 * back to the bundled app icon when neither holds it. The bitmap is scaled to the launcher icon
 * size. On Android O and later the shortcut is requested through
 * ShortcutManager.requestPinShortcut, while older versions get the legacy INSTALL_SHORTCUT
 * broadcast, and any exception is printed and passed to Helper.reportError instead of reaching the
 * caller.
 */
package com.elvaza.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.elvaza.kate.GroupActivity;
import com.elvaza.kate.Helper;
import com.elvaza.kate.ImageLoader;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.MessageThreadActivity;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;

import java.io.File;
import java.util.ArrayList;

import su.ynd.kate81.R;

public abstract class ShortcutHelper {
    /**
     * Builds a shortcut to MessageThreadActivity for either a group chat (chatId above zero) or a
     * one-to-one dialog with uid, optionally tagged with groupId. When no display name can be
     * found it returns without creating anything and without finishing the activity; after a
     * request is made the calling activity is finished.
     */
    public static void createShortcutIcon(Activity activity, long uid, long chatId, long groupId) {
        try {
            Intent shortcutIntent = new Intent(activity, MessageThreadActivity.class);
            Bitmap bitmap = null;
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.O) {
                // A shortcut intent must carry an action, or building the ShortcutInfo fails.
                shortcutIntent.setAction("OPEN");
            }
            // NEW_TASK lets the launcher start the activity from outside any task, and CLEAR_TOP
            // removes activities stacked above an existing MessageThreadActivity in that task.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A positive chatId takes precedence: uid is then not put in the intent, though it
            // still becomes part of the shortcut id below.
            if (chatId > 0) {
                shortcutIntent.putExtra("com.elvaza.kate.chat_id", chatId);
            } else {
                shortcutIntent.putExtra("com.elvaza.kate.message_uid", uid);
            }
            if (groupId != 0) {
                shortcutIntent.putExtra("group_id", groupId);
            }
            String name;
            String url = null;
            if (chatId > 0) {
                // The session id is kept as a string and parsed here; a non-numeric value throws
                // and ends in the catch block.
                long myId = Long.parseLong(KApplication.session.getMid());
                // Objects.toString with a null default keeps a missing chat name as null, so the
                // check below aborts rather than labelling the shortcut "null".
                name = java.util.Objects.toString(KApplication.db.fetchChatName(chatId, myId), null);
                ArrayList<String> avatarPhotos = KApplication.db.fetchChatAvatars(chatId);
                // The cache key is derived from the whole list of chat avatar URLs, and the same
                // key serves the memory lookup and the disk cache file.
                url = ImageLoader.makeKey(avatarPhotos);
                // Memory first, then an already downloaded cache file; nothing is fetched from the
                // network, so an uncached avatar leaves bitmap null and the app icon is used.
                if (KApplication.getImageLoader().isCachedInMemory(url)) {
                    bitmap = KApplication.getImageLoader().getFromMemoryCache(url);
                } else {
                    File imgFile = KApplication.getImageLoader().getCacheFile(url);
                    if (imgFile.exists()) {
                        bitmap = KApplication.getImageLoader().decodeFile(imgFile, 300, 300, false, false);
                    }
                }
            } else {
                // For a uid that User.isVirtualUser accepts, the group row is read under the
                // negated value, e.g. uid -123 reads group 123.
                if (User.isVirtualUser(uid)) {
                    Group group = KApplication.db.fetchGroup(-uid);
                    if (group != null) {
                        name = group.name;
                        url = group.photo_medium;
                    } else {
                        name = null;
                    }
                } else {
                    User user = KApplication.db.fetchUser(uid);
                    if (user != null) {
                        name = user.first_name + " " + user.last_name;
                        url = user.photo_medium_rec;
                    } else {
                        name = null;
                    }
                }
                // Without a known URL the cache lookups are skipped and the fallback icon is used.
                if (url != null) {
                    if (KApplication.getImageLoader().isCachedInMemory(url)) {
                        bitmap = KApplication.getImageLoader().getFromMemoryCache(url);
                    } else {
                        File imgFile = KApplication.getImageLoader().getCacheFile(url);
                        if (imgFile.exists()) {
                            bitmap = KApplication.getImageLoader().decodeFile(imgFile, 300, 300, false, false);
                        }
                    }
                }
            }
            // A missing chat, group or user leaves name null; returning here creates no shortcut
            // and leaves the activity open.
            if (name == null) {
                return;
            }
            if (bitmap != null) {
                // Scaled once here so both the pinned and the broadcast paths receive a
                // launcher-sized bitmap.
                bitmap = getScaledBitmap(bitmap, activity);
            }
            if (sdkInt >= Build.VERSION_CODES.O) {
                // The id joins all three inputs, e.g. uid 5, chatId 0, groupId 0 gives
                // "dialog5_0_0", so each conversation and group context gets its own id.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, "dialog" + uid + "_" + chatId + "_" + groupId);
                builder.setShortLabel(name);
                builder.setLongLabel(name);
                if (bitmap != null) {
                    builder.setIcon(Icon.createWithBitmap(bitmap));
                } else {
                    builder.setIcon(Icon.createWithResource(activity, R.drawable.icon));
                }
                builder.setIntent(shortcutIntent);
                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                // The second argument is null, so the app gets no callback telling whether the
                // user accepted the pin.
                shortcutManager.requestPinShortcut(builder.build(), null);
            } else {
                // Pre-O launchers take the INSTALL_SHORTCUT broadcast; a Bitmap extra carries the
                // avatar, otherwise an icon resource reference points at the app icon.
                Intent action = new Intent();
                action.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                action.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                if (bitmap != null) {
                    action.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                } else {
                    action.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon));
                }
                action.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                activity.sendBroadcast(action);
            }
            activity.finish();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Same flow as createShortcutIcon but for GroupActivity, keyed only by groupId; the bitmap is
     * scaled inside each branch, and this variant leaves the calling activity open.
     */
    public static void createGroupShortcutIcon(Activity activity, long groupId) {
        try {
            Intent shortcutIntent = new Intent(activity, GroupActivity.class);
            Bitmap bitmap = null;
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.O) {
                shortcutIntent.setAction("OPEN");
            }
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.putExtra("com.elvaza.kate.group_id", groupId);
            String name;
            String url = null;
            // The group is read under the given groupId directly, without the sign flip used for
            // virtual user ids.
            Group group = KApplication.db.fetchGroup(groupId);
            if (group != null) {
                name = group.name;
                url = group.photo_medium;
                if (KApplication.getImageLoader().isCachedInMemory(url)) {
                    bitmap = KApplication.getImageLoader().getFromMemoryCache(url);
                } else {
                    File imgFile = KApplication.getImageLoader().getCacheFile(url);
                    if (imgFile.exists()) {
                        bitmap = KApplication.getImageLoader().decodeFile(imgFile, 300, 300, false, false);
                    }
                }
            } else {
                name = null;
            }
            if (name == null) {
                return;
            }
            if (sdkInt >= Build.VERSION_CODES.O) {
                // Id "group" plus the id, e.g. "group42", so repeated requests for one group share
                // an id.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, "group" + groupId);
                builder.setShortLabel(name);
                builder.setLongLabel(name);
                if (bitmap != null) {
                    builder.setIcon(Icon.createWithBitmap(getScaledBitmap(bitmap, activity)));
                } else {
                    builder.setIcon(Icon.createWithResource(activity, R.drawable.icon));
                }
                builder.setIntent(shortcutIntent);
                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                shortcutManager.requestPinShortcut(builder.build(), null);
            } else {
                Intent action = new Intent();
                action.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                action.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                if (bitmap != null) {
                    action.putExtra(Intent.EXTRA_SHORTCUT_ICON, getScaledBitmap(bitmap, activity));
                } else {
                    action.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon));
                }
                action.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                activity.sendBroadcast(action);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Launcher large icon size in pixels, as reported by ActivityManager.
     */
    private static int launcherLargeIconSize(Activity activity) {
        return ((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
    }

    /**
     * Picks the larger of the platform app_icon_size dimension and the launcher large icon size,
     * both in pixels; e.g. 144 and 192 yield 192.
     */
    private static int getLauncherIconSize(Activity activity) {
        int launcherSize = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
        int largeIconSize = launcherLargeIconSize(activity);
        return largeIconSize > launcherSize ? largeIconSize : launcherSize;
    }

    /**
     * Scales to a square of the launcher size, so a non-square avatar is stretched; if measuring
     * or scaling throws, the error is reported and the unscaled bitmap is returned.
     */
    private static Bitmap getScaledBitmap(Bitmap bitmap, Activity activity) {
        try {
            int size = getLauncherIconSize(activity);
            return Bitmap.createScaledBitmap(bitmap, size, size, true);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return bitmap;
    }
}
