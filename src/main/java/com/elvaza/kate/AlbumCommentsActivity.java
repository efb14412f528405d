/*
 * Lists photo comments for one album, or for all of an owner's albums when album_id is -1000, and
 * lets the user like, copy, delete or report them. Loading is a chain on background threads:
 * getAlbumComments fills mItems, then the commenters' users and groups are requested and the
 * commented photos are fetched with getPhotosById into mPhotos, which is handed to the adapter.
 * Scrolling near the end calls loadMore, which asks for the next page at offset mItems.size() and
 * runs the same chain through its own callbacks. The state field gates scroll-driven paging, and
 * every UI update is posted through displayDataInUI.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.HashMap;

import su.ynd.kate81.R;

public class AlbumCommentsActivity extends BaseActivity {

	private ListView lv_comment_list;
	private AlbumCommentsAdapter albumCommentsAdapter;
	private long album_id;
	private long owner_id;
	/**
	 * Read when the activity object is built, so KApplication.session must already exist and its
	 * mid must parse as a long.
	 */
	private long account_id=Long.parseLong(KApplication.session.getMid());
	/**
	 * Rows asked for per request; a reply shorter than this marks the last page.
	 */
	private int PAGE_SIZE = 100;
	/**
	 * Stays -1 until onCreate sets 0, and onScroll starts a page load only at 0.
	 */
	private int state=-1;//0 - can load more, 1 - loading, 2 - error, 3 - end
	private ScrollPauser pauser=new ScrollPauser();
	private ArrayList mItems=new ArrayList();
	private HashMap mPhotos=new HashMap();
	/**
	 * Set by the refresh button so the next displayData jumps to the first row, then cleared
	 * there.
	 */
	private boolean scrollToTop = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_comments_list);
		setupRefreshButton();

		lv_comment_list=findViewById(R.id.lv_comment_list);
		lv_comment_list.setOnItemClickListener(onItemClickListener);
		lv_comment_list.setOnScrollListener(scrollListener);
		album_id=getIntent().getLongExtra("com.elvaza.kate.album_id", 0);
		owner_id=getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
		// A zero or missing owner extra means the logged-in account's own albums.
		if (owner_id==0){
			owner_id=account_id;
		}
		
		// album_id -1000 selects the all-albums title and makes refreshInThread and loadMore send
		// a null album id.
		setHeaderTitle(album_id == -1000 ? R.string.albums_comments : R.string.album_comments);
		
		refreshInThread();
		state=0;		
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
		scrollToTop = true;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Rows carry a CommentTag; a row without one opens no menu, since displayContextMenu
			// returns on null.
			final CommentTag commentTag=(CommentTag)view.getTag();
			displayContextMenu(commentTag);
		}
	};
	
	
	private void displayContextMenu(final CommentTag commentTag) {
		if (commentTag==null){
			return;
		}
		try {
			// Delete is offered on the user's own albums, or on a group's (negative owner_id)
			// where the local db lists the user as admin or editor; owner_id*-1 turns -42 into
			// group id 42.
			boolean canDelete = (account_id == owner_id) || (owner_id < 0 && KApplication.db.isAdminOrEditorInGroup((long)account_id, owner_id*-1));
			ArrayList urls = Helper.extractUrl(commentTag.message, true);
			// Each entry pairs a label with a code and the click handler switches on the code of
			// the tapped index, so entries can be added or hidden without shifting the cases.
			final ArrayList menus=new ArrayList();
			if (!commentTag.like){
				menus.add(new MenuItemDetails(R.string.i_like, 5));
			}
			else{
				menus.add(new MenuItemDetails(R.string.i_dont_like, 6));
			}
			menus.add(new MenuItemDetails(R.string.who_likes, 7));
			if (urls.size()>0){
				menus.add(new MenuItemDetails(R.string.links, 2));
			}			
			menus.add(new MenuItemDetails(R.string.copy_text, 3));
			if (canDelete){
				menus.add(new MenuItemDetails(R.string.delete, 1));
			}
			menus.add(new MenuItemDetails(R.string.label_complain_report, 13));

			AlertDialog dialog = new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							int code=((MenuItemDetails)menus.get(item)).code;
							switch (code){
								case 5:
									setLike(commentTag.comment_id, commentTag.comment, true);
									break;
								case 6:
									setLike(commentTag.comment_id, commentTag.comment, false);
									break;
								case 7:
									showLikes(commentTag.comment_id);
									break;
								case 2:
									Helper.displayLinksMenu(urls, AlbumCommentsActivity.this);
									break;
								case 1:
									confirmRemoveComment(commentTag.comment);
									break;				
								case 3:
									Helper.copyText(commentTag.message, AlbumCommentsActivity.this);
									break;	
								case 13:
									ReportHelper reportHelper=new ReportHelper(AlbumCommentsActivity.this);
									reportHelper.showReportPhotoCommentDialog(commentTag.comment_id, owner_id);
									break;
							}
						}
						}).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
		} catch (Throwable e) {				
			Helper.reportError(e);
			e.printStackTrace();
		}		
	}

	private void confirmRemoveComment(final Comment comment) {
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				removeComment(comment);
			}
		};
	    AlertDialog dialog=new AlertDialog.Builder(this)
	      .setMessage(R.string.label_confirm_delete)
	      .setPositiveButton(R.string.yes, listener)
	      .setNegativeButton(R.string.no, null).create();
	    dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	}
	
	/**
	 * Deletes on a background thread; a true result drops the comment from mItems and redraws, a
	 * false one only hides the progress bar.
	 */
	protected void removeComment(final Comment comment) {
		showProgressBar(true);
		final Callback callback_delete=new Callback(this){
			@Override
			public void ready(Object result) {
				showProgressBar(false);
				Boolean ok=(Boolean)result;
				if (ok){
					deleteCommentFromList(comment);
				}				
			}
			
			@Override
			public void error(Throwable e) {
				super.error(e);
				showProgressBar(false);
			}
		};
		
		new Thread() {
			public void run() {
				KApplication.session.deletePhotoComment(owner_id, comment.pid, comment.cid, callback_delete, AlbumCommentsActivity.this);
			}
		}.start();
	}
	
	private void deleteCommentFromList(Comment comment) {
		if (mItems!=null){
			mItems.remove(comment);
		}
		displayDataInUI();
	}
	
	/**
	 * On success the like flag and count are changed locally by one up or down, instead of
	 * reloading the comment.
	 */
	private void setLike(final Long comment_id, final Comment comment, final boolean like){

		final Callback callback_like=new Callback(AlbumCommentsActivity.this){
			@Override
			public void ready(Object o) {
				comment.user_like=like;
				if (like){
					comment.like_count++;
				}
				else{
					comment.like_count--;
				}
				displayDataInUI();
			}			
		};
    	new Thread(){
			public void run() {
				if (like){
					KApplication.session.addLike(owner_id, comment_id, "photo_comment", null, callback_like, AlbumCommentsActivity.this);
				}
				else{
					KApplication.session.deleteLike(owner_id, "photo_comment", comment_id, callback_like, AlbumCommentsActivity.this);					
				}				
			}}.start();
	}	
	private void showLikes(long item_id){
		Intent intent =new Intent();
		intent.setClass(AlbumCommentsActivity.this, LikesActivity.class);
		intent.putExtra("com.elvaza.kate.item_id", item_id);
		intent.putExtra("com.elvaza.kate.owner_id", owner_id);
		intent.putExtra("com.elvaza.kate.item_type", "photo_comment");
		startActivity(intent);			
	}


	/**
	 * Always asks for offset 0, and its callback replaces mItems rather than appending, so a
	 * refresh drops pages loaded by scrolling.
	 */
	private void refreshInThread() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				showProgressBar(true);
				Long aid=null;
				if (album_id != -1000){
					aid = album_id;
				}
				KApplication.session.getAlbumComments(aid, owner_id, 0, PAGE_SIZE, callback, AlbumCommentsActivity.this);
		    }
		}.start();
	}
	
	private Callback callback=new Callback(this){
		@Override
		public void ready(Object response) {
			ArrayList items=(ArrayList)response;
			if (items!=null && items.size()>0) {
				refreshInThreadStep2(items);
				// A full page, e.g. 100 of 100, leaves paging open with state 0; a short one, e.g.
				// 37, sets 3 so scrolling stops asking.
				state=items.size()>=PAGE_SIZE?0:3;
			}
			else{
				showProgressBar(false);
				state=3;
			}			
		}		
		@Override
		public void error(Throwable e) {
			super.error(e);
			// State 2 blocks scroll-driven paging until a refresh gets a reply and sets 0 or 3
			// again.
			state=2;
			showProgressBar(false);
		}
	};
	
	/**
	 * Collects distinct photo ids, positive user ids and negated group ids (from_id -42 becomes
	 * 42); photos are joined as owner_pid pairs, e.g. owner 5 with pids 7 and 9 gives "5_7,5_9".
	 */
	private void refreshInThreadStep2(final ArrayList items) {
		mItems=items;
		
		ArrayList fromtem_ids=new ArrayList();
		ArrayList attachment_pids=new ArrayList();
		ArrayList gfromtem_ids=new ArrayList();

		String photos_to_load_string="";

		for (Object o:mItems) {
			Comment comment=(Comment)o;
			if (!attachment_pids.contains(comment.pid)){
				attachment_pids.add(comment.pid);
				if (photos_to_load_string.length()>0)
					photos_to_load_string+=",";
				photos_to_load_string+=owner_id+"_"+comment.pid;
			}
			if (comment.from_id > 0) {
				if (!fromtem_ids.contains(comment.from_id))
					fromtem_ids.add(comment.from_id);
			}
			else if (!gfromtem_ids.contains(comment.from_id*-1)) {
				gfromtem_ids.add(comment.from_id*-1);
			}			
		}
		KApplication.getMissingUsers(fromtem_ids);
		KApplication.getMissingGroups(gfromtem_ids);
		// Unlike loadMoreStep2 this always requests photos; mItems is non-empty here, so the id
		// string has at least one entry.
		KApplication.session.getPhotosById(photos_to_load_string, null, null, callback2, AlbumCommentsActivity.this);		
	}
	
	private Callback callback2=new Callback(this){
		public void ready(Object response) {
			showProgressBar(false);
			ArrayList photos=(ArrayList)response;
			addPhotos(photos);
			displayDataInUI();
		}
	};
	
	
	private void addPhotos(ArrayList photos) {
		if (photos==null || photos.size()==0){
			return;
		}
		for (Object o:photos) {
			Photo p=(Photo)o;
			// The first Photo stored for a pid is kept, and mPhotos only grows, across refreshes
			// as well.
			if (!mPhotos.containsKey(p.pid)){
				mPhotos.put(p.pid, p);
			}			
		}
	}

	private void displayDataInUI() {
		if (isFinishing()){
			return;
		}
		// Callbacks may run off the UI thread, so the redraw is posted; nothing is posted once the
		// activity is finishing.
		runOnUiThread(AlbumCommentsActivity.this::displayData);
	}
	
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			
			if (totalItemCount==0){
				return;
			}
			
			// True when the last visible row is within two of the end, e.g. rows 90 to 97 visible
			// out of 100 gives 98 >= 98.
			boolean loadmore = (firstVisibleItem + visibleItemCount >= totalItemCount-2);
			if(loadmore && state==0) {
				// Setting 1 before loadMore keeps later scroll events from starting a second
				// request for the same offset.
				state=1;//loading
				loadMore();
				showProgressBar(true);
			}
		}
	};
	
	private void displayData() {
		try{
			// The adapter is built once around the mPhotos map object, and later addPhotos calls
			// add to that same map.
			if (albumCommentsAdapter==null){
				albumCommentsAdapter=new AlbumCommentsAdapter(this, mPhotos);
				lv_comment_list.setAdapter(albumCommentsAdapter);
			}
			albumCommentsAdapter.displayData(mItems);
			
			if (scrollToTop) {
				lv_comment_list.setSelection(0);
				scrollToTop = false;
			}
			
		} catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}


	private void loadMore(){
		new Thread() {
			public void run() {
				if (KApplication.session==null){
					return;
				}					
				Long aid=null;
				if (album_id != -1000){
					aid = album_id;
				}
				// The offset is the number of comments loaded so far, e.g. 200 after two full
				// pages.
				int offset=mItems.size();
				KApplication.session.getAlbumComments(aid, owner_id, offset, PAGE_SIZE, load_more_callback, AlbumCommentsActivity.this);				
			}
		}.start();
	}
	private Callback load_more_callback=new Callback(this){
		@Override
		public void ready(Object response) {
			ArrayList items=(ArrayList)response;
			if (items!=null && items.size()>0) {
				loadMoreStep2(items);
				state=items.size()>=PAGE_SIZE?0:3;
			}
			else{
				showProgressBar(false);
				state=3;
			}			
		}		
		@Override
		public void error(Throwable e) {
			super.error(e);
			state=2;
			showProgressBar(false);
		}
	};

	private void loadMoreStep2(ArrayList items) {
		mItems.addAll(items);
		
		ArrayList fromtem_ids=new ArrayList();
		ArrayList attachment_pids=new ArrayList();
		ArrayList gfromtem_ids=new ArrayList();
		String photos_to_load_string="";
		for (Object o:items) {
			Comment comment=(Comment)o;
			// Pids already in mPhotos are skipped too, so only photos not yet known are requested.
			if (!attachment_pids.contains(comment.pid) && !mPhotos.containsKey(comment.pid)){
				attachment_pids.add(comment.pid);
				if (photos_to_load_string.length()>0)
					photos_to_load_string+=",";
				photos_to_load_string+=owner_id+"_"+comment.pid;
			}				
			if (comment.from_id > 0) {
				if (!fromtem_ids.contains(comment.from_id))
					fromtem_ids.add(comment.from_id);
			}
			else if (!gfromtem_ids.contains(comment.from_id*-1)) {
				gfromtem_ids.add(comment.from_id*-1);
			}			
		}
		KApplication.getMissingUsers(fromtem_ids);
		KApplication.getMissingGroups(gfromtem_ids);

		// With no new photo ids the request is skipped and the list is redrawn at once.
		if (photos_to_load_string.length()>0){
			KApplication.session.getPhotosById(photos_to_load_string, null, null, load_more_callback2, AlbumCommentsActivity.this);		
		}
		else{
			showProgressBar(false);
			displayDataInUI();
		}					
	}

	private Callback load_more_callback2=new Callback(this){
		public void ready(Object response) {
			showProgressBar(false);
			ArrayList photos=(ArrayList)response;
			addPhotos(photos);
			displayDataInUI();
		}
	};
	
	@Override
	public void onDestroy() {
		if (lv_comment_list!=null){
			lv_comment_list.setAdapter(null);
		}
		if (albumCommentsAdapter!=null){
			albumCommentsAdapter.Destroy();
		}
		super.onDestroy();
	}	

}
