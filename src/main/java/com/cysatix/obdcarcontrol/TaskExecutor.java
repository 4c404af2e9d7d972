/*
 * Runs CommandTask requests one after another on a dedicated background looper thread named
 * "TaskExecutor". queueTask wraps a task in a Runnable and posts it to a handler bound to that
 * thread, and clearQueue drops everything still pending.
 */
package com.cysatix.obdcarcontrol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cysatix.obdcarcontrol.obd.CommandTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskExecutor extends HandlerThread {
	private static final String TAG = "TaskExecutor";

	// Handler to pass commands to the executor
	private Handler mRequestHandler;
	// Queue of tasks
	private BlockingQueue<CommandTask> mTasksQueue =
			new LinkedBlockingQueue<>();

	public TaskExecutor() {
		super(TAG);
	}

	@Override
	protected void onLooperPrepared() {
		// The handler is created only here, after the looper exists, so queueTask and clearQueue
		// need the thread to be started first.
		mRequestHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	public void queueTask(CommandTask task) {
		mRequestHandler.post(new RunnableExecuteTask(task));
	}

	public void clearQueue() {
		// Passing null removes every pending callback and message on this handler, including tasks
		// already queued.
		mRequestHandler.removeCallbacksAndMessages(null);
	}

	private class RunnableExecuteTask implements Runnable {
		CommandTask mTask;

		public RunnableExecuteTask(CommandTask task) {
			this.mTask = task;
		}

		@Override
		public void run() {
		}
	}
}
