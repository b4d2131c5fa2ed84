/*
 * A daemon, minimum-priority thread that keeps asking its ParserSettings for the next Runnable and
 * running it until isStopped reports true; an Error is printed, then rethrown.
 */
package com.dorlafen.global;

class WorkerThread extends Thread {
	private ParserSettings task;

	WorkerThread(ParserSettings task, String name) {
		super(task, name);
		this.task = task;
		this.setPriority(Thread.MIN_PRIORITY);
		this.setDaemon(true);
	}

	public void run() {
		while (!task.isStopped()) {
			Runnable obj;
			obj = task.nextTask();
			if (obj != null) {
				try {
					obj.run();
				} catch (Error err) {
					err.printStackTrace();
					throw err;
				}
			}
		}
	}
}
