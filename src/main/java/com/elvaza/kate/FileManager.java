/*
 * Lets the user browse the filesystem, starting at "/", and hands a chosen file or folder back to
 * the caller as a "path" extra with RESULT_OK. The directory being shown is held in root. Tapping
 * a readable entry or pressing back changes root and calls displayFiles, which relists it, sorts
 * it and pushes the array into the FilesAdapter. In folder mode, set by the "select_folder" extra,
 * only directories are listed and a Done button returns root; a new-folder button is shown only
 * where root is writable. On KitKat or later, pressing Done on a known removable-card path that
 * fails a test write opens a warning instead, offering the app's own folder on that card.
 */
package com.elvaza.kate;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.ynd.kate81.R;

public class FileManager extends BaseActivity {
	/**
	 * The directory being listed. In file mode it is overwritten with the tapped file just before
	 * that file's path is returned.
	 */
	File root = new File("/");
    /**
     * Kept parallel to the adapter's rows, because onItemClick indexes it by list position. It
     * must be replaced together with the adapter data, as displayFiles does.
     */
    File[] files = {};
    FilesAdapter adapter;
    ListView list;

	private TextView tv_path;
    private View fl_button_add;
	private boolean select_folder = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);

		// A missing extra means file-picking mode.
		select_folder=getIntent().getBooleanExtra("select_folder", false);
		setHeaderTitle(select_folder ? R.string.title_select_folder : R.string.title_select_doc);
		list = findViewById(R.id.list);
		tv_path = findViewById(R.id.tv_path);

		adapter = new FilesAdapter(this);
        list.setAdapter(adapter);
		list.setOnItemClickListener(listener);

		displayFiles();

		if (select_folder){
			setupAddButton();
			fl_button_add = findViewById(R.id.fl_button_add);

			if (fl_button_add != null){
				fl_button_add.setContentDescription(getText(R.string.label_new_folder));
				// Starts hidden because displayFiles ran above while this field was still null. At
				// "/" canWriteToFolder would return false anyway, since "/" has no parent.
				fl_button_add.setVisibility(View.GONE);
			}

			View footer2 = findViewById(R.id.footer2_include);
			footer2.setVisibility(View.VISIBLE);
			Button btn_save = findViewById(R.id.btn_save);
			btn_save.setText(R.string.done);
			btn_save.setOnClickListener(selectClickListener);
		}

        // Asked only after the first listing has been shown, using request code 0.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter and clears its activity reference so neither outlives the activity.
        list.setAdapter(null);
		list = null;
        adapter.destroy();
        adapter=null;
    }


	/**
	 * The path label and add button are updated before listing. If listFiles returns null (an
	 * unreadable directory or an I/O error), the label shows the new root while the list and files
	 * keep the previous entries.
	 */
	private void displayFiles(){
		updatePathLabel();
		updateAddButton();

		File[] new_files;
		if (select_folder)
			new_files = root.listFiles(new DirectoryFilter());
		else
			new_files = root.listFiles();

		if (new_files == null) return;

		Arrays.sort(new_files, comparator);
		files = new_files;
		adapter.displayNewData(files);
		// Scrolls back to the top of the new listing.
		list.setSelection(0);
	}

	private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			File file = files[position];
			// Unreadable entries are ignored and root is left unchanged.
			if (!file.canRead())
				return;
			// Set before the type check: a directory becomes the new listing, while a file becomes
			// the path that is returned.
			root = file;
			if (file.isDirectory()){
				displayFiles();
			}
			else{
				Intent intent = new Intent();
				intent.putExtra("path", root.getAbsolutePath());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};

	/**
	 * Puts directories before files, then orders by case-sensitive String.compareTo, so "Zeta"
	 * sorts before "alpha" because uppercase code points are lower.
	 */
	Comparator comparator = new Comparator<File>() {

			@Override
			public int compare(File file1, File file2) {
				if (file1.isDirectory() && !file2.isDirectory())
					return -1;
				if (!file1.isDirectory() && file2.isDirectory())
					return 1;
				return file1.getName().compareTo(file2.getName());
			}
		};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back moves up one level. At "/" the parent is null, so the key falls through to the
			// default handling.
			File parent = root.getParentFile();
			if (parent != null) {
				root = parent;
				displayFiles();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class DirectoryFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			if (file.isDirectory())
				return true;
			return false;
		}
	}

	private void updatePathLabel(){
		String path = root.getAbsolutePath();
		if (tv_path != null)
			tv_path.setText(path);
	}

	private void updateAddButton(){
		// Only acts in folder mode; in file mode the button is never looked up.
		if (fl_button_add != null && select_folder)
			fl_button_add.setVisibility(canWriteToFolder()?View.VISIBLE : View.GONE);
	}

	private View.OnClickListener selectClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A true result means the card alert has taken over, so Done does nothing more here.
			if(extSdCardCheck()) return;

			if (canWriteToFolder()){
				Intent intent = new Intent();
				intent.putExtra("path", root.getAbsolutePath());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else{
				displayToast(R.string.incorrect_path);
			}
		}
	};

	/**
	 * False at "/" (which has no parent) or when File.canWrite reports root as not writable.
	 */
	private boolean canWriteToFolder(){
		File parent = root.getParentFile();
		if (parent == null || !root.canWrite())
			return false;

		return true;
	}

	/**
	 * Returns true only when all of these hold: the SDK is KitKat or later, the path lies under a
	 * known removable-card root, and a test write there fails. Any exception is reported and
	 * yields false, which lets Done go on to canWriteToFolder.
	 */
	private boolean extSdCardCheck(){
	try {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			return false;
		}

		String path = root.getAbsolutePath();
		// This local root shadows the field and holds the card's root, not the current folder.
		String root = extractExtSdRoot(path);

		if (root == null)
			return false;

		// The write test runs on the current folder, not on the card root.
		if (testWrite(path))
			return false;

		showExtSdAlert(root);

		return true;
	} catch (Throwable ex){
		ex.printStackTrace();
		Helper.reportError(ex);
	}
	return false;
	}

	/**
	 * Matching ignores case because the list is lowercase, but the prefix is cut from the original
	 * path. For example, "/storage/ExtSdCard/DCIM" gives "/storage/ExtSdCard". The longest matching
	 * entry wins.
	 */
	private String extractExtSdRoot(String path){
		String[] roots = new String[]{
			"/storage/sdcard1",
			"/storage/extsdcard",
			"/storage/sdcard0/external_sdcard",
			"/mnt/extsdcard",
			"/mnt/sdcard/external_sd",
			"/mnt/external_sd",
			"/mnt/media_rw/sdcard1",
			"/removable/microsd",
			"/mnt/emmc",
			"/storage/external_sd",
			"/storage/ext_sd",
			"/storage/removable/sdcard1",
			"/data/sdext",
			"/data/sdext2",
			"/data/sdext3",
			"/sdcard1",
			"/sdcard2",
			"/storage/microsd",
			"/storage/exfat_uuid",
			"/data/sdext4"
		};

		String best = null;
		for (String root: roots) {
			if (path.toLowerCase().startsWith(root) && (best == null || root.length() > best.length()))
				best = root;
		}
		if (best != null)
			return path.substring(0, best.length());

		// Fallback for Marshmallow and later: a volume named like "/storage/1A2B-3C4D" is cut from
		// "/storage/1A2B-3C4D/Music".
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			String root = parseHexPath(path);
			if (root != null)
				return root;
		}

		return null;
	}

	private void showExtSdAlert(final String root){
		AlertDialog.Builder builder = new AlertDialog.Builder(FileManager.this);
		builder.setMessage(R.string.external_sd_warning);
		builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The returned array is not used here.
				getExternalFilesDirsWithReflect(FileManager.this, null);

				Intent intent = new Intent();
				String default_dir_name = getIntent().getStringExtra("default_dir_name");
				// Example: root "/storage/sdcard1" with a default_dir_name of "Audio" gives
				// "/storage/sdcard1/Android/data/<package>/files/Audio". A missing extra is
				// appended as the text "null".
				intent.putExtra("path", root + "/Android/data/" + getPackageName() + "/files/" + default_dir_name);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		builder.setNegativeButton(R.string.label_cancel, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Returns true only if a one-byte temporary file can be created, written and closed in the folder. A
	 * failed delete afterwards still counts as success.
	 */
	private boolean testWrite(String root){
		try{
			// Throws if the folder is missing or not writable; the catch below turns that into
			// false.
			File test = File.createTempFile("test", ".tmp", new File(root));
			FileOutputStream fos = new FileOutputStream(test);
			try {
				fos.write(1);
			} finally {
				fos.close();
			}
			test.delete();
			return true;
		} catch (Throwable ex){
			return false;
		}
	}

	@Override
	protected void onAddButton() {
		showNewFolderDialog();
	}

	private void showNewFolderDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(FileManager.this);
		builder.setTitle(R.string.label_new_folder);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Reuses the audio_cache_dir_dialog layout only for its text field.
		View inflated = inflater.inflate(R.layout.audio_cache_dir_dialog, null);
		final EditText edit_text = inflated.findViewById(R.id.editText);
		builder.setView(inflated);

		builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String folder = edit_text.getText().toString();
				// An empty name does nothing, and the dialog still closes.
				if (folder.length() == 0)
					return;

				// The name may contain separators; mkdirs then creates each missing level, so
				// "a/b" makes two folders.
				String path = root.getAbsolutePath() + File.separator + folder;
				File dir = new File(path);

				dir.mkdirs();

				// Success is judged by existence, so a folder that already existed also counts and
				// the list is refreshed.
				if (dir.exists())
					displayFiles();
				else
					displayToast(R.string.incorrect_path);
			}
		});
		builder.setNegativeButton(R.string.label_cancel, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Calls Context.getExternalFilesDirs by reflection. Each listed failure is printed and the
	 * method returns null.
	 */
	static File[] getExternalFilesDirsWithReflect(Context context, String type) {
		File[] dirs = null;
		Class[] paramTypes = new Class[1];
		paramTypes[0] = String.class;

		Method method;
		try {
			method = Context.class.getMethod("getExternalFilesDirs", paramTypes);
			dirs = (File[]) method.invoke(context, type);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return dirs;
	}

	/**
	 * Uses find, not a full match, so the first "/storage/XXXX-XXXX" run of uppercase hex anywhere
	 * in the path is returned. Returns null when there is none or on any error.
	 */
	public static String parseHexPath(String path) {
		try{
			String pattern1 = "/storage/[0-9A-F]{4}-[0-9A-F]{4}";
			Pattern p = Pattern.compile(pattern1);
			Matcher m = p.matcher(path);
			if (m.find()){
				return m.group(0);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return null;
	}
}
