/*
 * Collects a latitude and longitude in two text fields, filled by typing or by a one-off location
 * request, and on done returns them to the caller as a result. In only_show mode the fields are
 * filled from the intent and locked, and the location button is hidden. Done then just closes the
 * screen.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elvaza.utils.MyLocation;

import su.ynd.kate81.R;

/**
 * Picks a place without a map: the current location or typed coordinates come back as the
 * "latitude" and "longitude" string extras. With only_show it just shows the given coordinates.
 */
public class GoogleMapsActivity extends BaseActivity {
	public static final int CHOOSE_LOCATION = 3001;
	private EditText et_latitude;
	private EditText et_longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_location);
		setHeaderTitle(R.string.label_attach_geo);
		et_latitude = (EditText) findViewById(R.id.et_latitude);
		et_longitude = (EditText) findViewById(R.id.et_longitude);
		View btn_my_location = findViewById(R.id.btn_my_location);
		if (getIntent().getBooleanExtra("com.elvaza.kate.only_show", false)) {
			et_latitude.setText(getIntent().getStringExtra("com.elvaza.kate.latitude"));
			et_longitude.setText(getIntent().getStringExtra("com.elvaza.kate.longitude"));
			et_latitude.setEnabled(false);
			et_longitude.setEnabled(false);
			btn_my_location.setVisibility(View.GONE);
			// No result is set here, so the caller receives RESULT_CANCELED.
			findViewById(R.id.btn_done).setOnClickListener(v -> finish());
			return;
		}
		btn_my_location.setOnClickListener(v -> new MyLocation(this).getLocation(new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				// The location can arrive after the screen has started closing; the fields are
				// left alone then.
				if (isFinishing())
					return;
				// A null location means none was found, and only an error toast is shown.
				if (location == null) {
					displayToast(R.string.error);
					return;
				}
				// Written as decimal strings, so done parses them the same way as typed input.
				et_latitude.setText(String.valueOf(location.getLatitude()));
				et_longitude.setText(String.valueOf(location.getLongitude()));
			}
		}));
		findViewById(R.id.btn_done).setOnClickListener(v -> done());
	}

	private void done() {
		// The trimmed text is what gets returned, not the parsed doubles, so the caller gets the
		// digits as they appear.
		String latitude = et_latitude.getText().toString().trim();
		String longitude = et_longitude.getText().toString().trim();
		try {
			double lat = Double.parseDouble(latitude);
			double lon = Double.parseDouble(longitude);
			// Values out of range take the same path as unparsable text: for example, 91 or -181
			// shows the error toast and nothing is returned.
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			displayToast(R.string.error);
			return;
		}
		Intent data = new Intent();
		// The result keys are plain names, unlike the prefixed extras this screen reads.
		data.putExtra("latitude", latitude);
		data.putExtra("longitude", longitude);
		setResult(RESULT_OK, data);
		finish();
	}
}
