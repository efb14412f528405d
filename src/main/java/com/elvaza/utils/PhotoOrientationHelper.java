/*
 * Reads a photo's rotation in degrees and produces an upright copy. File URIs are read through
 * EXIF tags, and content URIs through the media provider's orientation column. fixOrientation(Uri,
 * int) decodes the image, rotates it with the Bitmap overload, writes a JPEG at quality 90 to the
 * chooser's temp file and returns that file's URI. On failure each method reports the error and
 * falls back to its input: the original URI, the original bitmap, or 0 degrees.
 */
package com.elvaza.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.photoupload.PhotoChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class PhotoOrientationHelper {

	public static Uri fixOrientation(Uri uri, int orientation) {
		// Starting from the input URI means any failure leaves the caller with the unrotated
		// photo.
		Uri result = uri;
		InputStream photo_stream = null;
		try {
			photo_stream = KApplication.current.getContentResolver().openInputStream(uri);
			Bitmap photo_bitmap = BitmapFactory.decodeStream(photo_stream, null, null);
			if (photo_bitmap != null) {
				// The input is closed as soon as decoding finishes. The finally call covers the
				// paths that never reach this line.
				Helper.closeStream(photo_stream);
				photo_bitmap = fixOrientation(photo_bitmap, orientation);
				File temp_file = PhotoChooser.getTempFile();
				FileOutputStream fos = new FileOutputStream(temp_file);
				try {
					photo_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				} finally {
					fos.close();
				}
				result = Uri.fromFile(temp_file);
			} else {
				Exception ex = new Exception(uri != null ? uri.toString() : "uri is null");
				Helper.reportError(ex);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		} finally {
			Helper.closeStream(photo_stream);
		}
		return result;
	}

	public static Bitmap fixOrientation(Bitmap image, int orientation) {
		// 0 means no rotation, so the same bitmap is returned without making a copy.
		if (orientation == 0) {
			return image;
		}
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// filter=true smooths pixels during rotation. For example, a 4000x3000 image rotated
			// by 90 comes back as 3000x4000.
			return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return image;
	}

	public static int getOrientation(Uri photoUri) {
		try {
			// Other schemes return 0. A null scheme throws on equals, and that exception is caught
			// and reported before 0 is returned.
			if(photoUri.getScheme().equals("file")) {
				return getOrientationFromFile(photoUri);
			} else if(photoUri.getScheme().equals("content")) {
				return getOrientationFromProvider(KApplication.current, photoUri);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return 0;
	}
	
	@SuppressLint("InlinedApi")
	public static int getOrientationFromProvider(Context context, Uri photoUri) {
		int result = 0;
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String[] req = new String[] {MediaStore.Images.ImageColumns.ORIENTATION};
			cursor = cr.query(photoUri, req, null, null, null);
			// When the provider returns no row, result stays 0.
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			Log.i("Kate.PhotoOrientationHe", "Orientation from ContentProvider=" + result);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	@SuppressLint("ExifInterface")
	public static int getOrientationFromFile(Uri photoUri) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		File file = new File(photoUri.getPath());
		String path = file.getAbsolutePath();
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
		} catch (IOException ex) {
			// Turns the checked IOException into an undeclared throw. getOrientation catches it
			// and returns 0.
			throw PhotoOrientationHelper.<RuntimeException>sneakyThrow(ex);
		}
		orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Log.i("Kate.PhotoOrientationHe", "Orientation from file=" + orientation);

		int rotate = 0;
		// Maps EXIF codes to degrees. Any other code, including normal and the mirrored variants,
		// gives 0.
		switch(orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90; 
	        break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
	        break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
	        break;
		}
		return rotate;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased at runtime, so the original exception propagates unchanged. The
		// RuntimeException return type lets callers write "throw" so the compiler sees the branch
		// end.
		throw (T) thrown;
	}
}
