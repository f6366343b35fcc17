/*
 * Runs each subclass on AsyncTask's shared thread pool, so these tasks can run in parallel.
 */
package ak.im.task;

import android.os.AsyncTask;

public abstract class BaseTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public void exec(Params... params){
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

}
