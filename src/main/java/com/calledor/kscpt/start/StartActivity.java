/*
 * Acts as an invisible entry point: it logs the launching intent, forwards that intent's data URI
 * in an explicit broadcast to StartReceiver, and finishes at once.
 */
package com.calledor.kscpt.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.LogUtil;

public class StartActivity extends Activity {

	private final String TAG = "START StartActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.intent(TAG, getIntent());

		String data = getIntent().getDataString();
		// Without a data string there is nothing to forward, so the activity just closes.
		if (!FormatUtil.isNullorEmpty(data)) {

			Intent intent = new Intent(StartActivity.this, StartReceiver.class);
			intent.setAction("com.calledor.kscpt.ACTION_START");
			intent.setData(getIntent().getData());
			this.sendBroadcast(intent);
		}

		finish();
	}
}
