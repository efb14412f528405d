/*
 * Uncaught-exception handler that writes a crash report before passing the exception on to the
 * default handler found at construction. addError serializes the throwable, saves it as a
 * millisecond-timestamped .report file under FILES_PATH and asks Sender to send reports on another
 * thread.
 */
package com.torrofen;

import com.elvaza.kate.WallFragment;

import java.io.File;

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public CustomExceptionHandler() {
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		addError(ex, true, WallFragment.getSteps(ex));
		defaultExceptionHandler.uncaughtException(thread, ex);
	}

	static void addError(Throwable ex, boolean isForeClose, String info) {
		try {
			String data = ExceptionSerializer.serializeError(ex, isForeClose, info);
			StaticVariables.FILES_PATH.mkdirs();
			String fileName = System.currentTimeMillis() + ".report";
			Utils.saveToFile(data, new File(StaticVariables.FILES_PATH, fileName));
			Sender.sendInThread();
		} catch (Throwable ex2) {
			ex2.printStackTrace();
		}
	}
}
