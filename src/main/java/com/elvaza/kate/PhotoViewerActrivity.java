/*
 * Shows a swipeable full-screen pager of photos, fed either by a serialized list from the intent
 * or by a PhotoList that loads an owner's album and pages in more near the end. onCreate wires the
 * views and a PhotoViewerAdapter into ContentLayout. Each finished scroll sets currentPhoto from
 * the visible screen, then redraws the caption and counters and asks the session for fresh counts
 * for that photo and its neighbours. Menu items and footer buttons act on currentPhoto, mostly by
 * starting another activity or by running a session call on a new thread whose Callback updates
 * the local db and the UI. Tag frames are drawn over the image from its transform matrix while
 * photoTagsState is non-zero, and the info panels' visibility is kept in the "key_info_panels"
 * preference.
 */
package com.elvaza.kate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.PhotoTag;
import com.elvaza.kate.imagezoom.ImageViewTouchBase;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.theme.ColorTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import su.ynd.kate81.R;

/**
 * Full-screen pager over Photo objects, taken from the "com.elvaza.kate.photos" extra or loaded
 * through PhotoList for an owner and album. currentPhoto always follows the visible screen.
 */
public class PhotoViewerActrivity extends BaseActivity implements ContentLayout.ViewChangeListener {

	private ContentLayout content_layout;
	private ImageButton btn_likes;
	private ImageButton btn_comments;
	private ImageButton btn_tags;
	private TextView tv_likes_count;
	private TextView tv_comments_count;
	private TextView tv_tags_count;
	private ImageView iv_liked_marker;
	private ImageView iv_comments_marker;
	private ImageView iv_tags_marker;
	private TextView tv_description;
	private LinearLayout ll_placeholder_info;
	private LinearLayout ll_zoom_buttons;
	private RelativeLayout fl_tags_placeholder;
	private LinearLayout ll_counters;

	private PhotoViewerAdapter photo_viewer_adapter;
	Photo currentPhoto;
	

	/**
	 * Added to the zero-based screen index in the "n/total" label, but only when both this and
	 * info_total_count are above zero; both come from intent extras and default to 0.
	 */
	private int info_position_offset;
	private int info_total_count;
	/**
	 * Stays null when photos came in the "com.elvaza.kate.photos" extra, so paging in more photos
	 * and its listener only exist for the owner/album case.
	 */
	PhotoList photoList;
	/**
	 * Owner id from the intent, 0 when absent; it is the fallback owner when a photo has no
	 * owner_id, and the owner passed when opening or moving into albums.
	 */
	long owner_id;
	/**
	 * In the PhotoList case this is set to the same list object as photoList.photos;
	 * getPhotosToRequest and updatePhotoCounts search it by position and by pid.
	 */
	private ArrayList<Photo> photos = new ArrayList<Photo>();

	/**
	 * Set from the "high_quality" extra; it makes the adapter use high quality, hides the counters
	 * and drops the "original" menu item.
	 */
	boolean high_quality;
	/**
	 * True when the first shown photo's src contains "story"; then counters stay hidden, counts
	 * are never refreshed and the menu button is not set up.
	 */
	boolean is_story;
	private boolean is_graffiti = false;


	/**
	 * The three zoom buttons pass 1, 0 and -1 to setZoom for the visible image.
	 */
	private ImageView.OnClickListener zoom_leftListener = new View.OnClickListener() {
		public void onClick(View view) {
			setZoom(1);
		}
	};

	/**
	 * Looks up the image in the visible screen only; when that view is missing or not an
	 * ImageViewTouchBase, instanceof is false and nothing happens.
	 */
	private void setZoom(int value){
		View view = content_layout.getCurrentScreenView().findViewById(R.id.img_photo_view);
		if (view instanceof ImageViewTouchBase) {
			((ImageViewTouchBase) view).setZoom(value);
		}
	}

	private ImageView.OnClickListener zoom_centerListener = new View.OnClickListener() {
		public void onClick(View view) {
			setZoom(0);
		}
	};
	
	private ImageView.OnClickListener zoom_rightListener = new View.OnClickListener() {
		public void onClick(View view) {
			setZoom(-1);
		}
	};


	private void showPlaceholderInfo(int visibility) {
		ll_placeholder_info.setVisibility(visibility);
	}

	private void showZoomButtons() {
		// The zoom button row is off unless the "key2_show_zoom_buttons" preference is true.
		boolean show_zoom_buttons=PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("key2_show_zoom_buttons", false);
		ll_zoom_buttons.setVisibility(show_zoom_buttons ? View.VISIBLE : View.GONE);
	}


	


	/**
	 * Tag frames are positioned for the old screen's matrix, so they are removed as soon as the
	 * pager starts moving.
	 */
	@Override
	public void onScroll() {
		hidePhotoTags();
	}

	@Override
	public void onVerticalSwipe() {
		// The isFinishing check keeps repeated vertical swipes from calling finish again while the
		// activity is already closing.
		if(!isFinishing()){
			finish();		
		}		
	}

	/**
	 * Runs after the pager settles; the settled screen's view carries its Photo as the view tag,
	 * and that becomes currentPhoto before anything else is redrawn.
	 */
	@Override
	public void onFinishedScroll(View view) {
		View current_view = content_layout.getCurrentScreenView();
		if(current_view==null)
			return;
		currentPhoto = (Photo) current_view.getTag();

		displayPhotoInfo();

		// The cached tag list belongs to the previous photo, so it is emptied and tag mode is
		// reset to off for the new one.
		clearPhotoTags();
		photoTagsState = 0;
		
		// Loads the next page only when a PhotoList exists, it is idle (state 0), and the user is
		// on one of the last two screens; with 20 screens that means screens 18 and 19.
		if(photoList!=null&&
				content_layout.getCurrentScreen() >= photo_viewer_adapter.getCount() - 2 && photoList.state==0){				
			photoList.loadMore(this);
		}		
	}

	/**
	 * Builds the position label in one of three ways: with offset 40, total 100 and screen 2 it
	 * reads "43/100"; with only total 100 it reads "3/100"; with neither it uses the pager's own
	 * screen count.
	 */
	private void displayPhotoInfo() {
		String cnt;
		if (info_position_offset > 0 && info_total_count > 0){
			cnt = String.valueOf(info_position_offset + content_layout.getCurrentScreen() + 1) + "/" + String.valueOf(info_total_count);
		}else if (info_total_count > 0){
			cnt = String.valueOf(content_layout.getCurrentScreen() + 1) + "/" + String.valueOf(info_total_count);
		}else {
			cnt = String.valueOf(content_layout.getCurrentScreen() + 1) + "/" + String.valueOf(content_layout.getScreenCount());
		}
		tv_description.setVisibility(View.VISIBLE);
		// A single-photo pager shows no position label: only the caption, or no description at all
		// when the caption is empty.
		if (content_layout.getScreenCount() == 1 && Helper.empty(currentPhoto.phototext)) {
			tv_description.setVisibility(View.GONE);
		}
		else if (content_layout.getScreenCount() == 1 && Helper.isNotEmpty(currentPhoto.phototext)) {
			tv_description.setText(currentPhoto.phototext);
		}
		else if (Helper.isNotEmpty(currentPhoto.phototext)) {
			tv_description.setText(cnt + " " + currentPhoto.phototext);
		}
		else {
			tv_description.setText(cnt);
		}
	    // The location button is shown only when the photo has a latitude; its click handler in
	    // onCreate opens a map with lat and lon.
	    findViewById(R.id.location).setVisibility(currentPhoto.lat==null ? View.GONE : View.VISIBLE);

		displayCounts();
		refreshCounts();
	}
    
    /**
     * Parses the session's mid on every call, so a non-numeric mid makes Long.parseLong throw
     * NumberFormatException in the caller.
     */
    private boolean isMy(long uid){
    	return Long.parseLong(KApplication.session.getMid())==uid;
    }

	/**
	 * The menu is cleared and rebuilt each time it is prepared because currentPhoto changes with
	 * paging, and clearing keeps items from piling up.
	 */
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.clear();

		if(currentPhoto==null)
			return super.onPrepareOptionsMenu(menu);
	
		fillMenuItems(menu);
    	
    	
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids here must match the cases in onOptionsItemSelected; the third argument only sets
     * the order. Items that need a server photo id are skipped when pid is 0.
     */
    protected boolean fillMenuItems(Menu menu) {
		if(currentPhoto==null)
			return false;

		if(currentPhoto.pid!=0)
			menu.add(0, 8, 1001, R.string.who_likes);
		menu.add(0, 3, 1009, R.string.label_save).setIcon(
				android.R.drawable.ic_menu_save);


		if(currentPhoto.pid!=0)
			menu.add(0, 26, 1011, R.string.label_share).setIcon(android.R.drawable.ic_menu_send);
    		

    	if( isMeOrFriend() ){
            menu.add(0, 11, 10015, R.string.label_menu_put_tag);
        }
    	if(canEdit(currentPhoto))
            menu.add(0, 12, 10017, R.string.label_menu_photo_edit);	
        if(currentPhoto.pid!=0){
			menu.add(0, 13, 10019, R.string.label_copy_video_link);
        	menu.add(0, 14, 10021, R.string.label_photo_owner);
        	menu.add(0, 27, 10022, R.string.title_photo_info);
        }
		// owner_id is a string that is parsed on each check; a null owner hides the
		// owner-dependent items rather than failing.
		if(currentPhoto.owner_id != null) {
			if (isMy(Long.parseLong(currentPhoto.owner_id))) {
				if (currentPhoto.aid == -6) {
					menu.add(0, 35, 10023, R.string.make_profile_photo);
				}
			}
		}
        
        menu.add(0, 4, 10024, R.string.set_as).setIcon(android.R.drawable.ic_menu_set_as);

        // When single tap toggles the panels (see zooming_listener.onSingleTap) the menu offers no
        // show/hide item; otherwise its label follows the current preference.
        if(!isPhotoClickEnabled()) {
			if (getInfoPanelsFlag())
		        menu.add(0, 15, 10025, R.string.label_hide_info);
	        else
		        menu.add(0, 15, 10025, R.string.label_show_info);
        }
        if(currentPhoto.owner_id != null) {
        	if(!isMy(Long.parseLong(currentPhoto.owner_id))){
		        menu.add(0, 24, 1027, R.string.label_save_to_my_album).setIcon(android.R.drawable.ic_menu_save);
	        }
        }

        if(canDelete(currentPhoto))
            menu.add(0, 29, 1029, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);

        if(currentPhoto.owner_id != null) {
			if(!isMy(Long.parseLong(currentPhoto.owner_id))){
					menu.add(0, 34, 10033, R.string.label_complain_report);
	        }
        }

		menu.add(0, 38, 10043, R.string.search_in_google);
		// No "original" item once the viewer is already in high quality.
		if(!high_quality && currentPhoto.pid!=0)
			menu.add(0, 39, 10053, R.string.original);
		// The description request item appears only while touch exploration is on, as reported by
		// isBlind.
		if (isBlind())
			menu.add(0, 40, 10053, "Получить описание");
        return true;
	}

	/**
	 * Returns true only for a photo with an id and owner that is also stored in the local db, is
	 * not in album -6, and belongs to a group (negative owner) or to the current user. Any
	 * exception, including a non-numeric owner, is reported and yields false.
	 */
	public static boolean canEdit(Photo photo){
    	try{
    		if(photo.pid==0)
    			return false;
    		if(photo.owner_id == null)
    			return false;
            Photo db_photo=KApplication.db.fetchPhotoFull(photo.pid, Long.parseLong(photo.owner_id));
            if(db_photo==null)
                return false;
            
            if(db_photo.aid==-6)
                return false;
            long owner_id = Long.parseLong(photo.owner_id);
            long user_id = Long.parseLong(KApplication.session.getMid());
            
            //группы
            if(owner_id<0)
            	return true;
            
            return owner_id==user_id;
    	}catch(Exception ex){
    		Helper.reportError(ex,photo!=null ? "pid="+photo.pid:null);
    		return false;
    	}
    }

    /**
     * Same checks as canEdit, except that the album id of the stored photo is not looked at.
     */
    public static boolean canDelete(Photo photo){
    	try{
    		if(photo.pid==0)
    			return false;
    		if(photo.owner_id == null)
    			return false;
            Photo db_photo=KApplication.db.fetchPhotoFull(photo.pid, Long.parseLong(photo.owner_id));
            if(db_photo==null)
                return false;
            
            long owner_id = Long.parseLong(photo.owner_id);
            long user_id = Long.parseLong(KApplication.session.getMid());
            
            //группы
            if(owner_id<0)
            	return true;
            
            return owner_id==user_id;
    	}catch(Exception ex){
    		Helper.reportError(ex,photo!=null ? "pid="+photo.pid:null);
    		return false;
    	}
    }
    
    /**
     * Returns true for a photo stored in the local db with a non-negative album id, whose owner is
     * the current user or a friend in the local db; any exception is reported and gives false.
     */
    private boolean isMeOrFriend() {
    	try{
    		if(currentPhoto.pid==0)
    			return false;
    		if(currentPhoto.owner_id == null)
    			return false;
            Photo db_photo=KApplication.db.fetchPhotoFull(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id));
            if(db_photo==null)
                return false;
            if(db_photo.aid<0)
            	return false;
    		
    		long owner_id = Long.parseLong(currentPhoto.owner_id);
    		long user_id = Long.parseLong(KApplication.session.getMid());
    		
    		if(owner_id==user_id)
    			return true;
    		
    		return KApplication.db.isFriend(user_id, owner_id);
    	}catch(Exception ex){
    		Helper.reportError(ex,currentPhoto!=null ? "pid="+currentPhoto.pid:null);
    		return false;
    	}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case 1:
        	ShowCommentsActivity();
        	return true;
        case 2:
        	ShowNewCommentActivity();
        	return true;
            case 3:
                // Under scoped storage no permission is needed; otherwise the save waits for
                // request code 1 in onRequestPermissionsResult.
                if(PhotoSaver.isScopedStorage() || ContextCompat.checkSelfPermission(PhotoViewerActrivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    savePhotoToSD();
                }
                else{
                    ActivityCompat.requestPermissions(PhotoViewerActrivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            	return true;
            case 4:
            	SetAs();
            	return true;
		case 6:
			like();
			return true;
		case 7:
			unlike();
			return true;
        case 8:
        	wholikes();
        	return true;
        case 9:
            OnPhotoTags();
            return true;
        case 11:
        	openSinglePhotoViewer();
        	return true;
        case 12:
        	showEditDialog();
        	return true;
        case 13:
        	showCopyPhotoLinkDialog();
        	return true;
        case 14:
        	openPhotoOwner();
        	return true;
        case 15:
        	setShowHideInfoPanels();
        	return true;
        case 24:
        	saveToMyAlbum();
        	return true;    	
        	
        case 26:
        	showShareDialog();
        	return true;
        	
        case 27:
        	showPhotoDetailsActivity();
        	return true;
        case 29:
			confirmDeletePhoto(currentPhoto);
        	return true;
        case 34:
        	new ReportHelper(this).showReportPhotoDialog(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id));
        	return true;
        case 35:
			makeMainProfilePhoto();
			return true;
		case 38:
			chooseSearchEngine();
			return true;
		case 39:
			openHighQuality();
			return true;
			case 40:
				describeForBlindPrompt();
				break;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Only request code 1 (write storage) is handled; a denial or an empty result array does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
					savePhotoToSD();
				}
			}
		}
	}

    /**
     * Compares Build.MODEL with three fixed model strings; any throwable is printed and the method
     * returns false. onCreate skips the fullscreen flag when this is true.
     */
    static boolean isMeizu() {
		try {
			String MODEL = Build.MODEL;

			return MODEL.equals("M040") || MODEL.equals("M353") || MODEL.equals("M351");
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
    }

	/**
	 * Opens a new message to a fixed user id with the photo attached as
	 * "photo<owner>_<pid>[_<access_key>]"; owner "5", pid 7 and key "ab" give "photo5_7_ab".
	 */
	private void describeForBlind() {
		Intent intent = new Intent();
		intent.setClass(this, NewMessageActivity.class);
		intent.putExtra("com.elvaza.kate.user_id", String.valueOf(-185510846));
		String attachment = "photo" + currentPhoto.owner_id + "_" + String.valueOf(currentPhoto.pid);
		if(!TextUtils.isEmpty(currentPhoto.access_key))
			attachment = attachment + "_" + currentPhoto.access_key;
		intent.putExtra("com.elvaza.kate.photo_attachment", attachment);
		startActivity(intent);
		FlurryAgent.logEvent("DESCRIBE_PHOTO_HUMAN");
	}

	/**
	 * A confirmation dialog; only its positive button sends the request, through describeForBlind.
	 */
	private void describeForBlindPrompt() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Получить описание")
				.setMessage("Возможность для людей с проблемами зрения получить описание фото. Работает благодаря боту Vision Bot https://vision-bot.example/visiontest1")
				.setPositiveButton("Отправить запрос боту", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						describeForBlind();
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The full src_big URL is URL-encoded into the query string; any throwable, including a null
	 * src_big, is printed and reported and no browser is opened.
	 */
	private void searchInYandex() {
		try {
			Helper.openUrlInBrowser("https://yandex.ru/images/search?url=" + URLEncoder.encode(currentPhoto.src_big, "utf-8") + "&rpt=imageview", this);
		}catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	private void searchInGoogle() {
		try {
			Helper.openUrlInBrowser("http://www.google.com/searchbyimage?image_url=" + URLEncoder.encode(currentPhoto.src_big, "utf-8"), this);
		}catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * The list shows Yandex first, but the handler dispatches on each item's code (1 or 0), not on
	 * its position, so reordering the list keeps the mapping.
	 */
	private void chooseSearchEngine() {
		ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
		menuItems.add(new MenuItemDetails("Yandex", 1));
		menuItems.add(new MenuItemDetails("Google", 0));

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int action = menuItems.get(which).code;
						if(action == 0)
							searchInGoogle();
						if(action == 1)
							searchInYandex();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Starts a fresh viewer holding just this photo with the high_quality flag; that instance has
	 * no PhotoList and so no paging.
	 */
	private void openHighQuality() {
		Intent intent = new Intent();
		intent.setClass(this, PhotoViewerActrivity.class);
		ArrayList<Photo> photos = new ArrayList<Photo>();
		photos.add(currentPhoto);
		intent.putExtra("com.elvaza.kate.photos", photos);
		intent.putExtra("high_quality", true);
		startActivity(intent);
	}

	/**
	 * The session call runs on a new thread and its callback's ready does nothing, so this screen
	 * shows no result of the change.
	 */
	private void makeMainProfilePhoto() {
		new Thread() {
			@Override
			public void run() {
				Callback callback = new Callback(PhotoViewerActrivity.this) {
					@Override
					public void ready(Object result) {
					}
				};
				KApplication.session.makeMainProfilePhoto(currentPhoto.pid, callback, PhotoViewerActrivity.this);
			}
		}.start();
	}

	/**
	 * Dispatch is by each item's code, so leaving out "publish" for album -3 does not shift the
	 * other actions; any throwable from an action is reported.
	 */
	private void showShareDialog() {
		if(currentPhoto == null)
			return;
		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
		menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 10));
		if (currentPhoto.aid != -3)
			menus.add(new MenuItemDetails(R.string.publish_desc, 25));
		menus.add(new MenuItemDetails(R.string.publish_to_group, 37));
		menus.add(new MenuItemDetails(R.string.label_send_to, 22));
		menus.add(new MenuItemDetails(R.string.label_send_photo_to, 28));

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					switch (menus.get(which).code) {
					case 10:
						sendToFriend();
						break;
					case 25:
						showWallPostForCurrentPhoto(0);
						break;
					case 22:
						shareTo();
						break;
					case 28:
						sharePhoto();
						break;
						case 37:
							repostToGroup();
							break;
					}
				}catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}	
				
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * An owner_id of 0 means no owner extra is sent; onActivityResult passes a negative group id
	 * here after a group is picked.
	 */
	private void showWallPostForCurrentPhoto(long owner_id) {
		Intent intent = new Intent();
		intent.setClass(this, WallPostActivity.class);
		if(owner_id!=0)
			intent.putExtra("com.elvaza.kate.owner_id", owner_id);
		intent.putExtra("com.elvaza.kate.photo", currentPhoto);
		startActivity(intent);
	}

	/**
	 * Request code 1 ties this to onActivityResult, which refetches tags when tag mode is on.
	 */
	private void openSinglePhotoViewer(){
		Intent intent = new Intent();
		intent.setClass(this, SinglePhotoViewer.class);
		intent.putExtra("com.elvaza.kate.put_tag", true);
		intent.putExtra("com.elvaza.kate.photo", currentPhoto);
		startActivityForResult(intent, 1);
	}
	/**
	 * Request code 11; the chosen group comes back as "group_id".
	 */
	private void repostToGroup() {
		Intent intent = new Intent();
		intent.setClass(this, GroupsActivity2.class);
		intent.putExtra("com.elvaza.kate.select_group", true);
		startActivityForResult(intent, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After placing a tag, the cached tags are dropped and showPhotoTags(true) fetches them
		// again.
		if(requestCode==1 && resultCode==RESULT_OK && photoTagsState>0){
			if(photoTags!=null)
				photoTags.clear();
			showPhotoTags(true);
		}
		if (requestCode == 12 && resultCode == RESULT_OK) {
			// Request 12 returns the edited caption from PhotoEditActivity, which replaces the
			// local copy and redraws the label.
			String new_phototext = data.getStringExtra("com.elvaza.kate.photo_caption");
			currentPhoto.phototext = new_phototext;
			displayPhotoInfo();
		}
		if (requestCode == 13 && resultCode == RESULT_OK) {
			long album_id = data.getLongExtra("com.elvaza.kate.aid", 0);
			// Request 13 from AlbumsActivity2; an album id of 0 or less is ignored.
			if(album_id > 0) {
				moveToAlbum(album_id);
			}
		}
		if(requestCode==11 && resultCode==RESULT_OK){		
			// The group id is negated to form a group owner id: group_id 42 posts to owner -42.
			showWallPostForCurrentPhoto(data.getLongExtra("group_id",0) * -1);				
		}
	}

	/**
	 * The photo is written to the local db before MembersActivity starts, and the attachment
	 * string is built as in describeForBlind.
	 */
	private void sendToFriend() {
		if(currentPhoto==null)
			return;
		long uid = Long.parseLong(KApplication.session.getMid());
		KApplication.db.createOrUpdatePhoto(currentPhoto, uid);

		String attachment = "photo" + currentPhoto.owner_id + "_" + String.valueOf(currentPhoto.pid);
		if(!TextUtils.isEmpty(currentPhoto.access_key))
			attachment = attachment + "_" + currentPhoto.access_key;

		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class);
		intent.putExtra("com.elvaza.kate.only_members", false);
		intent.putExtra("com.elvaza.kate.new_message", true);
		intent.putExtra("com.elvaza.kate.photo_attachment", attachment);
		startActivity(intent);
	}

    private void shareTo() {
		if(currentPhoto==null)
			return;
    	Helper.sharePhoto(currentPhoto.owner_id, String.valueOf(currentPhoto.pid), this);
	}
    
    /**
     * The size list offered depends on the largest available source: values3 when src_xxxbig
     * exists, values1 when only src_xxbig does, values2 otherwise. The tapped index goes to either
     * savePhotoToSD or copyDirectPhotoLink.
     */
    private void selectPhotoSize(final boolean is_save){
    	int values_res_id;
    	if(currentPhoto.src_xxxbig !=null && !currentPhoto.src_xxxbig.equals(""))    		
    		values_res_id=R.array.photo_size_values3;
    	else if(currentPhoto.src_xxbig !=null && !currentPhoto.src_xxbig.equals(""))    		
    		values_res_id=R.array.photo_size_values1;
    	else
    		values_res_id=R.array.photo_size_values2;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.title_choose_photo_size);
    	builder.setItems(values_res_id, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if(is_save)
            		savePhotoToSD(which);
            	else
            		copyDirectPhotoLink(which);
            }
        });
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }

	private void savePhotoToSD() {
		// The preference is stored as a string, "0" by default; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		int sizeIndex = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("key_size_saved_photo","0"));
		if(sizeIndex != 4)
			savePhotoToSD(sizeIndex);
		else{
			//если стоит настройка "спрашивать каждый раз"
			if(currentPhoto.src_xbig!=null && !currentPhoto.src_xbig.equals("")) {
				selectPhotoSize(true);
				return;
			}
			if(currentPhoto.src_xxbig!=null && !currentPhoto.src_xxbig.equals("")) {
				selectPhotoSize(true);
				return;
			}
			savePhotoToSD(0);
		}

	}

	/**
	 * Uses the application context, so the save does not hold on to this activity.
	 */
	private void savePhotoToSD(int sizeIndex) {
        PhotoSaver.savePhoto(getApplicationContext(), currentPhoto, sizeIndex);
	}

    /**
     * Raw list of PhotoTag; it is valid only while its first element's pid equals
     * currentPhoto.pid, which showPhotoTags checks before drawing.
     */
    private ArrayList photoTags;
    /**
     * 0 means tags are off and 2 means they are drawn with names; only OnPhotoTags and
     * onFinishedScroll change it.
     */
    int photoTagsState=0;
    private void OnPhotoTags() {
        // Steps by 2 and wraps past 2, so it toggles 0 to 2 to 0: from 2, adding 2 gives 4, which
        // resets to 0 and hides the tags.
        photoTagsState+=2;
        if(photoTagsState>2)
            photoTagsState=0;
        if(photoTagsState==0)
            hidePhotoTags();
        else
            showPhotoTags(true);
    }      
    
    /**
     * Keeps a result list only if it is non-empty and its first tag is for currentPhoto, since the
     * user may have paged away during the request; a null result leaves photoTags as it was.
     */
    private Callback tag_callback=new Callback(this){
    	public void ready(Object result){		
    		if (result != null) {
				ArrayList pt_list = (ArrayList) result;
				if (pt_list.size() > 0 && currentPhoto.pid == ((PhotoTag) pt_list.get(0)).pid)
	    			photoTags = pt_list;
				else
					photoTags = null;
			}
    		showPhotoTagsUI();    		
    	}
    	public void error(Throwable ex){
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				Toast.makeText(PhotoViewerActrivity.this, R.string.toast_failed_to_get_phototag,
						Toast.LENGTH_LONG).show();
            }
        });
    	}
    };
    
    private void getPhotoTags(){
		new Thread() {
			public void run() {
				// A null owner_id is passed on as a null Long rather than parsed.
				Long owner_id = currentPhoto.owner_id != null ? Long.parseLong(currentPhoto.owner_id) : null;
				KApplication.session.getPhotoTagsById(currentPhoto.pid, owner_id, tag_callback, PhotoViewerActrivity.this);
			}
		}.start();	
    }
    
	/**
	 * Posts to the UI thread because session callbacks may arrive elsewhere; passing false keeps a
	 * fresh fetch from starting again.
	 */
	private void showPhotoTagsUI() {
		if(!isFinishing())
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	showPhotoTags(false);
                }
            });
	}
	
	@SuppressLint("ClickableViewAccessibility")
	final void showPhotoTags(boolean get_if_null) {
		hidePhotoTags();
		if(photoTagsState==0)
			return;
		if(photoTags==null || photoTags.size()==0 || currentPhoto.pid!=((PhotoTag)photoTags.get(0)).pid){
			if(get_if_null)
				getPhotoTags();
			return;			
		}

		if(content_layout==null)
			return;
		// The current screen view is cast to RelativeLayout, and the image inside it is cast to
		// ImageViewTouchBase.
		RelativeLayout layout = (RelativeLayout) content_layout.getCurrentScreenView();
		final ImageViewTouchBase ivt_view=(ImageViewTouchBase) layout.findViewById(R.id.img_photo_view);
		
		if(ivt_view==null)
			return;
		// Tags vanish on finger down and are redrawn 350 ms after finger up; returning false
		// leaves the touch to the image for panning and zooming.
		ivt_view.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hidePhotoTags();
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					postRunShowPhotoTags();
				}
				return false;
			}
		});

		// From the casts, getValues gives the view size as double[] in slot 0, a size used for
		// zoom as double[] in slot 1, and the matrix values as float[] in slot 2.
		Object[] tvalues = ivt_view.getValues();
		double[] imageViewSize = (double[]) tvalues[0];

		if(imageViewSize[0]==0||imageViewSize[1]==0) // не загрузилось фото
			return;

		double[] zoomsize= (double[]) tvalues[1];
		float[] m = (float[]) tvalues[2];

		// Tag coordinates are percentages of the image: scale 2 and size 500 give 10 px per
		// percent, so with a 30 px offset pt.x 25 lands at x 280, and pt.x2 40 makes a frame 150
		// px wide.
		double photo_width = m[Matrix.MSCALE_X] * zoomsize[0] / 100;
		double photo_height = m[Matrix.MSCALE_Y] * zoomsize[1] / 100;
		double offset_x = m[Matrix.MTRANS_X];
		double offset_y = m[Matrix.MTRANS_Y];

		for(Object obj:photoTags){
			PhotoTag pt=(PhotoTag)obj;
			double x=offset_x+pt.x*photo_width;
			double y=offset_y+pt.y*photo_height;
			int tag_width=(int) ((pt.x2-pt.x)*photo_width);
			int tag_heigth=(int) ((pt.y2-pt.y)*photo_height);
			// Tags whose top-left corner falls beyond the view, or more than 50 px above or left
			// of it, are skipped.
			if(x>imageViewSize[0] || x<-50 || y>imageViewSize[1] || y<-50)
				continue;

			int left=(int)x;
			int top=(int)y;
			RelativeLayout.LayoutParams tparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        tparams.leftMargin=left;
	        tparams.topMargin=top;
	        View tv=getLayoutInflater().inflate(R.layout.photo_tag_item, null);
	        
	        // Name labels are shown and made clickable only in state 2; the clicked label carries
	        // its PhotoTag as the view tag.
	        if(photoTagsState==2){
		        ((TextView)tv.findViewById(R.id.tv_ph_tag_name)).setVisibility(View.VISIBLE);
				((TextView)tv.findViewById(R.id.tv_ph_tag_name)).setText(pt.tagged_name);
				((TextView)tv.findViewById(R.id.tv_ph_tag_name)).setTag(pt);
				((TextView)tv.findViewById(R.id.tv_ph_tag_name)).setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {						
						PhotoTag ptag=(PhotoTag) v.getTag();
						if(ptag!=null)
							onClickByPhotoTag(ptag);
					}
				});		        
	        }
	        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(tag_width, tag_heigth);			
			((ImageView)tv.findViewById(R.id.iv_ph_tag_border)).setLayoutParams(lparams);
	        
	        fl_tags_placeholder.addView(tv, tparams);
		}
	}

    /**
     * Unlike hidePhotoTags, this also empties the cached list, so it is used when switching
     * photos.
     */
    private void clearPhotoTags(){
        fl_tags_placeholder.removeAllViews();
        if(photoTags!=null)
            photoTags.clear();
    }

    /**
     * Removes only the views and keeps photoTags, so a later showPhotoTags(false) can redraw
     * without a new request.
     */
    private void hidePhotoTags(){
		if(fl_tags_placeholder.getChildCount()>0)
			fl_tags_placeholder.removeAllViews();
	}

	/**
	 * Created while the activity is constructed, so delayed redraws run on that thread's looper.
	 */
	private Handler handlerTimer=new Handler();
	
	/**
	 * No delayed redraw is posted while tags are off; showPhotoTags reads the matrix again when it
	 * runs.
	 */
	private void postRunShowPhotoTags() {
		if(photoTagsState==0)
			return;
		handlerTimer.postDelayed(new Runnable() {			
			@Override
			public void run() {	
				showPhotoTags(false);
			}
		}, 350);			
	}	
	
	private void onClickByPhotoTag(PhotoTag ptag){
		long me=Long.parseLong(KApplication.session.getMid());
		// The tagged user, the tag's placer and the photo owner get the dialog with a delete
		// option; anyone else just opens the tagged profile.
		boolean is_my_tag=ptag.uid==me || ptag.placer_id==me || ptag.owner_id==me;
		if(is_my_tag)
			showPhotoTagDialog(ptag);
		else
			openProfile(String.valueOf(ptag.uid));
	}
	
	private void showPhotoTagDialog(final PhotoTag pt){
		
		ArrayList<MenuItemDetails> menus=new ArrayList<MenuItemDetails>();
		menus.add(new MenuItemDetails(R.string.label_open_profile,0));
		menus.add(new MenuItemDetails(R.string.delete_tag,1));
		
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(pt.tagged_name)
		.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int res_id) {
				try{
					// Switches on the list position, which equals the codes only while the two
					// items stay in this order.
					switch(res_id){
					case 0:
						openProfile(String.valueOf(pt.uid));
						break;
					case 1:
						deletePhotoTag(pt);
						break;
					}
					
				}catch(Throwable ex){
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private void deletePhotoTag(final PhotoTag pt){
		// On success the tag is removed from the cached list and tags_count is set to what
		// remains, then the frames and counters are redrawn on the UI thread.
		final Callback remove_callback=new Callback(this){
	        public void ready(Object obj) {
	        	if(photoTags!=null){
	        		photoTags.remove(pt);
	        		currentPhoto.tags_count = photoTags.size();
	        	}
	    		if(isFinishing())
	    			return;
				runOnUiThread(new Runnable() {
	    		    @Override
	    		    public void run() {
						showPhotoTags(false);
						displayToast(R.string.toast_deleted_photo_mark);
						displayCounts();
	                }
	            });    	
	        }
			@Override
            public void error(Throwable ex){
				super.error(ex);
            }
	    };
	    
	    new Thread() {
			public void run() {
				KApplication.session.removePhotoTag(pt.owner_id, pt.pid, pt.tag_id, remove_callback, PhotoViewerActrivity.this);				
			}
		}.start();
	}	
	
	private void openProfile(String uid){
		// A uid of "0" opens nothing.
		if("0".equals(uid))
			return;
		Intent intent = new Intent();
        intent.setClass(this, ProfileInfoActivity.class);
        intent.putExtra("com.elvaza.kate.user_id", uid);
        startActivity(intent);		
	}
	
	private void openGroup(long group_id){
		Intent intent = new Intent(this, GroupActivity.class);
        // Expects a negative owner id and negates it: -42 opens group 42.
        intent.putExtra("com.elvaza.kate.group_id", group_id * -1);
        startActivity(intent);
	}
	
	/**
	 * Picks the owner from user_id, treating 100 as unset, then from the photo's owner_id, then
	 * from the activity's owner_id; positive opens a profile, negative opens a group, 0 opens
	 * nothing.
	 */
	private void openPhotoOwner(){
		try {
			long uid;
			if(Helper.isNotEmpty(currentPhoto.user_id))
				uid=Long.parseLong(currentPhoto.user_id);
			else
				uid=0;
			if (uid == 100)
				uid = 0;
			if (uid==0){
				if(currentPhoto.owner_id!=null)
					uid=Long.parseLong(currentPhoto.owner_id);
				else
					uid=owner_id;					
			}
			if(uid>0)
				openProfile(String.valueOf(uid));
			else if(uid<0)
				openGroup(uid);
		} catch (Exception e) {			
			e.printStackTrace();
			Helper.reportError(e);
		}
	}	
    
    private void wholikes(){
		Intent intent = new Intent();
		intent.setClass(this, LikesActivity.class);
		intent.putExtra("com.elvaza.kate.item_id", currentPhoto.pid);		
		// Long.parseLong throws NumberFormatException on a null or non-numeric owner_id.
		intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(currentPhoto.owner_id));
		intent.putExtra("com.elvaza.kate.item_type","photo");
		startActivity(intent);
    }

    private void photoEdit() {
        Intent intent = new Intent();
        intent.setClass(this, PhotoEditActivity.class);
        intent.putExtra("com.elvaza.kate.pid", currentPhoto.pid);
        intent.putExtra("com.elvaza.kate.owner_id", currentPhoto.owner_id);
        // Request 12; onActivityResult reads the new caption from the result.
        startActivityForResult(intent, 12);
    }

    
    /**
     * Runs after the server accepts the like: records the like locally and stores like_count,
     * which like() has already bumped.
     */
    private Callback callback_like = new Callback(this) {	
        public void ready(Object obj) {
        	long user_id = Long.parseLong(KApplication.session.getMid());
        	KApplication.db.createOrUpdateWallLike(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, user_id, true, 1);

			if (currentPhoto.like_count != null) {
				KApplication.db.updatePhotoLikes(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id), currentPhoto.like_count);
			}
        }
    };
    
    private Callback callback_unlike = new Callback(this) {
        public void ready(Object obj) {
        	long user_id = Long.parseLong(KApplication.session.getMid());
        	KApplication.db.createOrUpdateWallLike(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, user_id, false, 1);

			if (currentPhoto.like_count != null) {
				KApplication.db.updatePhotoLikes(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id), currentPhoto.like_count);
			}
        }
    };

	/**
	 * Zoom changes flag the pager and redraw tags after the delay, because tag positions depend on
	 * the image matrix.
	 */
	private PhotoViewerAdapter.OnPhotoZoomingListener zooming_listener = new PhotoViewerAdapter.OnPhotoZoomingListener() {
		@Override
		public void onPhotoZoomed(boolean value) {
			content_layout.is_zooming=value;
			hidePhotoTags();
			postRunShowPhotoTags();
	   }

	   @Override
	   public void onSingleTap() {
			// Single tap toggles the info panels only when the "key_photo_click" preference is on,
			// which is its default.
			if(isPhotoClickEnabled()){
				setShowHideInfoPanels();
			}
       }
	};
       
	/**
	 * The local state is updated before the request, so the counter changes at once: like_count 5
	 * becomes 4, and an unknown count stays null.
	 */
	private void unlike() {
		currentPhoto.user_likes = false;
		Integer likesCount = currentPhoto.like_count;
		if (likesCount != null) {
			currentPhoto.like_count = likesCount - 1;
		}
		new Thread() {
			public void run() {
				KApplication.session.deleteLike(Long.parseLong(currentPhoto.owner_id), "photo", currentPhoto.pid, callback_unlike, PhotoViewerActrivity.this);				
			}
		}.start();
		
	}


	private void like() {
		// Without an owner the request cannot be built, so nothing changes.
		if(currentPhoto.owner_id==null)
			return;
		currentPhoto.user_likes = true;
		Integer likesCount = currentPhoto.like_count;
		if (likesCount != null) {
			currentPhoto.like_count = likesCount + 1;
		}
		new Thread() {
			public void run() {
				KApplication.session.addLike(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, "photo", currentPhoto.access_key, callback_like, PhotoViewerActrivity.this);				
			}
		}.start();
		
	}
	
	/**
	 * Always the same file name in the external cache, so each Set As or share overwrites the
	 * previous copy.
	 */
	public static File getTempFile() {
		return new File(KApplication.current.getExternalCacheDir(), "image.jpg");
	}
	
	/**
	 * Copies byte for byte; the output is closed before the input, and any failure is thrown on
	 * unchecked through rethrow.
	 */
	public static void copyFile(File src, File dst){
		try
		   {
			    InputStream in = new FileInputStream(src);
			    try {
				    OutputStream out = new FileOutputStream(dst);
				    try {
					    // Transfer bytes from in to out
					    Helper.CopyStream(in, out);
				    } finally {
					    Helper.closeStream(out);
				    }
			    } finally {
				    Helper.closeStream(in);
			    }
		 	}
	 		catch (Throwable ex)
			{
			    throw rethrow(ex);
			}
	}
    
    private void SetAs(){
    	try{
    		// Copies the cached src_big image to the temp file; if that fails, the original cache
    		// file is used instead.
    		File file = KApplication.getImageLoader().getCacheFile(currentPhoto.src_big);
    		Uri uri = Uri.fromFile(file);
    		try{
    	        File file_set_as = getTempFile();
    	        copyFile(file, file_set_as);    	        
    	        uri = Uri.fromFile(file_set_as);
    	        file = file_set_as;
    		}
    		catch (Throwable ex){
    			Helper.reportError(ex);
    	        ex.printStackTrace();
    		}

			// From API 24 a file Uri cannot be handed to other apps, so a FileProvider content Uri
			// is used with the read grant below.
			if (Build.VERSION.SDK_INT >= 24) {
				uri = FileProvider.getUriForFile(this, "su.ynd.kate81.provider", file);
			}
    		Intent intent=new Intent(Intent.ACTION_ATTACH_DATA);
    		intent.setDataAndType(uri, "image/jpg");
    		intent.putExtra("mimeType", "image/jpg");
    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		startActivity(Intent.createChooser(intent, "Set As"));
    	}catch(Throwable ex){
    		ex.printStackTrace();
    		Helper.reportError(ex);
    	}
    }
    
    private void sharePhoto(){
		// Shares the size chosen by the quality preference, so it picks the cache file the viewer
		// loaded for that setting.
		File file = KApplication.getImageLoader().getCacheFile(PhotoViewerAdapter.getPhotoUrl(currentPhoto, PhotoViewerAdapter.getQualityPreference()));
		Uri uri = Uri.fromFile(file);
		try{
	        File file_set_as = getTempFile();
	        copyFile(file, file_set_as);    	        
	        uri = Uri.fromFile(file_set_as);
	        file = file_set_as;
		}
		catch (Throwable ex){
			Helper.reportError(ex);
	        ex.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(this, "su.ynd.kate81.provider", file);
		}
		Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, null));
    }
    
    private void ShowNewCommentActivity() {
		Intent intent = new Intent();
		intent.setClass(this, NewCommentActivity.class);
		intent.putExtra("com.elvaza.kate.pid", String.valueOf(currentPhoto.pid));
		if(currentPhoto.owner_id!=null)
			intent.putExtra("com.elvaza.kate.owner_id", currentPhoto.owner_id);
		int comment_type;
		// Graffiti viewers open comments with type 1, all others with type 0.
		if (is_graffiti)
			comment_type=1;
		else
			comment_type=0;
		intent.putExtra("com.elvaza.kate.comment_type", comment_type);
		startActivity(intent);
	}
    
    private void ShowCommentsActivity() {
    	if(currentPhoto==null)
    		return;
    	long pdid;
    	// Falls back to the activity's owner_id, which is 0 when not given.
    	if(currentPhoto.owner_id!=null)
    		pdid=Long.parseLong(currentPhoto.owner_id);
    	else
    		pdid=owner_id!=0 ? owner_id : 0;   	
		int comment_type;
		if (is_graffiti)
			comment_type=1;
		else
			comment_type=0;
    	Helper.ShowComments(comment_type, currentPhoto.pid, pdid, this);
	}
    
    private void showPhotoDetailsActivity() {
    	if(currentPhoto==null)
    		return;
    	// Stores the photo locally before PhotoDetailsActivity opens; the owner is resolved the
    	// same way as in openPhotoOwner.
    	if(currentPhoto.pid!=0){
	        long uid = Long.parseLong( KApplication.session.getMid());
	    	KApplication.db.createOrUpdatePhoto(currentPhoto, uid);
    	}
    	
    	long uid;
		if(Helper.isNotEmpty(currentPhoto.user_id))
			uid=Long.parseLong(currentPhoto.user_id);
		else
			uid=0;
		if(uid==100)
			uid=0;
		if(uid==0)
			if(currentPhoto.owner_id!=null)
				uid=Long.parseLong(currentPhoto.owner_id);
			else 
				uid=owner_id;
    	
    	Intent intent = new Intent();
    	intent.setClass(this, PhotoDetailsActivity.class);
		intent.putExtra("com.elvaza.kate.photo_owner_id", uid);
		intent.putExtra("com.elvaza.kate.photo_id", currentPhoto.pid);
		intent.putExtra("com.elvaza.kate.album_id", currentPhoto.aid);
		intent.putExtra("com.elvaza.kate.owner_id", currentPhoto.owner_id);
    	startActivity(intent);
    }	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when onCreate failed before content_layout was set.
		if(content_layout==null)
			return;
		// onCreate reads "position" back in place of the intent's position and reopens the info
		// placeholder if it was visible.
		outState.putInt("position", content_layout.getCurrentScreen());
		outState.putBoolean("panels_visible", ll_placeholder_info.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Releases the adapter and detaches the pager and the PhotoList listener, so late loads do
		// not touch this activity; the UI runnable also checks photoList for null.
		if(photo_viewer_adapter!=null){
			photo_viewer_adapter.Destroy();
			photo_viewer_adapter = null;
		}
		if(content_layout!=null){
			content_layout.setAdapter(null);
			content_layout.setViewChangeListener(null);
			content_layout = null;
		}
		if(photoList!=null)
			photoList.listener = null;

		photoList = null;
		super.onDestroy();
	}
	
	/**
	 * Skips photos with no id, stories, and photos already merged into updated_counts; otherwise
	 * it asks for counts for up to three photos around the current one.
	 */
	private void refreshCounts(){
		if(currentPhoto.pid==0)
			return;

		if(is_story)
			return;

		if(updated_counts.containsKey(currentPhoto.pid))
			return;
		
		final ArrayList<Photo> photos_to_request=getPhotosToRequest();
		if(photos_to_request.size()==0)
			return;

		new Thread() {
			public void run() {
				String param=photosToParam(photos_to_request);
				if(KApplication.session==null)
					return;
				long owner_id2 = Helper.isNotEmpty(currentPhoto.owner_id) ? Long.parseLong(currentPhoto.owner_id):0;
				// async is passed as true when either the activity owner or the photo owner is
				// negative.
				boolean async=owner_id<0 || owner_id2<0;
				KApplication.session.getPhotoCountsByIdWithExecute(param, async, counters_callback, PhotoViewerActrivity.this);				
			}
		}.start();	
	}
	
	/**
	 * Merges each returned photo into the list by pid, then redraws the counters once on the UI
	 * thread; errors are only printed.
	 */
	private Callback counters_callback = new Callback(this) {
		@Override
		public void ready(Object result) {
			for(Photo ph:(ArrayList<Photo>)result){
				updatePhotoCounts(ph);
			}
			displayCountsInUiThread(null);
		}

		@Override
		public void error(Throwable ex){
			ex.printStackTrace();
		}
    };
    
    /**
     * Joins "owner_pid" pairs with commas, adding the access key when present: photos (5,7,"ab")
     * and (5,8,none) give "5_7_ab,5_8".
     */
    private String photosToParam(ArrayList<Photo> photos_to_request) {
		String param="";
    	for(Photo photo:photos_to_request){
    		if(!TextUtils.isEmpty(param))
    			param+=",";
			param += photo.owner_id + "_" + photo.pid;
    		if(!TextUtils.isEmpty(photo.access_key))
    			param+="_"+photo.access_key;
    	}
		return param;
	}

	/**
	 * Takes the window pos-1..pos+1 clipped to the list: at pos 0 of 10 only indexes 0 and 1 are
	 * checked. If currentPhoto is not in the list, indexOf gives -1 and only index 0 is checked.
	 */
	private ArrayList<Photo> getPhotosToRequest() {
		int pos=photos.indexOf(currentPhoto);
    	ArrayList<Photo> result=new ArrayList<Photo>(3);    	
    	for(int i=pos-1;i<pos+2;i++){
    		if(i<0||	i>=photos.size())
    			continue;
    		Photo ph= photos.get(i);
    		if(updated_counts.containsKey(ph.pid))
    			continue;
    		result.add(ph);
    	}    		
		return result;
	}
    private void displayCountsInUiThread(final Photo photo){
	    if(isFinishing())
    		return;
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        displayCounts();
            }
        });
    }
    
    /**
     * Keyed by pid; once a photo's counts are merged it is never requested again while this
     * activity lives.
     */
    private HashMap updated_counts=new HashMap();
    /**
     * Copies counts, like state, comment permission and user_id onto the first list photo with the
     * same pid; a pid not in the list is ignored and not marked.
     */
    private void updatePhotoCounts(Photo new_photo) {
    	for(Photo photo:photos){  		
    		if(photo.pid!=new_photo.pid)
    			continue;
			photo.user_likes = new_photo.user_likes;
			photo.like_count = new_photo.like_count;
			photo.comments_count = new_photo.comments_count;
			photo.can_comment = new_photo.can_comment;
			photo.tags_count = new_photo.tags_count;
			photo.user_id = new_photo.user_id;
	    	updated_counts.put(new_photo.pid, true);	    	
    		break;
    	}    
	}

    
    final void displayCounts() {
    	// Photos without an id and high-quality viewers never show counters.
    	if(currentPhoto==null || currentPhoto.pid==0
				|| high_quality){
    		ll_counters.setVisibility(View.GONE);
    		return;
    	}
    	ll_counters.setVisibility(getInfoPanelsFlag() && !is_story ? View.VISIBLE : View.GONE);
    	
	    if(currentPhoto.like_count!=null && currentPhoto.like_count > 0){    	    	
	        tv_likes_count.setText(String.valueOf(currentPhoto.like_count));
	        tv_likes_count.setVisibility(View.VISIBLE);
	    }
	    else{
	        tv_likes_count.setVisibility(View.GONE);	    
	    }
	    // The like marker takes the theme's like colour only when user_likes is true; null counts
	    // as not liked.
	    iv_liked_marker.setColorFilter(currentPhoto.user_likes!=null && 
	    		currentPhoto.user_likes ? ColorTheme.getColorTheme().getLikeColor() : Color.WHITE);
	    if(currentPhoto.comments_count!=null && currentPhoto.comments_count>0){
	        tv_comments_count.setText(String.valueOf(currentPhoto.comments_count));
	        tv_comments_count.setVisibility(View.VISIBLE);
	        btn_comments.setEnabled(true);
	        iv_comments_marker.setImageResource(R.drawable.footer_comments_icon);
	    }else{
	        tv_comments_count.setVisibility(View.GONE);	
	        btn_comments.setEnabled(true);
	        iv_comments_marker.setImageResource(R.drawable.footer_comments_icon);
	    }	    
        // With no tags the tag button is disabled, which matches tags_OnClickListerer also
        // requiring a count above zero.
        if(currentPhoto.tags_count!=null && currentPhoto.tags_count>0){
        	btn_tags.setEnabled(true);
			iv_tags_marker.setVisibility(View.VISIBLE);
	        tv_tags_count.setText(String.valueOf(currentPhoto.tags_count));
	        tv_tags_count.setVisibility(View.VISIBLE);
	       
	    }else{
	    	btn_tags.setEnabled(false);
			iv_tags_marker.setVisibility(View.GONE);
	        tv_tags_count.setVisibility(View.GONE);
	    }
	}
    
	/**
	 * Panels are shown when "key_info_panels" is "1"; stories never show the counter row.
	 */
	private void showHideInfoPanels() {
		boolean visible=getInfoPanelsFlag();
		ll_counters.setVisibility(visible && !is_story ? View.VISIBLE : View.GONE);
		ll_placeholder_info.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setShowHideInfoPanels() {
		changeInfoPanelsFlag();
		showHideInfoPanels();		
	}
	private boolean getInfoPanelsFlag() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored as the string "1" or "0", default "1", so a missing key shows the panels.
		String show=prefs.getString("key_info_panels", "1");
		return show.equals("1");
	}

	private void changeInfoPanelsFlag() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean visible=prefs.getString("key_info_panels", "1").equals("1");
		String value= visible ? "0" : "1";
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("key_info_panels", value);
		// apply writes in the background; showHideInfoPanels still sees the new value because the
		// in-memory prefs change immediately.
		editor.apply();
	}

    private boolean isPhotoClickEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean photo_click=prefs.getBoolean("key_photo_click", true);
		return photo_click;
	}

    private void saveToMyAlbum(){
		new Thread() {
			public void run() {
				// The copy needs the owner, pid and access_key; photo_copy_callback gets the new
				// photo id.
				KApplication.session.photoCopy(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, currentPhoto.access_key, photo_copy_callback, PhotoViewerActrivity.this);				
			}
		}.start();		
    }
    
    private Callback photo_copy_callback = new Callback(this) {
        public void ready(Object obj) {
        	Long photo_id=(Long) obj;        	
        	onSuccessPhotoCopy(photo_id);
        }        
    };

    private void onSuccessPhotoCopy(Long photo_id) {
		// A null id means no toast; no toast is shown once the activity is finishing.
		if(photo_id!=null){
			if(isFinishing())
				return;
		    displayToast( R.string.toast_photo_saved_to_my_album);    
		}
	}
    
    private void confirmDeletePhoto(final Photo photo) {
    	DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePhoto(photo);				
			}
		};
        AlertDialog dialog = new AlertDialog.Builder( this).setMessage(R.string.label_confirm_delete).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, null).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
    }
    
	private void deletePhoto(final Photo photo) {
		// The local db row is removed only for positive owners, and that happens before the server
		// call whatever the server answers.
		final long owner_id=Long.parseLong (photo.owner_id);

		if(owner_id>0)
			KApplication.db.deletePhoto(owner_id, photo.pid);

		new Thread() {
			public void run() {				
				KApplication.session.deletePhoto(owner_id, photo.pid, callback_delete, PhotoViewerActrivity.this);
			}
		}.start();
	}
	
	private Callback callback_delete =new Callback(this) {
		@Override 
		public void ready(Object obj) {
			displayToast(R.string.toast_deleted_photo);
		}
	};

	private void showCopyPhotoLinkDialog() {
		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
		menus.add(new MenuItemDetails(R.string.label_site_photo_link, 13));
		menus.add(new MenuItemDetails(R.string.label_direct_photo_link, 30));
		
		AlertDialog dialog = new AlertDialog.Builder(
				this).setTitle(R.string.label_copy_video_link)
				.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					switch (menus.get(which).code) {
					case 13:
						Helper.copyPhotoLink(currentPhoto, PhotoViewerActrivity.this, null);
						break;
					case 30:
						// The size dialog is offered only when src_xbig or src_xxbig exists;
						// otherwise the src_big link is copied.
						if( (currentPhoto.src_xbig!=null&&!currentPhoto.src_xbig.equals("")) || 
							(currentPhoto.src_xxbig!=null&&!currentPhoto.src_xxbig.equals("")))
							selectPhotoSize(false);
						else
							copyDirectPhotoLink(0);
						break;
				    }
				}catch(Throwable ex){
					ex.printStackTrace();
			    	Helper.reportError(ex);
				}
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Indexes 1, 2 and 3 pick src_xbig, src_xxbig and src_xxxbig when non-empty; anything else, or
	 * an empty source, falls back to src_big, so index 3 with no src_xxxbig copies src_big.
	 */
	private void copyDirectPhotoLink(int size_index) {
		String direct_url;
		if(size_index==1 && currentPhoto.src_xbig !=null && currentPhoto.src_xbig.length()>0)
			direct_url=currentPhoto.src_xbig;
		else if (size_index==2 && currentPhoto.src_xxbig !=null && currentPhoto.src_xxbig.length()>0)
			direct_url=currentPhoto.src_xxbig;
		else if (size_index==3 && currentPhoto.src_xxxbig !=null && currentPhoto.src_xxxbig.length()>0)
			direct_url=currentPhoto.src_xxxbig;
		else
			direct_url=currentPhoto.src_big;
		Helper.copyText(direct_url,this);
	}

    private void showEditDialog(){
    	boolean skip_edit = currentPhoto.aid==-15; // saved photos
		// At most two items: album -15 offers only "move", album -7 offers only "change
		// description"; item 0 is therefore "move" only when skip_edit is true.
		boolean skip_move = currentPhoto.aid==-7;
		CharSequence[] res = new CharSequence[skip_edit || skip_move ? 1 : 2];
		if(skip_edit)
			res[0]=getText(R.string.label_move_to_album);
		else {
			res[0] = getText(R.string.label_change_description);
			if(!skip_move)
				res[1] = getText(R.string.label_move_to_album);
		}
        AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.label_menu_photo_edit).setItems(res,
                        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int res_id) {
                    try{
                        switch (res_id) {
                            case 0:
                                if(skip_edit)
    								showAlbums();
    							else
    								photoEdit();
                                break;
                            case 1:
                                showAlbums();
                                break;
                        }

                    }catch(Throwable ex){
                        ex.printStackTrace();
                        Helper.reportError(ex);
                    }
                }
        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    private void showAlbums(){
		Intent intent = new Intent();
		intent.setClass(this, AlbumsActivity2.class);
		intent.putExtra("com.elvaza.kate.owner_id", owner_id);
		intent.putExtra("com.elvaza.kate.select_for_move", true);
		// Request 13; the chosen album id comes back as "com.elvaza.kate.aid".
		startActivityForResult(intent, 13);
    }
    
	private void moveToAlbum(final long target_album_id){
	    Callback move_callback = new Callback(this) {
	        public void ready(Object obj) {
	            // Only a result of 1 updates the local db: the old album link goes, the photo gets
	            // the new aid, and a new album link is created.
	            Integer access=(Integer) obj;
                if(access!=null && access==1){
                    KApplication.db.deleteAlbumPhoto(currentPhoto.aid, owner_id, currentPhoto.pid,
                	     Long.parseLong(currentPhoto.owner_id));
                    currentPhoto.aid=target_album_id;
                    KApplication.db.updatePhotoAlbumId(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id),
                            target_album_id);
                    KApplication.db.createAlbumPhoto(currentPhoto.pid, target_album_id, owner_id,
                            Long.parseLong(currentPhoto.owner_id));
                    displayToast(R.string.toast_success_photo_moved);
                    }
	        }
	    };	    
	    new Thread() {
	        public void run() {
	            KApplication.session.movePhoto(owner_id, currentPhoto.pid, target_album_id,
	                move_callback, PhotoViewerActrivity.this);				
	        }
	    }.start();
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The fullscreen flag is skipped on the three models that isMeizu matches.
			if(!isMeizu())
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			no_translucent_status=true;
			setContentView(R.layout.photo_viewer);
	
			setTitle(R.string.label_photo);
			content_layout = (ContentLayout) findViewById(R.id.image_layout);
			tv_description = (TextView) findViewById(R.id.tv_description);
			tv_description.setOnClickListener(details_OnClickListerer);
			ll_placeholder_info=(LinearLayout) findViewById(R.id.ll_placeholder_info);
			ll_zoom_buttons=(LinearLayout) findViewById(R.id.ll_zoom_buttons);
			fl_tags_placeholder=(RelativeLayout) findViewById(R.id.fl_tags_placeholder);
			((ImageView) findViewById(R.id.iv_zoom_left)).setOnClickListener(zoom_leftListener);
			((ImageView) findViewById(R.id.iv_zoom_center)).setOnClickListener(zoom_centerListener);
			((ImageView) findViewById(R.id.iv_zoom_right)).setOnClickListener(zoom_rightListener);
			btn_likes=(ImageButton) findViewById(R.id.btn_likes);
			btn_comments=(ImageButton) findViewById(R.id.btn_comments);	
			btn_tags=(ImageButton) findViewById(R.id.btn_tags);
			btn_likes.setOnClickListener(likes_OnClickListerer);
			btn_likes.setOnLongClickListener(likes_OnLongClickListerer);
			btn_comments.setOnClickListener(comments_OnClickListerer);
			btn_comments.setOnLongClickListener(comments_OnLongClickListerer);
			btn_tags.setOnClickListener(tags_OnClickListerer);
			findViewById(R.id.btn_share).setOnClickListener(share_OnClickListerer);
			tv_likes_count=(TextView) findViewById(R.id.tv_likes_count);
			tv_comments_count=(TextView) findViewById(R.id.tv_comments_count);	
			tv_tags_count=(TextView) findViewById(R.id.tv_tags_count);
			iv_liked_marker=(ImageView) findViewById(R.id.iv_liked_marker);
			iv_comments_marker=(ImageView) findViewById(R.id.iv_comments_marker);
			iv_tags_marker=(ImageView) findViewById(R.id.iv_tags_marker);
            ll_counters=(LinearLayout) findViewById(R.id.ll_counters);
			findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentPhoto == null)
						return;
					Helper.openMap(currentPhoto.lat, currentPhoto.lon, PhotoViewerActrivity.this);
				}
			});

			int position = getIntent().getIntExtra("com.elvaza.kate.position", 0);
			high_quality=getIntent().getBooleanExtra("high_quality", false);
			// A saved state overrides the intent's position so rotation keeps the same photo.
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("position");
				if (savedInstanceState.getBoolean("panels_visible"))
					showPlaceholderInfo(View.VISIBLE);
			}

			owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
			if(getIntent().hasExtra("com.elvaza.kate.photos")) {
				photos = (ArrayList<Photo>) getIntent().getSerializableExtra("com.elvaza.kate.photos");
			}
			else{
				long album_id = getIntent().getLongExtra("album_id", 0);
				// The listener runs on the PhotoList's thread, so it hops to the UI thread and
				// pushes the current list into the adapter.
				photoList = new PhotoList(owner_id, album_id, () -> runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(photoList==null)
							return;
						photo_viewer_adapter.setPhotos(photoList.photos);
					}
				}));
				photoList.fetchPhotos();
				photos = photoList.photos;
				photoList.state = 0; //в этом activity достигаем только до загрузки первых фото, дальше только по запросу.
			}
			info_position_offset=getIntent().getIntExtra("com.elvaza.kate.info_position_offset", 0);
			info_total_count=getIntent().getIntExtra("com.elvaza.kate.info_total_count", 0);
			is_graffiti=getIntent().getBooleanExtra("com.elvaza.kate.is_graffiti", false);
			// Without photos the method returns before the adapter is set, leaving currentPhoto
			// null.
			if (photos == null) {
				return;
			}

			photo_viewer_adapter = new PhotoViewerAdapter(photos, this);
			if (high_quality)
				photo_viewer_adapter.setHighQuality();
			photo_viewer_adapter.setOnZoomingListener(zooming_listener);
			content_layout.setAdapter(photo_viewer_adapter);
			content_layout.setCurrentScreen(position);
			// A position outside the list throws here and is caught below, leaving the viewer
			// without its adapter listener.
			currentPhoto = photos.get(position);
			is_story = currentPhoto.src!=null && currentPhoto.src.contains("story");
			if(!is_story) {
				setupMenuButton();
			}
			content_layout.setViewChangeListener(this);
			showPlaceholderInfo(View.VISIBLE);
			showZoomButtons();
			showHideInfoPanels();
			displayPhotoInfo();

			// Only the first photo's caption decides the white background for graffiti.
			if (photos.size() > 0 && isGraffiti(photos.get(0).phototext)) {
				findViewById(R.id.root).setBackgroundColor(Color.WHITE);
				Helper.fixNavBarColor(this, true);
			} else {
				Helper.fixNavBarColor(this, false);
			}
		}catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
			if (ex instanceof OutOfMemoryError) {
				KApplication.getImageLoader().clearMemoryCache();
			}
		}
	}


	public static void ShowMessagesActivity(ArrayList messages, BaseActivity activity) {
		Intent intent = new Intent(activity, ForwardedMessagesActivity.class);
		intent.putExtra("messages", messages);
		activity.startActivity(intent);
	}

	/**
	 * A document's preview image in a dialog; dark is false for graffiti, which is drawn on white.
	 */
	static Dialog getDialog(BaseActivity activity, boolean dark, String url) {
		Dialog d = new Dialog(activity);
		ImageView iv = new ImageView(activity);
		// The dark flag only picks the background colour behind the image.
		iv.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
		KApplication.getImageLoader().DisplayImage(url, iv, false, 0, 0, false);
		d.setContentView(iv);
		return d;
	}

	static boolean isGraffiti(String phototext) {
		// True for captions starting with any of four fixed prefixes; null is false.
		return phototext != null && (phototext.startsWith("GRAF_") || phototext.startsWith("graffiti") || phototext.startsWith("stickers_") || phototext.startsWith("tg"));
	}

	private ImageView.OnClickListener likes_OnClickListerer = new ImageView.OnClickListener() {
		public void onClick(View view) {
			if(currentPhoto==null)
				return;
			// Chooses unlike or like from the local flag, then redraws the counters right away
			// with the count those methods changed.
			if (currentPhoto.user_likes!=null && currentPhoto.user_likes)
				unlike();
			else
				like();

			displayCounts();
		}
	};
	
	private ImageView.OnLongClickListener likes_OnLongClickListerer = new ImageView.OnLongClickListener() {
		public boolean onLongClick(View view) {
			// Long press opens the likers list only when like_count is known and above zero;
			// returning false otherwise leaves the long press unhandled.
			if(currentPhoto==null || currentPhoto.like_count==null || currentPhoto.like_count<=0)
				return false;
			wholikes();
			return true;
		}
	};
	private ImageView.OnClickListener details_OnClickListerer = new ImageView.OnClickListener() {
		public void onClick(View view) {
			showPhotoDetailsActivity();
		}
	};
	private ImageView.OnClickListener comments_OnClickListerer = new ImageView.OnClickListener() {
		public void onClick(View view) {
			ShowCommentsActivity();
		}
	};
	
	private ImageView.OnLongClickListener comments_OnLongClickListerer = new ImageView.OnLongClickListener() {
		public boolean onLongClick(View view) {
			// Long press opens a new comment only when can_comment is known and true.
			if(currentPhoto==null || currentPhoto.can_comment==null || !currentPhoto.can_comment)
				return false;
			ShowNewCommentActivity();
			return true;
		}
	};

	private ImageView.OnClickListener tags_OnClickListerer = new ImageView.OnClickListener() {
		public void onClick(View view) {
			if(currentPhoto != null && currentPhoto.tags_count != null && currentPhoto.tags_count > 0)
				OnPhotoTags();
		}
	};
	
	private ImageView.OnClickListener share_OnClickListerer = new ImageView.OnClickListener() {
		public void onClick(View view) {
			showShareDialog();
		}
	};
	
	/**
	 * The unchecked cast to T lets a checked exception pass out without a throws clause, and the
	 * RuntimeException return type lets callers write "throw rethrow(ex)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T{
		throw (T) exception;
	}

	static boolean isBlind() {
		// True when the system reports touch exploration enabled; it gates the description menu
		// item.
		return ((AccessibilityManager) KApplication.current.getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
	}
}
