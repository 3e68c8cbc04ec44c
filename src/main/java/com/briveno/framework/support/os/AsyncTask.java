package com.briveno.framework.support.os;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.support.os
 * </p>
 * <p>
 * <b>类名：</b>AsyncTask
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>框架使用的异步任务，行为与<code>android.os.AsyncTask</code>一致</li>
 * </ul>
 * </p>
 * <p>
 * doInBackground runs on a background thread; onPreExecute, onProgressUpdate and onPostExecute
 * run on the main thread. execute(Params...) must be called on the main thread and only once per
 * instance; tasks started with execute run one after another.
 * </p>
 */

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	public AsyncTask() {
		super();
	}

	@Override
	protected abstract Result doInBackground(Params... params);
}
