package com.calledor.kscpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.calledor.kscpt.atv.AtvIntro;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.util.SPUtil;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	/** What a previous login leaves on the phone. */
	protected static void storeAccount(String email, String password) {
		Context c = RuntimeEnvironment.getApplication();
		SPUtil.getInstance().setUserID(c, email);
		SPUtil.getInstance().setUserPW(c, password);
		SPUtil.getInstance().setIsLogin(c, true);
	}

	/** Stores the server's account as a login leaves it and starts the app anew (the screens open are closed): it logs in by itself and opens the home with its events. */
	protected AtvModuleMainNew home(String email) {
		JSONObject user = user(email);
		storeAccount(email, user.optString("password"));
		SPUtil.getInstance().setUserNumber(RuntimeEnvironment.getApplication(), user.optInt("id"));
		SPUtil.getInstance().setUserLevel(RuntimeEnvironment.getApplication(), user.optInt("admin_level"));
		for (ActivityController<? extends Activity> open : host.stack) {
			if (open.get().isDestroyed()) continue;
			open.get().finish();
			open.pause().stop().destroy(); // as the phone ends a closed screen: its timers stop
		}
		host.launch(AtvIntro.class);
		AtvModuleMainNew home = host.until(AtvModuleMainNew.class);
		ViewPager events = (ViewPager) home.findViewById(R.id.pager);
		host.until(() -> events.getChildCount() > 0, 20000);
		host.settle(1000, 20000);
		return home;
	}

	/** The account with this email on the server. */
	protected JSONObject user(String email) {
		JSONArray users = server.data().optJSONArray("users");
		for (int i = 0; i < users.length(); i++) if (email.equals(users.optJSONObject(i).optString("email"))) return users.optJSONObject(i);
		throw new AssertionError("no account " + email + " on the server");
	}

	/** The server's record of the collection with the id, or null. */
	protected JSONObject record(String coll, int id) {
		JSONArray a = server.data().optJSONArray(coll);
		for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optInt("id") == id) return a.optJSONObject(i);
		return null;
	}

	/** The shown view with the text, on the screen or else on its dialog. */
	protected View find(Predicate<String> text) {
		View v = find(host.current().getWindow().getDecorView(), text);
		if (v == null && host.dialog() != null) v = find(host.dialog().getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no such text on " + host.describe());
		return v;
	}

	protected View find(String text) {
		return find(t -> t.equals(text));
	}

	protected static View find(View v, Predicate<String> text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && text.test(((TextView) v).getText().toString().trim())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Taps the text where a user would: on it or the row or tile around it that takes the tap. */
	protected void tap(Predicate<String> text) {
		for (View v = find(text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError("nothing takes a tap on " + text);
	}

	protected void tap(String text) {
		tap(t -> t.equals(text));
	}

	/** The list row that shows the text. */
	protected View rowOf(String text) {
		View v = find(text);
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		return v;
	}

	/** The visible texts under the view, in tree order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().trim());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Recreates the screen as the phone does on a rotation: its fragments come back from the saved state. Returns the new screen. */
	protected Activity rotate(Activity a) {
		for (ActivityController<? extends Activity> c : host.stack) if (c.get() == a) c.recreate();
		host.settle(1000, 20000);
		return host.current();
	}

	/** Waits until the screen closes, then hands its result to the screen that opened it for one, as the phone does. */
	protected void returned(Activity closed, Activity opener) {
		host.until(closed::isFinishing, 20000);
		shadowOf(opener).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		host.settle(300, 5000);
	}
}
