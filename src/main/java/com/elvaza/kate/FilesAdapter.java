/*
 * Renders a File array as list rows: the name and formatted size with a file icon for files, or a
 * folder icon with no size line for directories. Icon colours follow a theme flag read once in the
 * constructor; callers swap in data with displayNewData.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.theme.ThemeColorsHelper;

import java.io.File;

import su.ynd.kate81.R;

public class FilesAdapter extends BaseAdapter {
    /**
     * Cleared by destroy; the inflation in getView needs it set.
     */
    private Activity mContext;
	/**
	 * Starts empty, so getCount is 0 until displayNewData is called.
	 */
	private File[] files=new File[0];
	private boolean isLightTheme;
    
    public FilesAdapter(Activity context) {
        mContext = context;
        isLightTheme = ThemeColorsHelper.isLightTheme();
    }

    public int getCount() {
        return files.length;
    }

    public Object getItem(int position) {
        // Returns the position rather than the File; callers index their own array, as FileManager
        // does.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View v, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates a new row only when none is.
        if (v == null) {
        	LayoutInflater inflater = LayoutInflater.from(mContext);
            v=inflater.inflate(R.layout.file_item, parent, false);
        }
        TextView login = v.findViewById(R.id.login);
        TextView name = v.findViewById(R.id.name);
        ImageView icon = v.findViewById(R.id.icon);

        File file=files[position];
        login.setText(file.getName());

		if (!file.isDirectory()){
			// The size comes from File.length in bytes, formatted by Helper.
			name.setText(Helper.getDocumentDisplaySize(file.length()));
			name.setVisibility(View.VISIBLE);
			icon.setImageResource(isLightTheme?R.drawable.icon_file_grey:R.drawable.icon_file_white);
		}
		else{
			name.setVisibility(View.GONE);
			icon.setImageResource(isLightTheme?R.drawable.icon_folder_grey:R.drawable.icon_folder_white);
		}
        
        return v;
    }
    
    public void destroy() {
        mContext=null;
    }

    /**
     * Keeps the caller's array reference rather than copying it, then asks the list to rebind its
     * rows.
     */
    public void displayNewData(File[] files) {
		this.files=files;
		notifyDataSetChanged();
    }
}
