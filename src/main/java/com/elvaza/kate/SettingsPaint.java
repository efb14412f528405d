/*
 * Edits the brush settings held in PaintActivity's static fields. It copies them into local fields
 * and lets seek bars, a checkbox and a color-picker activity change the copies. After every change
 * it redraws a preview dot into an offscreen bitmap. The values are written back to PaintActivity
 * only when the user saves; cancelling leaves them untouched. onCreate must find the views before
 * init() and attach listeners only afterwards.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import su.ynd.kate81.R;

public class SettingsPaint extends BaseActivity {

	private ImageView iv_color_view;
	private Button btn_brush_color;
	private Button btn_brush_save;
	private Button btn_brush_cancel;

	private SeekBar sb_brush_size;
	private SeekBar sb_brush_opacity;
	private SeekBar sb_brush_blur;

	private CheckBox cb_emboss;

	private Bitmap  mBitmap;
	private Canvas  mCanvas;
	private Paint   mPaint;

	private MaskFilter mEmboss;
	private MaskFilter mBlur;

	/**
	 * Loads the current PaintActivity values into the controls and builds the 100dip preview
	 * bitmap, its canvas and a round-capped stroke paint. The emboss filter is built once with
	 * light direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5.
	 */
	private void init() {
		brushColor = PaintActivity.brushColor;
		brushSize = PaintActivity.brushSize;
		brushOpacity = PaintActivity.brushOpacity;
		brushBlur = PaintActivity.brushBlur;
		enableEmboss = PaintActivity.enableEmboss;

		// Listeners are not attached yet, so these setters do not call drawSample before mCanvas
		// exists a few lines below.
		sb_brush_size.setProgress(brushSize);
		sb_brush_opacity.setProgress(brushOpacity);
		sb_brush_blur.setProgress(brushBlur);
		cb_emboss.setChecked(enableEmboss);

		mBitmap = Bitmap
				.createBitmap(Helper.getDIP(100), Helper.getDIP(100), Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mPaint.setAntiAlias(true);

		mPaint.setColor(brushColor);
		mPaint.setAlpha(brushOpacity);
		mPaint.setStrokeWidth(brushSize);

		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
		    0.4f, 6, 3.5f);
	}

	/**
	 * These defaults are overwritten by init() before any drawing happens.
	 */
	private int brushColor = 0xf7336699;
	private int brushSize = 15;
	private int brushOpacity = 0xFF;
	private int brushBlur = 0;
	private boolean enableEmboss = false;

	private OnClickListener color_clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showColorPicker();
		}
	};

	private void showColorPicker() {
		Intent intent = new Intent();	
		intent.setClass(this, ColorPickerActivity.class);
		// The picker opens on the paint's current color.
		intent.putExtra("com.elvaza.kate.default_color", mPaint.getColor());

		// Request code 2003 is the one onActivityResult checks for.
		startActivityForResult(intent, 2003);
	}

	private OnSeekBarChangeListener sizeChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Repeats the final progress, which onProgressChanged has normally already applied.
			brushSize = seekBar.getProgress();
			drawSample();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			brushSize = progress;
			drawSample();
		}
	};

	private OnSeekBarChangeListener opacityChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			brushOpacity = seekBar.getProgress();
			drawSample();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The progress is used directly as paint alpha, whose range is 0–255. The default 0xFF
			// is fully opaque.
			brushOpacity = progress;
			drawSample();
		}
	};

	private OnSeekBarChangeListener blurChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			brushBlur = seekBar.getProgress();
			drawSample();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The progress becomes the blur radius. A value of 0 means no blur filter.
			brushBlur = progress;
			drawSample();
		}
	};

	private OnCheckedChangeListener emboss_listener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			enableEmboss = isChecked;
			drawSample();
		}
	};

	private OnClickListener saveOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// This is the only place the shared PaintActivity settings change. Cancel finishes
			// without touching them.
			PaintActivity.brushColor   = brushColor;   
			PaintActivity.brushSize    = brushSize;    
			PaintActivity.brushOpacity = brushOpacity; 
			PaintActivity.brushBlur    = brushBlur;    
			PaintActivity.enableEmboss = enableEmboss; 
			
			// RESULT_OK tells the caller the settings were saved.
			SettingsPaint.this.setResult(Activity.RESULT_OK);
			SettingsPaint.this.finish();
		}
	};

	private OnClickListener cancelOnCliclListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// No setResult call, so the caller receives Android's default RESULT_CANCELED.
			SettingsPaint.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_paint);
		this.setHeaderTitle(R.string.label_settigs_brush);
		setButtonsBg();
		iv_color_view = (ImageView) findViewById(R.id.iv_paint_view);

		sb_brush_size = (SeekBar) findViewById(R.id.sb_brush_size);
		btn_brush_color = (Button) findViewById(R.id.btn_brush_color);
		sb_brush_opacity = (SeekBar) findViewById(R.id.sb_brush_opacity);
		sb_brush_blur = (SeekBar) findViewById(R.id.sb_brush_blur);
		cb_emboss = (CheckBox) findViewById(R.id.cb_emboss);
		btn_brush_save = (Button) findViewById(R.id.btn_done);
		btn_brush_cancel = (Button) findViewById(R.id.btn_cancel);

		// init() must run before drawSample, which uses mCanvas and mPaint. Listeners are attached
		// after both so initial setProgress calls do not redraw early.
		init();
		drawSample();

		btn_brush_color.setOnClickListener(color_clickListener);
		sb_brush_size.setOnSeekBarChangeListener(sizeChangeListener);
		sb_brush_opacity.setOnSeekBarChangeListener(opacityChangeListener);
		sb_brush_blur.setOnSeekBarChangeListener(blurChangeListener);
		cb_emboss.setOnCheckedChangeListener(emboss_listener);
		btn_brush_save.setOnClickListener(saveOnClickListener);
		btn_brush_cancel.setOnClickListener(cancelOnCliclListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2003)
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra falls back to 0, which is fully transparent black.
				brushColor = data.getIntExtra("com.elvaza.kate.color_selected", 0);
				drawSample();
			}
	}

	private void drawSample() {
		// Filling with opaque white first erases the previous dot so only the current settings
		// show.
		mCanvas.drawColor(0xFFFFFFFF);
		mPaint.setXfermode(null);
		mPaint.setColor(brushColor);
		// setColor also sets alpha, so alpha must be applied after it. For example, the default
		// color 0xf7336699 is drawn at alpha 0xFF, not 0xf7.
		mPaint.setAlpha(brushOpacity);
		mPaint.setStrokeWidth(brushSize);

		// Emboss wins over blur. With emboss checked and blur 5, only the emboss filter is
		// applied; blur is used only when emboss is off and the radius is above 0.
		if (!enableEmboss && brushBlur > 0) {
			// A new filter is created on each redraw because BlurMaskFilter fixes its radius at
			// construction.
			mBlur = new BlurMaskFilter(brushBlur , BlurMaskFilter.Blur.NORMAL);
			mPaint.setMaskFilter(mBlur);
		}
		else if (enableEmboss) {
			mPaint.setMaskFilter(mEmboss);
		}
		else {
			mPaint.setMaskFilter(null);
		}
		// 50dip is the center of the 100dip bitmap. With round caps, the point draws as a disc
		// whose diameter is the stroke width.
		float x = Helper.getDIP(50);
		float y = Helper.getDIP(50);
		mCanvas.drawPoint(x, y, mPaint);
		// Setting the same bitmap again makes the ImageView show the newly drawn pixels.
		iv_color_view.setImageBitmap(mBitmap);
	}

}
