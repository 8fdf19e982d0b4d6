// Stand-in for the ra.genius.net HTTP helper library: runs HTTP clients on worker threads, with cancellation.
package ra.genius.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A client is a Runnable run off the main thread. A cancelled client finds its worker thread
 * interrupted (also when it is cancelled before it starts) and must then deliver nothing.
 */
public class GExecutor {
	private static GExecutor instance;

	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GExecutor");
			t.setDaemon(true);
			return t;
		}
	});
	private final List<Task> tasks = new ArrayList<Task>();

	public static synchronized GExecutor getInstance() {
		if (instance == null) {
			instance = new GExecutor();
		}
		return instance;
	}

	public void execute(Runnable client) {
		Task task = new Task(client);
		synchronized (tasks) {
			tasks.add(task);
		}
		pool.execute(task);
	}

	/**
	 * Cancels an earlier client for the same address (as the clients' toString names it) that is
	 * still queued or running, so a repeated call replaces the old one; then runs this one.
	 */
	public void cancelAndExecute(Runnable client) {
		synchronized (tasks) {
			for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
				Task task = it.next();
				if (String.valueOf(task.client).equals(String.valueOf(client))) {
					task.cancel();
					it.remove();
				}
			}
		}
		execute(client);
	}

	private final class Task implements Runnable {
		private final Runnable client;
		private Thread runner;
		private boolean cancelled;

		Task(Runnable client) {
			this.client = client;
		}

		synchronized void cancel() {
			cancelled = true;
			if (runner != null) {
				runner.interrupt();
			}
		}

		@Override
		public void run() {
			synchronized (this) {
				runner = Thread.currentThread();
				if (cancelled) {
					runner.interrupt();
				}
			}
			try {
				client.run();
			} finally {
				synchronized (this) {
					runner = null;
					Thread.interrupted();
				}
				synchronized (tasks) {
					tasks.remove(this);
				}
			}
		}
	}
}
