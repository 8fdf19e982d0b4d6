/*
 * Acts as a relay: every intent it receives becomes an AtvIntro launch, and the activity finishes
 * at once.
 */
package com.calledor.kscpt.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calledor.kscpt.atv.AtvIntro;
import com.calledor.kscpt.util.LogUtil;

/**
 * Opened by a tapped notification (AlarmReceiver's schedule alarm: extras type, schedule_id,
 * message, push_type_id). It shows nothing: it starts the app from AtvIntro with action
 * ACTION_NOTIFY and the notification's extras, as the login and home screens expect, and closes.
 */
public class AtvC2DM extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forward(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new notification that reaches an instance already running is forwarded the same way.
		forward(intent);
	}

	private void forward(Intent notified) {
		LogUtil.intent("AtvC2DM", notified);

		Intent intent = new Intent(this, AtvIntro.class);
		intent.setAction("ACTION_NOTIFY");
		if (notified != null && notified.getExtras() != null) {
			intent.putExtras(notified.getExtras());
		}
		// NEW_TASK allows the start from this context; CLEAR_TOP removes activities above an
		// existing AtvIntro in its task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
