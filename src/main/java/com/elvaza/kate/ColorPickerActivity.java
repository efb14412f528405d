/*
 * Shows a grid of preset colors picked by the is_led and is_theme extras and returns the tapped
 * one as the result. Two menu entries offer other ways to choose: a full ColorPickerDialog seeded
 * with the default color, and a text dialog for a "#RRGGBB" code. Every path ends in
 * colorSelected, which builds the result intent and closes the activity.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.color_picker.ColorPickerDialog;

import su.ynd.kate81.R;

/**
 * Returns the chosen color as "com.elvaza.kate.color_selected". The caller's key_preference is
 * echoed back so it knows which setting to update.
 */
public class ColorPickerActivity extends BaseActivity {

	/**
	 * Read from the intent, and 0 when absent; it seeds both the picker dialog and the prefilled
	 * hex text.
	 */
	private int defaultColor;
	private String key_preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		setHeaderTitle(R.string.title_pick_color);
		setupMenuButton();
		defaultColor = getIntent().getIntExtra("com.elvaza.kate.default_color", 0);
		key_preference = getIntent().getStringExtra("com.elvaza.kate.key_preference");
		boolean is_led = getIntent().getBooleanExtra("com.elvaza.kate.is_led", false);
		boolean is_theme = getIntent().getBooleanExtra("com.elvaza.kate.is_theme", false);
		GridView gv = ((GridView) findViewById(R.id.gvColors));
		gv.setVisibility(View.VISIBLE);
		// The adapter checks is_theme before is_led, so when both are set the theme table wins.
		gv.setAdapter(new ColorPickerAdapter(this, is_led, is_theme));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	// ColorPickerAdapter sets each cell's tag to its color as an Integer; a view
	        	// without one is ignored.
	        	Integer color =(Integer) v.getTag();
	        	if(color != null){
	        		colorSelected(color);
	        	}
	        }
	    });
	}


	private void colorSelected(int color){
		Intent intent = new Intent();
		intent.putExtra("com.elvaza.kate.color_selected", color);
		// The preference key is added to the result only when the caller supplied one.
		if(key_preference!=null){
			intent.putExtra("com.elvaza.kate.key_preference", key_preference);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
    }
    
    @Override
    protected boolean fillMenuItems(Menu menu){
        // Ids 1 and 2 are the cases handled in onOptionsItemSelected; the second entry gets order
        // 1 so it sorts after the first.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.label_more_colors);
        menu.add(Menu.NONE, 2, 1, R.string.label_set_code_color);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
 
        switch (item.getItemId()) {
        case 1:
            // onOk returns the picked color through colorSelected; cancelling leaves this screen
            // open.
            new ColorPickerDialog(this, defaultColor, new ColorPickerDialog.OnColorPickerListener() {
							
			   @Override
			    public void onOk(ColorPickerDialog dialog, int color) {
				colorSelected(color);
			}
							
				@Override
				public void onCancel(ColorPickerDialog dialog) {}
			}).show();
            return true;
        case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Reuses the add_friend layout only for its et_message field.
			View view = inflater.inflate(R.layout.add_friend, null);
			final EditText et_message = (EditText) view.findViewById(R.id.et_message);
			et_message.setHint("#XXXXXX");
			// Masks off the alpha byte and prints six uppercase hex digits, so a default whose RGB
			// part is 0x1A2B3C shows as "#1A2B3C".
			et_message.setText(String.format("#%06X", (0xFFFFFF & defaultColor)));
			et_message.setSelection(et_message.length());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.label_set_code_color)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String message = et_message.getText().toString();
						tryParseCodeColor(message);
					}
				})
				.setNegativeButton(R.string.label_cancel, null);
			AlertDialog dialog = builder.create();
			dialog.show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void tryParseCodeColor(String codeColor){
    	// Only strings of exactly seven characters reach parsing, so an eight-digit "#AARRGGBB"
    	// code is rejected here. Anything else of that length goes to Color.parseColor, whose
    	// failure is caught below and shown as the same toast.
    	if(codeColor==null || codeColor.length()!=7){
    		displayToast(R.string.toast_incorrect_code_color);
    		return;
    	}
    	try {
    		int color = Color.parseColor(codeColor);
    		colorSelected(color);
    	} catch (Exception e) {			
			e.printStackTrace();
			displayToast(R.string.toast_incorrect_code_color);
		}
    }
}
