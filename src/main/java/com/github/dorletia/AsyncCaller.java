package com.github.dorletia;

import android.app.Dialog;

/**
 * A caller of the location tasks: it lends them its progress dialog and receives their result.
 */
public interface AsyncCaller
{
	void onBackgroundTaskCompleted(int requestCode, Object result);

	Dialog getDialog();
}
