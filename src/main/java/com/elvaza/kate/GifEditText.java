/*
 * Declares GIF, PNG, JPEG and WebP as content the keyboard may commit, and wraps the input
 * connection so that committed content goes to a fragment held only weakly. When no fragment is
 * set, or it has been collected, the wrapper returns false and the commit is refused.
 */
package com.elvaza.kate;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import java.lang.ref.WeakReference;

/**
 * An EditText that takes GIFs and images the keyboard commits, and hands their uri to the fragment
 * set with setBaseFragment.
 */
public class GifEditText extends AppCompatEditText {
	/**
	 * A weak reference, so this view does not keep a closed fragment in memory.
	 */
	private WeakReference<BaseFragment> fragment;

	public GifEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBaseFragment(BaseFragment fragment) {
		this.fragment = fragment == null ? null : new WeakReference<>(fragment);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		InputConnection ic = super.onCreateInputConnection(editorInfo);
		// With no connection there is nothing to wrap, so no content types are declared.
		if (ic == null)
			return null;
		EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/gif", "image/png", "image/jpeg", "image/webp"});
		return InputConnectionCompat.createWrapper(ic, editorInfo, (info, flags, opts) -> {
			BaseFragment f = fragment == null ? null : fragment.get();
			if (f == null)
				return false;
			// From API 25 on, the keyboard may flag that read access to the uri must be granted
			// first. A failed grant refuses the content instead of passing on a uri that cannot be
			// read.
			if (Build.VERSION.SDK_INT >= 25 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
				try {
					info.requestPermission();
				} catch (Exception e) {
					return false;
				}
			}
			// The fragment receives only the uri; the description and extras are not passed on.
			f.onCommitContent(info.getContentUri());
			return true;
		});
	}
}
