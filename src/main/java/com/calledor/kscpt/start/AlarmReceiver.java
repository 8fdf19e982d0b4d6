/*
 * Reacts to a broadcast by first re-running a background login with stored credentials. Then, for
 * intents whose "type" extra is "alarm", it posts a notification and a short toast built from the
 * "message" and "schedule_id" extras. callApi_login builds the login request from the email,
 * password or Facebook ID stored in SPUtil, and its success handler writes the returned cookies
 * and user fields back to SPUtil. The receiver context is kept in a static field so the
 * asynchronous handler can still reach it after onReceive has returned.
 */
package com.calledor.kscpt.start;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.gcm.AtvC2DM;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	/**
	 * Incremented once per alarm and used as both the notification ID and the PendingIntent
	 * request code, so each alarm gets its own notification and its own stored intent instead of
	 * replacing the previous one; it starts again from zero whenever the process restarts.
	 */
	private static int mSeq = 0;

	private static Context mContext = null;
	
	private static Context getContext() {
		return mContext;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		
		LogUtil.d(TAG, "onReceive");
		// Login runs on every broadcast, before the type check, so non-alarm broadcasts also
		// refresh the session.
		callApi_login();

		String type = intent.getStringExtra("type");

		if (type != null && type.equals("alarm")) {

			// Falls back to 0 when the sender supplied no schedule_id, so the toast then shows 0.
			int schedule_id = intent.getIntExtra("schedule_id", 0);
			final String msg = intent.getStringExtra("message");

			String message = msg;

			mSeq++;

			Notification notifi = new Notification(R.drawable.ic_launcher,
					context.getString(R.string.app_name) + "\n"
							+ message, System.currentTimeMillis());
			notifi.flags = Notification.FLAG_AUTO_CANCEL;
			notifi.flags |= Notification.FLAG_SHOW_LIGHTS;

			notifi.defaults = Notification.DEFAULT_LIGHTS;
			notifi.defaults |= Notification.DEFAULT_SOUND;
			notifi.vibrate = new long[] { 0, 500, 200, 800, 100 };

			// The incoming intent is reused as the tap target with all its extras: clearing the
			// action and pointing it at AtvC2DM makes a tap open that activity. CLEAR_TOP with
			// SINGLE_TOP lets an instance already on top receive it through onNewIntent rather
			// than stacking a new one.
			intent.setAction("");
			intent.setClass(context, AtvC2DM.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with the same request
			// code still exists, and FLAG_ONE_SHOT allows it to fire only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					mSeq, intent, PendingIntent.FLAG_ONE_SHOT
							| PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(pendingIntent).setSmallIcon(
					R.drawable.ic_launcher).setContentTitle(
					context.getString(R.string.app_name)).setContentText(msg)
					.setVibrate(new long[] { 0, 500, 200, 800, 100 })
					.setTicker((context.getString(R.string.app_name) + "\n" + message));
			notificationManager.notify(mSeq, builder.build());
			
			Toast.makeText(context, "알람 " + schedule_id + "-" + message, Toast.LENGTH_SHORT).show();
		}
	}

	private void callApi_login() {
		
		final String userID = SPUtil.getInstance().getUserID(
				this.getContext());
		final String userFBID = SPUtil.getInstance().getUserFBID(
				this.getContext());
		final String userPW = SPUtil.getInstance().getUserPW(
				this.getContext());

		// skip login when no credentials are stored

		if (FormatUtil.isNullorEmpty(userID)
				&& FormatUtil.isNullorEmpty(userFBID)
				&& FormatUtil.isNullorEmpty(userPW)) {
			// Reached only when all three stored values are null or empty; any one of them being
			// set is enough to send the request.
			return;
		}

		GPClient client = new GPClient(this.getContext());
		client.setUri("http://203.0.113.10/api/v1/auth/login");
		client.addParameter("_method", "POST");

		// A stored Facebook ID takes priority: with both an email and a Facebook ID stored, email
		// and password go out empty and only fb_id is used.
		if(FormatUtil.isNullorEmpty(userFBID)) {
			
			client.addParameter("email", userID);
			client.addParameter("password", userPW);
			client.addParameter("fb_id", "");
			
		} else {
			
			client.addParameter("email", "");
			client.addParameter("password", "");
			client.addParameter("fb_id", userFBID);
		} 
					
		client.addParameter("device_key", SPUtil.getInstance().getRegistPushFCMKey(this.getContext()));
		client.addParameter("device_type", "1");
		client.addParameter("app_id", 2);
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONObject jsonResult = (JSONObject) bean.get("entity");

				LogUtil.json(jsonResult);
				
				// A null or empty JSON body stores nothing, so the previous login state stays as
				// it was. On success, the credentials that were sent are written back alongside
				// the new cookies, user info, id and admin_level.
				if (null != jsonResult && jsonResult.length() > 0) {
					int userNumber 	= JSONUtil.getInteger(jsonResult, "id");
					int userLevel 	= JSONUtil.getInteger(jsonResult, "admin_level");				
					
					LogUtil.d("GResultHandler userNumber : " + userNumber);
					SPUtil.getInstance().setCookie		(getContext(), (Cookie[])bean.get("cookies"));
					SPUtil.getInstance().setIsLogin			(getContext(), true);
					SPUtil.getInstance().setUserInfo		(getContext(), jsonResult);				
					SPUtil.getInstance().setUserID			(getContext(), userID);
					SPUtil.getInstance().setUserFBID		(getContext(), userFBID);					
					SPUtil.getInstance().setUserPW			(getContext(), userPW);
					SPUtil.getInstance().setUserNumber		(getContext(), userNumber);
					SPUtil.getInstance().setUserLevel		(getContext(), userLevel);					
				}
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}
}
