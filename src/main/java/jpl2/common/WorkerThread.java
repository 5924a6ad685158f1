package jpl2.common;

import java.util.concurrent.LinkedBlockingQueue;

import jpl2.PsionLink;

/**
 * Runs tasks one at a time, in the order they were scheduled, off the event thread.
 */
public class WorkerThread extends Thread {

	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

	public WorkerThread() {
		super("Worker");
		setDaemon(true);
	}

	public void schedule(Runnable task) {
		tasks.add(task);
	}

	public void run() {
		while (true) {
			Runnable task;
			try {
				task = tasks.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				task.run();
			} catch (Exception e) {
				PsionLink.handleException(e, true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
