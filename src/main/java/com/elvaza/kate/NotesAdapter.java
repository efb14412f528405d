/*
 * Binds rows of a notes cursor into note_item list rows, each showing the title, a date built from
 * a stored timestamp, and a comment-count block that is hidden when there are no comments. Each
 * row's _id goes into the view's tag, so code holding the view can read the note id from it.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvaza.utils.TimeFix;

import java.util.Date;

import su.ynd.kate81.R;

public class NotesAdapter extends CursorAdapter {

    public NotesAdapter(Activity context, Cursor c) {
        // Passing false leaves automatic requery off, so updated data has to arrive as a new
        // cursor.
        super(context, c, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("title")));
        view.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
        // The date column is read as a number, passed through TimeFix.fix, and multiplied by 1000
        // because Date takes milliseconds. For example, 1000000000 seconds becomes 1000000000000
        // ms.
        Long l=cursor.getLong(cursor.getColumnIndex("date"));
        l=TimeFix.fix(l);
        Date dt=new Date(l*1000);
        String date = Helper.sdf.format(dt);
        ((TextView) view.findViewById(R.id.date)).setText(date);

        TextView tv_comments_count = ((TextView) view.findViewById(R.id.tv_comments_count));
        View comments_view=view.findViewById(R.id.comments_view);
        Long comments_count=cursor.getLong(cursor.getColumnIndex("comments"));
        // A count of zero hides the whole block with GONE, so it takes no space. The number text
        // is set only when the block is shown.
        if(comments_count>0) {
            comments_view.setVisibility(View.VISIBLE);
            tv_comments_count.setText(String.valueOf(comments_count));
        }else{
            comments_view.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.note_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A failure while building a row is reported and then rethrown as a RuntimeException, so
        // it still stops the app after being logged.
        try{
            return super.getView(position, convertView, parent);
        }catch (Throwable ex){
            Helper.reportError(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
