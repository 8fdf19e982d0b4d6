// Stand-in for the phone that hosts the app: runs its screens under Robolectric as a device would.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts a screen, lets the main looper and the app's worker threads run, and opens every screen the
 * app starts (an Activity is only recorded by Robolectric, so the host builds it), as a phone does.
 */
public class AppHost {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** The phone is on Wi-Fi, with its storage mounted. */
	public AppHost() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public Activity launch(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			for (ActivityController<? extends Activity> c : stack) {
				// Either flag reuses any unfinished activity of the class anywhere in the stack
				// and sends it the intent, unlike Android, where FLAG_ACTIVITY_SINGLE_TOP reuses
				// only the activity on top and FLAG_ACTIVITY_CLEAR_TOP also finishes the
				// activities above it.
				boolean reuse = (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
				if (reuse && c.get().getClass() == cls && !c.get().isFinishing()) {
					c.newIntent(intent);
					return c.get();
				}
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
			show(c.get());
			c.visible().topActivityResumed(true);
			stack.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A phone shows and lays out a screen in the same step that resumes it, before any answer is handled
	 * (pagers have their pages by then); Robolectric's visible() runs the queue first, so the host draws it here.
	 */
	private static void show(Activity a) {
		a.getWindow().getAttributes().type = android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
		View decor = a.getWindow().getDecorView();
		org.robolectric.util.ReflectionHelpers.setField(a, "mDecor", decor);
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(a, "makeVisible");
		if (decor.getParent() != null) org.robolectric.util.ReflectionHelpers.callInstanceMethod(decor.getParent(), "doTraversal");
	}

	public Activity launch(Class<? extends Activity> cls) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The screen on top: the last one started that is not finishing. */
	public Activity current() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) return stack.get(i).get();
		}
		return null;
	}

	/** One step: 100 ms of app time, a little real time for the worker threads, new screens opened. */
	public boolean step() {
		boolean changed = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(15);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent with no component is dropped here, unlike Android, which resolves an
			// implicit intent to a matching activity or throws ActivityNotFoundException.
			if (next.getComponent() != null) {
				launch(next);
				changed = true;
			}
		}
		return changed;
	}

	/** Runs until the condition holds; fails after the given real time. */
	public void until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; on screen: " + describe());
			step();
		}
	}

	/** Runs until the screen on top is of the given class, and returns it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T until(Class<T> cls) {
		until(() -> current() != null && current().getClass() == cls, 20000);
		return (T) current();
	}

	/** Runs until nothing new has opened for the given real time (the app waits for the user). */
	public void settle(long quietMillis, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
			if (step()) quietSince = System.currentTimeMillis();
		}
	}

	/** The texts shown on the current screen, in tree order, then those of a dialog over it. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		if (current() != null) collect(current().getWindow().getDecorView(), out);
		Dialog dialog = dialog();
		if (dialog != null) collect(dialog.getWindow().getDecorView(), out);
		return out;
	}

	/** The dialog shown over the screen (the newest still showing, as a progress dialog closes over an alert), or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	public String describe() {
		return (current() == null ? "none" : current().getClass().getName()) + " " + texts();
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}
}
