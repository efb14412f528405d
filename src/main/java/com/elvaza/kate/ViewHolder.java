/*
 * Public fields only, with no behaviour: the code that inflates a post row fills them, and later
 * binds read them. Nothing here checks that a field was set, so an unset one stays null.
 */
package com.elvaza.kate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a post row, looked up once when the row is inflated.
 */
public class ViewHolder {
    public TextView tv_posts_news_user_name;
    public TextView tv_posts_news_ago;
    public TextView tv_posts_news_text;
    public ImageView img_posts_news_user_photo;
    public TextView tv_posts_news_like_count;
    public TextView tv_posts_news_comments_count;
    public TextView tv_reposts_count;
    public TextView tv_post_type;
    public View comments_view;
    public View likes_view;
    public ImageView likes_heart;
    public View reposts_view;
    public ImageView repost_icon;
    public View views_container;
    public TextView views_text;
    public ViewGroup photo_container;
    public ViewGroup links_container;
    public View original_name_layout;
    public TextView original_name;
    public TextView copy_text;
}
