/*
 * Builds a JSON-style crash report as text. serializeError writes app, device and OS fields, an
 * optional info field, the force-close flag and the current time. It then calls
 * serializeRecurcive, which adds an array holding one object per throwable in the cause chain,
 * each written by serialize with its class name, message and stack frames.
 */
package com.torrofen;

import android.os.Build;

public abstract class ExceptionSerializer {
	public static String serializeError(Throwable ex, boolean isForceClose, String info) {
		StringBuilder sb = new StringBuilder(300);
		sb.append("{package_name:\"").append(StaticVariables.APP_PACKAGE);
		sb.append("\",package_version:\"").append(removeFourByteChars(StaticVariables.APP_VERSION));
		sb.append("\",model:\"");
		escape(Build.MODEL, sb);
		sb.append("\",version:\"").append(Build.VERSION.RELEASE);
		sb.append("\",protocol_version:1,");
		if (info != null) {
			sb.append("info:\"");
			escape(info, sb);
			sb.append("\",");
		}
		sb.append("force_close:").append(isForceClose ? "1" : "0");
		sb.append(",date:").append(System.currentTimeMillis());
		sb.append(",exceptions:");
		serializeRecurcive(ex, sb);
		return sb.append("}").toString();
	}

	public static void serialize(Throwable ex, StringBuilder sb) {
		sb.append("{name:\"").append(ex.getClass().getName());
		sb.append("\",message:\"");
		String message = ex.getMessage();
		// Long messages are cut to 1024 chars plus a marker, so a 3000-char message keeps only its
		// first 1024 chars.
		if (message != null && message.length() > 1024) {
			message = message.substring(0, 1024) + " (cropped in lib)";
		}
		// A null message passes through both helpers unchanged and ends up as an empty quoted
		// value.
		escape(removeFourByteChars(message), sb);
		sb.append("\",stacktrace:[");

		StackTraceElement[] exElements = ex.getStackTrace();
		// A placeholder frame keeps the stacktrace array from being empty.
		if (exElements.length == 0) {
			exElements = new StackTraceElement[]{new StackTraceElement("FakeClass", "fakeMethod", "FakeFile.java", 1)};
		}

		for (int i = 0; i < exElements.length; i++) {
			serializeExceptionLine(exElements[i], sb);
			if (i != exElements.length - 1) {
				sb.append(',');
			}
		}
		sb.append("]}");
	}

	private static void serializeExceptionLine(StackTraceElement element, StringBuilder sb) {
		// Frame fields are not escaped; a null file name is appended as the text null.
		sb.append("{method_name:\"").append(element.getMethodName());
		sb.append("\",file_name:\"").append(element.getFileName());
		sb.append("\",class_name:\"").append(element.getClassName());
		sb.append("\",line_number:").append(element.getLineNumber());
		sb.append("}");
	}

	public static void serializeRecurcive(Throwable ex, StringBuilder sb) {
		sb.append("[");
		while (true) {
			serialize(ex, sb);
			// Walks getCause until null, writing a comma only when another cause follows, so a
			// two-level chain yields [{...},{...}].
			ex = ex.getCause();
			if (ex != null) {
				sb.append(',');
			}
			if (ex == null) {
				break;
			}
		}
		sb.append("]");
	}

	private static void escape(String text, StringBuilder sb) {
		if (text == null || text.length() == 0) {
			return;
		}
		int len = text.length();
		char ch;
		for (int i = 0; i < len; i++) {
			ch = text.charAt(i);
			// Only these six characters get backslash escapes; other control characters are copied
			// as is.
			switch (ch) {
				case '"':
				case '\\':
					sb.append('\\').append(ch);
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\r':
					sb.append("\\r");
					break;
				default:
					sb.append(ch);
			}
		}
	}

	public static String removeFourByteChars(String inputString) {
		if (inputString == null)
			return inputString;
		StringBuilder stringBuilder = new StringBuilder(inputString.length());
		for (int i = 0; i < inputString.length(); i++) {
			char currentChar = inputString.charAt(i);
			// A high surrogate and the char after it collapse into one '?', so an emoji stored as
			// two chars becomes a single '?'.
			if (Character.isHighSurrogate(currentChar)) {
				stringBuilder.append('?');
				i++;
			} else {
				stringBuilder.append(currentChar);
			}
		}
		return stringBuilder.toString();
	}

}
