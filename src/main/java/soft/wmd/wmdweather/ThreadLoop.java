package soft.wmd.wmdweather;

/*
 * A thread that calls startRun() once, then runIteration() until it is marked completed,
 * then endRun(). waitFor() pauses an iteration until the time is up or wakeUp() is called.
 */
public abstract class ThreadLoop extends Thread {

	private final Object waitLock = new Object();
	private volatile boolean completed = false;
	private boolean wokenUp = false;

	public ThreadLoop(String name) {
		super(name);
	}

	protected abstract void startRun();

	protected abstract void runIteration();

	protected abstract void endRun();

	@Override
	public void run() {
		try {
			startRun();
			while (!completed) {
				runIteration();
			}
		} finally {
			endRun();
		}
	}

	public void setCompleted() {
		completed = true;
		wakeUp();
	}

	public void unsetCompleted() {
		completed = false;
	}

	public void wakeUp() {
		synchronized (waitLock) {
			wokenUp = true;
			waitLock.notifyAll();
		}
	}

	protected void waitFor(long ms) {
		synchronized (waitLock) {
			long end = System.currentTimeMillis() + ms;
			long left = ms;
			while (!wokenUp && !completed && left > 0) {
				try {
					waitLock.wait(left);
				} catch (InterruptedException e) {
					return;
				}
				left = end - System.currentTimeMillis();
			}
			wokenUp = false;
		}
	}
}
