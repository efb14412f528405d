/*
 * Uploads one file as a multipart/form-data POST and parses the server's reply as JSON.
 * composeMessage builds the body twice. The first pass writes into a byte-counting stream to get
 * the exact length for fixed-length streaming and the progress total. The second pass writes into
 * the connection. content_length and input must therefore supply identical content.
 */
package com.elvaza.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PhotoUploader {

	/**
	 * Form field name and file name for the single part passed to MultipartMessage.setParameter.
	 */
	private String photo_name;
	private String file_name;

	public PhotoUploader(String photo_name, String file_name) {
		this.photo_name = photo_name;
		this.file_name = file_name;
	}

	public JSONObject upload(InputStream content_length, InputStream input, String upload_server, UploadProgressListener progress_listener) {
		JSONObject res = null;
		try {
			// Any error, including a JSON parse failure, is rethrown unchanged as an unchecked
			// exception rather than producing a null result.
			InputStream result = upload1(content_length, input, upload_server, progress_listener);
			String result_string = Utils.convertStreamToString(result);
			Log.i("Kate.PhotoUploader", "response=" + result_string);
			res = new JSONObject(result_string);
		} catch (Throwable ex) {
			throw PhotoUploader.<RuntimeException>sneakyThrow(ex);
		}
		return res;
	}
	
	public InputStream upload1(InputStream content_length, InputStream input, String upload_server, UploadProgressListener progress_listener) {
		InputStream result = null;
		HttpURLConnection conn = null;
		try {
			conn = ProxyManager.getConnection(new URL(upload_server));
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			UserAgent.set(conn);
			
			// This pass reads content_length completely. If input yields different bytes, the body
			// sent will not match the declared length.
			int content_length_int = getContentLength(content_length);
			if (progress_listener != null) {
				progress_listener.setTotalAmount(content_length_int);
			}
			// Fixed-length mode streams the body instead of buffering it all before sending.
			conn.setFixedLengthStreamingMode(content_length_int);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MultipartMessage.getBoundary());
	       
			OutputStream out = conn.getOutputStream();
			composeMessage(input, out, progress_listener);
			// The body is closed before getInputStream so the request is complete. The caller then
			// owns the returned response stream.
			out.close();
			result = conn.getInputStream();
		} catch (Throwable ex) {
			// The connection is disconnected only on failure; on success it stays open behind the
			// returned stream.
			if (conn != null) {
				conn.disconnect();
			}
			throw PhotoUploader.<RuntimeException>sneakyThrow(ex);
		}
		return result;
	}

	private void composeMessage(InputStream input_stream, OutputStream out, UploadProgressListener progress_listener) {

		MultipartMessage msg = new MultipartMessage(out);
		msg.setParameter(photo_name, file_name, input_stream, progress_listener);
		
		msg.finish();
	}

	private int getContentLength(InputStream input_stream) {

		ByteCountingOutputStream out = new ByteCountingOutputStream();
		
		// A null listener keeps this counting pass from reporting progress, so the listener sees
		// only the real upload.
		composeMessage(input_stream, out, null);
		
		return (int) out.size();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
