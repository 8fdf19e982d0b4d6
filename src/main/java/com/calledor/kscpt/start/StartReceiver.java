package com.calledor.kscpt.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calledor.kscpt.atv.AtvIntro;
import com.calledor.kscpt.util.LogUtil;

/**
 * Receives com.calledor.kscpt.ACTION_START from StartActivity (a followed deep link) and brings
 * the app up at its start screen, AtvIntro, with the link's data.
 */
public class StartReceiver extends BroadcastReceiver {

	public static final String ACTION_START = "com.calledor.kscpt.ACTION_START";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.intent("START StartReceiver", intent);
		if (!ACTION_START.equals(intent.getAction())) {
			return;
		}

		Intent start = new Intent(context, AtvIntro.class);
		start.setData(intent.getData());
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(start);
	}
}
