/*
 * Runs an Android service whose work happens on one loop thread, held in a static field and
 * guarded by kLock. Each start either creates that thread or revives and wakes the existing one.
 * Broadcast receivers queue supported intents into the thread's pendingActions and wake it. Each
 * iteration hands every queued action to the worker, then calls waitFor(20000). The thread ends
 * itself when the screen is off: it unregisters the receivers and clears the static field, so the
 * next start builds a fresh thread.
 */
package soft.wmd.wmdweather;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class WmdWeatherUpdateService extends Service {

	private final static String TAG = "WmdWeatherUpdateService";
	/**
	 * This one monitor guards the static thread field and every thread's pending queue.
	 */
	private final static Object kLock = WmdWeatherUpdateService.class;
	/**
	 * The receiver queues only broadcasts whose action appears in this list.
	 */
	private static final List<java.lang.String> supportedActions = Arrays.asList(
					Params.UPDATE_WEATHER_EVENT,
					Intent.ACTION_TIME_TICK,
					ConnectivityManager.CONNECTIVITY_ACTION,
					Intent.ACTION_MEDIA_MOUNTED);

	/**
	 * The value null means no loop thread exists, and onStart then creates one.
	 */
	private static WmdWeatherUpdateServiceThread thread = null;

	@Override
	public IBinder onBind(Intent arg0) {
		Utils.Log(TAG, "WmdWeatherUpdateService.onBind()");
		// The service is started only through startService and offers no binder.
		return null;
	}

	public static void start(Context context) {
		try {
			Utils.Log(TAG, "Starting the Weather Update Service.");
			synchronized (kLock) {
				WmdWeatherUpdateServiceThread t = thread;
			}
			Intent i = new Intent(context, WmdWeatherUpdateService.class);
			// The loop thread is created or woken in onStart, not here.
			context.startService(i);
		} catch (Exception err) {
			Utils.Log(TAG, "WmdWeatherUpdateService.start() exception", err);
		}
	}

	public static void stop() {
		synchronized (kLock) {
			if (thread != null) {
				try {
					// The thread is marked completed and the field is cleared before the
					// interrupt, so an onStart that arrives afterwards creates a new thread
					// instead of waking the dying one.
					thread.setCompleted();
					Thread moribund = thread;
					thread = null;
					moribund.interrupt();
					Utils.Log(TAG, "Stopping the Weather Update Service.");
				} catch (Exception err) {
					Utils.Log(TAG, "Error stopping the WmdWeatherUpdateService.", err);
				}
			} else
				Utils.Log(TAG, "Stop service, but thread is not running (is null)");
		} // lock
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		synchronized (kLock) {
			// A new thread is created only while no thread is held.
			if (thread == null) {
				try {
					thread = new WmdWeatherUpdateServiceThread(
							(WmdWeatherApp) this.getApplicationContext(),
							intent);
					thread.start();
					Utils.Log(TAG, "Update Service started");
				} catch (Exception er) {
					Utils.Log(TAG, "Exception starting Update Service", er);
				}
			} else {
				// service is running, but we may need to wake it up
				try {
					// This revives a thread that has been marked completed but is still held, then
					// passes the start intent on.
					thread.unsetCompleted();
					thread.wakeUp(intent);
					Utils.Log(TAG, "Update Service thread wake up");
				} catch (Exception er) {
					Utils.Log(TAG, "Exception waking up service", er);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// This clears the thread so that it does not outlive the service.
		stop();
		super.onDestroy();
	}

	/**
	 * The class is an inner class so that it can register and unregister receivers on the
	 * enclosing service.
	 */
	private class WmdWeatherUpdateServiceThread extends ThreadLoop {

		private WmdWeatherApp app = null;
		private WmdWeatherUpdateServiceWorker worker = null;
		public BroadcastReceiver bcrec = null;
		/**
		 * The receiver offers to this queue and the loop thread polls it, both under kLock.
		 */
		private Queue<Intent> pendingActions = new LinkedList<Intent>();

		public WmdWeatherUpdateServiceThread(
				WmdWeatherApp app, Intent intent) {
			// The timestamp suffix gives each thread instance its own name.
			super("WmdWeatherUpdateServiceThread" + System.currentTimeMillis());
			Utils.Log(TAG, "Constructor");
			this.app = app;
			worker = new WmdWeatherUpdateServiceWorker(app);
			bcrec = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (supportedActions.contains(intent.getAction())) {
						synchronized (kLock) {
							pendingActions.offer(intent);
						}
						wakeUp();
					}
				}
			};
			IntentFilter eventFilter = new IntentFilter();
			eventFilter.addAction(Intent.ACTION_TIME_TICK);
			eventFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			eventFilter.addAction(Params.UPDATE_WEATHER_EVENT);
			WmdWeatherUpdateService.this.registerReceiver(bcrec, eventFilter);
			IntentFilter mediaMountedFilter = new IntentFilter();
			mediaMountedFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// A media-mounted broadcast carries a file URI, and a filter without the "file" scheme
			// would not match it.
			mediaMountedFilter.addDataScheme("file");
			WmdWeatherUpdateService.this.registerReceiver(bcrec, mediaMountedFilter);
		}

		private void wakeUp(Intent intent) {
			// After stopThreadInternal the worker is null, so a wake-up builds a new worker
			// instead of resetting the old one.
			if (worker != null) {
				worker.initUpdateMyLocation();
				worker.resetPendingUpdates();
			} else {
				worker = new WmdWeatherUpdateServiceWorker(app);
			}
			wakeUp();
		}

		@Override
		protected void startRun() {
			worker.init(null);
		}

		@Override
		protected void runIteration() {
			try {
				// A screen-off check ends the thread itself before any queued actions are handled.
				if (!app.isScreenOn()) {
					Utils.Log(TAG,
							"WmdWeatherThread.runIteration(); Thread loop, screen on -> off");
					setCompleted();
					stopThreadInternal();
					return;
				}
				Intent i = null;
				boolean morePendingActions = true;
				// Each intent is polled under the lock but handled outside it, so the receiver is
				// not blocked while the worker runs.
				while (morePendingActions) {
					synchronized (kLock) {
						i = pendingActions.poll();
					}
					if (i != null) {
						Utils.Log(TAG, "Thread iteration: handle action: " + i.getAction());
						worker.handleAction(i.getAction(), i.getExtras());
					} else
						morePendingActions = false;
				}
			} catch (Exception e) {
				Utils.Log(TAG,
						"WmdWeatherThread.runIteration(); Thread loop exception...",
						e);
			}
			// The wait comes after every pass, including one that threw.
			waitFor(20000);
		}

		@Override
		protected void endRun() {
			try {
				stopThreadInternal();
				Utils.Log(TAG, "WmdWeatherThread.endRun()");
			} catch (Exception er) {
			}
		}

		private void stopThreadInternal() {
			synchronized (kLock) {
				try {
					setCompleted();
					// a thread that ends itself (screen off) is replaced by the next start
					if (thread == this)
						thread = null;
					if (bcrec != null) {
						WmdWeatherUpdateService.this
								.unregisterReceiver(bcrec);
						Utils.Log(TAG, "Broadcast receivers unregistered.");
					}
					worker.cleanUp();
					// The worker is set to null here, and wakeUp(intent) relies on that to rebuild
					// it.
					worker = null;
					Utils.Log(TAG, "Weather Update Service and Worker Thread stopped.");
				} catch (Exception err) {
					Utils.Log(TAG, "Exception stopping the service worker thread", err);
				}
			} // lock
		}
	}
}
