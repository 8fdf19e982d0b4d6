// Stand-in for Firebase Instance ID (needs Google's servers): one random id per install, kept in SharedPreferences and given as the token.
package com.google.firebase.iid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final String PREFS = "firebase_iid_stand_in";
	private static final String KEY_ID = "instance_id";
	private static FirebaseInstanceId instance;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			// No FirebaseApp is needed, unlike Firebase, where getInstance throws while the
			// default app is not initialized.
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	/** The id of this install, made on first use. */
	private static synchronized String id(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			// Made locally and kept for good, unlike Firebase, whose token comes from its servers
			// and can be refreshed.
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).apply();
		}
		return id;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>() {
			@Override
			public Task<InstanceIdResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super InstanceIdResult> listener) {
				final String token = id(activity.getApplicationContext());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!activity.isDestroyed()) {
							listener.onSuccess(new InstanceIdResult() {
								@Override
								public String getToken() {
									return token;
								}
							});
						}
					}
				});
				return this;
			}
		};
	}
}
