/*
 * Runs the supplied Executable's execute() on the AsyncTask background thread. Each AsyncTask
 * callback forwards to a protected hook (runTask, onProgress, onResult) that a subclass can
 * override. The base runTask returns null, so onResult's "success" check does not match unless a
 * subclass returns that string.
 */
package ak.im.task;

import ak.messaging.Executable;

import android.os.AsyncTask;

public class CheckUpdateTask extends AsyncTask<String,Integer,String>
{
	private String url;
	private Executable worker;

	@Override
	protected String doInBackground(String... params)
	{
		return runTask(params);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		onProgress(values);
	}

	@Override
	protected void onPostExecute(String result)
	{
		onResult(result);
	}

	public CheckUpdateTask(String url,Executable worker)
	{
		this.url = url;
		this.worker = worker;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	protected String runTask(String... values)
	{
        worker.execute();
        return null;
	}

	protected void onProgress(Integer... values)
	{

	}

	protected void onResult(String result)
	{
		super.onPostExecute(result);
		if("success".equals(result))
		{

		}
	}
}
