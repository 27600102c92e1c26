package org.taltalix.romulus.meridian.core;

import android.os.Looper;

/**
 * A thread running its own Looper, so handlers can do slow work off the main thread.
 */
public class Worker implements Runnable {
	private final Object mLock = new Object();
	private Looper mLooper;

	/**
	 * Starts the thread and waits until its Looper exists.
	 */
	public Worker(String name) {
		Thread t = new Thread(null, this, name);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		synchronized (mLock) {
			while (mLooper == null) {
				try {
					mLock.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	public Looper getLooper() {
		return mLooper;
	}

	@Override
	public void run() {
		synchronized (mLock) {
			Looper.prepare();
			mLooper = Looper.myLooper();
			mLock.notifyAll();
		}
		Looper.loop();
	}
}
