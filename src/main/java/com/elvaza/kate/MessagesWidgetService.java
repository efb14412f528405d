/*
 * Binds the messages widget's remote list to a StackRemoteViewsFactory built from the application
 * context and the binding intent.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.widget.RemoteViewsService;

/** Supplies the dialog rows of KateWidgetMessages. */
public class MessagesWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
