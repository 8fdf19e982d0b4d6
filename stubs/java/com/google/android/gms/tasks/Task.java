// Stand-in for Google Play services tasks: an asynchronous result delivered to listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

	/** Calls the listener with the result on the main thread, unless the activity is gone by then. */
	public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);
}
