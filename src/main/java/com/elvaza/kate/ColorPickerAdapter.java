/*
 * Supplies the cells of the color grid. The constructor turns one of three hard-coded hex tables
 * into color ints, and getView draws each position as an ImageView filled with that color and
 * tagged with it. is_theme selects the twenty-entry table, otherwise is_led selects the six-entry
 * table, otherwise the sixty-entry default table is used. All cells share one LayoutParams built
 * once after the table is chosen. getItem returns null and getItemId returns 0, so a cell's color
 * is read from its view tag.
 */
package com.elvaza.kate;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter {

	private Context context;
	private AbsListView.LayoutParams params;
	/**
	 * Holds the boxed Integer colors in grid order; the chosen table replaces it as a whole.
	 */
	private List colorList = new ArrayList();

	public ColorPickerAdapter(Context c, boolean is_led, boolean is_theme) {
		context = c;
		if(is_theme){
			displayDataMaterial();
		} else if(is_led){
			displayData();
		} else {
			// The array length must equal the number of entries filled by index++; an unfilled
			// slot would make "#" + null fail in parseColor.
			String[] colors = new String[60];
			int index = 0;
			colors[index++] = "822111";
			colors[index++] = "AC2B16";
			colors[index++] = "CC3A21";
			colors[index++] = "E66550";
			colors[index++] = "EFA093";
			colors[index++] = "F6C5BE";
			colors[index++] = "933211";
			colors[index++] = "BD3C16";
			colors[index++] = "DD4B21";
			colors[index++] = "F87855";
			colors[index++] = "FFB5A5";
			colors[index++] = "F8C7C2";
			colors[index++] = "A46A21";
			colors[index++] = "CF8933";
			colors[index++] = "EAA041";
			colors[index++] = "FFBC6B";
			colors[index++] = "FFD6A2";
			colors[index++] = "FFE6C7";
			colors[index++] = "AA8831";
			colors[index++] = "D5AE49";
			colors[index++] = "F2C960";
			colors[index++] = "FCDA83";
			colors[index++] = "FCE8B3";
			colors[index++] = "FEF1D1";
			colors[index++] = "076239";
			colors[index++] = "0B804B";
			colors[index++] = "149E60";
			colors[index++] = "44B984";
			colors[index++] = "89D3B2";
			colors[index++] = "B9E4D0";
			colors[index++] = "1A764D";
			colors[index++] = "2A9C68";
			colors[index++] = "3DC789";
			colors[index++] = "68DFA9";
			colors[index++] = "A0EAC9";
			colors[index++] = "C6F3DE";
			colors[index++] = "1C4587";
			colors[index++] = "285BAC";
			colors[index++] = "3C78D8";
			colors[index++] = "6D9EEB";
			colors[index++] = "A4C2F4";
			colors[index++] = "C9DAF8";
			colors[index++] = "41236D";
			colors[index++] = "653E9B";
			colors[index++] = "8E63CE";
			colors[index++] = "B694E8";
			colors[index++] = "D0BCF1";
			colors[index++] = "E4D7F5";
			colors[index++] = "83334C";
			colors[index++] = "B65775";
			colors[index++] = "E07798";
			colors[index++] = "F7A7C0";
			colors[index++] = "FBC8D9";
			colors[index++] = "FCDEE8";
			colors[index++] = "000000";
			colors[index++] = "434343";
			colors[index++] = "666666";
			colors[index++] = "999999";
			colors[index++] = "CCCCCC";
			colors[index++] = "FFFFFF";
			colorList = new ArrayList();
			// Each six-digit code gets a "#" prefix and parses to an opaque color int, for example
			// "000000" becomes 0xFF000000.
			for (int i = 0; i < colors.length; i++) {
				colorList.add(Color.parseColor("#" + colors[i]));		
			}
		}
		// Built after whichever branch ran, so every table shares the same cell size.
		LayoutParams();
	}
	/**
	 * Fills colorList from the six-entry table used when is_led is set.
	 */
	private void displayData() {
		
		String[] colors = new String[6];
		colors[0] = "FF0000";
		colors[1] = "FFFF00";
		colors[2] = "00FF00";
		colors[3] = "00FFFF";
		colors[4] = "0000FF";
		colors[5] = "FF00FF";
		
		colorList = new ArrayList();
		for (int i = 0; i < colors.length; i++) {
			colorList.add(Color.parseColor("#" + colors[i]));		
		}
	}
	
	/**
	 * Fills colorList from the twenty-entry table used when is_theme is set.
	 */
	private void displayDataMaterial() {
		
		String[] colors = new String[20];
		colors[0] = "F44336";
		colors[1] = "E91E63";
		colors[2] = "9C27B0";
		colors[3] = "673AB7";
		colors[4] = "3F51B5";
		colors[5] = "2196F3";
		colors[6] = "03A9F4";
		colors[7] = "00BCD4";
		colors[8] = "009688";
		colors[9] = "4CAF50";
		colors[10] = "8BC34A";
		colors[11] = "CDDC39";
		colors[12] = "FFEB3B";
		colors[13] = "FFC107";
		colors[14] = "FF9800";
		colors[15] = "FF5722";
		colors[16] = "795548";
		colors[17] = "9E9E9E";
		colors[18] = "607D8B";
		colors[19] = "000000";
		
		colorList = new ArrayList();
		for (int i = 0; i < colors.length; i++) {
			colorList.add(Color.parseColor("#" + colors[i]));		
		}
	}

	private void LayoutParams() {
        // The cell height comes from Helper.getDIP(75); the width fills the parent column.
        int height_px = Helper.getDIP(75);
		int match = ViewGroup.LayoutParams.FILL_PARENT;
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(match, height_px);
		this.params = params;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only newly created views get the shared params; recycled views keep the ones set when
		// they were made.
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(params);
		} else {
			imageView = (ImageView) convertView;
		}
		// The same Integer is both painted and stored as the tag that ColorPickerActivity reads on
		// click.
		imageView.setBackgroundColor((Integer) colorList.get(position));
		imageView.setId(position);
		imageView.setTag(colorList.get(position));
		return imageView;
	}

	public int getCount() {
		// The count is the size of the table chosen in the constructor: 60, 6 or 20.
		return colorList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}
}
