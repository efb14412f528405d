/*
 * Handles taps on news search results, using the NewsItemTag that SearchedNewsAdapter fills in.
 * Posts and copies open WallMessageActivity directly. Other types, such as replies, get a dialog
 * offering to open the wall post, copy the text and, for replies, open the item in a browser.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.WallMessage;

import java.util.ArrayList;

import su.ynd.kate81.R;

public abstract class SearchedNewsClickHelper {
    public static void newsItemClick(final NewsItemTag tag, final SearchActivity activity){
        if (tag==null) return;
        if (activity==null) return;//not expected
        
        if (tag.type.equals("post") || tag.type.equals("copy")){
        	showWallPostFromNews(tag, activity, true);
        } else {
	        createContextMenuSearchedNewsItem(tag, activity);
        }
    }
    
    /**
     * With cache_post the message goes to the author's user_id and carries the text already known.
     * Without it, the message goes to the wall owner.
     */
    static void showWallPostFromNews(NewsItemTag tag, final Activity activity, boolean cache_post){
		Intent intent=new Intent().setClass(activity, WallMessageActivity.class);
		WallMessage message=new WallMessage();
		// parseLong throws on a non-numeric id. The adapter fills these fields from long values.
		message.id=Long.parseLong(tag.post_id);
		if (cache_post){
			message.to_id=Long.parseLong(tag.user_id);
			message.text=tag.text;
		} else {
			message.to_id=Long.parseLong(tag.wall_owner_id);
		}
		intent.putExtra("post", message);
		intent.putExtra("cache_post", false);
		activity.startActivity(intent);
    }

    private static void createContextMenuSearchedNewsItem(final NewsItemTag tag, final SearchActivity activity){
    	final ArrayList<MenuItemDetails> list=new ArrayList<MenuItemDetails>();
    	// The menu codes 5, 3 and 4 match the cases in the switch below. Opening the post needs a
    	// non-empty post_id.
    	if (!Helper.empty(tag.post_id))
    		list.add(new MenuItemDetails(R.string.open_wall_post, 5));//open wall post
        list.add(new MenuItemDetails(R.string.copy_text, 3));//copy text
        if (tag.type.equals("reply"))
        	list.add(new MenuItemDetails(R.string.label_open_profile_web, 4));//open in browser
		
		if(list.size()==0) return;
	
		
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);

	    Dialog dialog = builder.setItems(MenuItemDetails.toArray(list), new DialogInterface.OnClickListener() {

			@Override
            public void onClick(DialogInterface dialog, int item) {
				try{
					// The dialog items are built from list in the same order, so the tapped index
					// picks its MenuItemDetails.
					int code=list.get(item).code;
					switch (code){
						case 3:
							Helper.copyText(tag.text, activity);
							break;
						case 4: {
							// The link combines wall_owner_id with _id, which is comment_id for
							// replies.
							String url = "https://social-mirror.example/wall"+tag.wall_owner_id+"_"+String.valueOf(tag._id);
							Helper.openUrlInBrowser(url, activity);}
							break;
						case 5:
							showWallPostFromNews(tag, activity, false);
							break;
					}
				}
	    		catch (Throwable ex) {
	    			ex.printStackTrace();
	    			Helper.reportError(ex);
    			}
            }
		}).create();

	    // Tapping outside dismisses the menu without any action.
	    dialog.setCanceledOnTouchOutside(true);
		dialog.show();
    }
}
