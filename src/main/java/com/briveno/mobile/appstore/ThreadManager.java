/*
 * Runs one task on a new single-thread executor and blocks the calling thread until the task
 * completes or 15 seconds pass. Both overloads cancel the task with interruption on any exception
 * or timeout, then shut the executor down and request garbage collection. The Callable overload
 * returns the task's result, or null when the task threw, timed out, or the wait was interrupted.
 */
package com.briveno.mobile.appstore;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadManager {

	public static void submitTask(Runnable run) { 
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> future = executor.submit(run);
		try {

			// Any task exception arrives here wrapped in ExecutionException and is swallowed; the
			// caller gets no sign of failure.
			future.get(15000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			future.cancel(true);
		} catch (ExecutionException e) {
			future.cancel(true);
		} catch (TimeoutException e) {
			future.cancel(true);
		} catch (Exception e) {
			future.cancel(true);
		} finally {
			if (executor != null)
				executor.shutdown();
			System.gc();
		}
	}

	public static <T> T submitTask(Callable<T> task) {

		ExecutorService executor = Executors.newSingleThreadExecutor();
		Callable<T> c = new Callable<T>() {
			public T call() throws Exception {
				// Exceptions and OutOfMemoryError thrown by the task are caught here and turned
				// into a null result, so the future completes normally in those cases.
				try {
					return task.call();
				} catch (OutOfMemoryError e) {
					System.gc();
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		Future<T> future = executor.submit(c);
		T t = null;
		try {
			t = future.get(15000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			future.cancel(true);
		} catch (ExecutionException e) {
			future.cancel(true);
		} catch (TimeoutException e) {
			future.cancel(true);
		} catch (Exception e) {
			future.cancel(true);
		} finally {
			if (executor != null)
				executor.shutdown();
			System.gc();
		}
		return t;
	}

}
