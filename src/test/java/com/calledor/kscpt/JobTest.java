package com.calledor.kscpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubhost.AppHost;
import stubserver.StubServer;

/** Base of the job tests: the server stand-in on a free port with the shipped seed, the app's host set at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	protected StubServer server;
	protected AppHost host;

	@Before
	public void startServer() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
		server = new StubServer(seed);
		System.setProperty("kscpt.server", server.start(0));
		host = new AppHost();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("kscpt.server");
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (!v.performClick()) throw new AssertionError("nothing happens on a click of " + a.getResources().getResourceEntryName(id));
	}

	/** Clicks a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown. */
	protected void clickDialog(int which) {
		Dialog d = host.dialog();
		if (d == null) throw new AssertionError("no dialog on " + host.describe());
		((AlertDialog) d).getButton(which).performClick();
	}

	protected void untilText(String text) {
		host.until(() -> host.texts().toString().contains(text), 20000);
	}

	protected void untilToast(String text) {
		host.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text), 20000);
	}
}
