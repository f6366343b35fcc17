/*
 * Checks network reachability behind a cancellable progress dialog. onPreExecute shows the dialog,
 * and checkNetwork calls HttpUrlTools.canOpenUrl, forcing false when the 60-second timer flag or a
 * user cancel is set. publishProgress(true) then dismisses the dialog on the UI thread, and
 * onPostExecute hands the result to the subclass's onCheckResult. Cancelling the dialog sets
 * cancelRequested and cancels the task.
 */
package ak.im.task;

import app.im.R;
import app.utils.HttpUrlTools;
import app.utils.Logger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NetCheckTask extends AsyncTask<Void, Boolean, Boolean>
{
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Set on the UI thread by the dialog's cancel listener and polled by checkNetwork on the
	 * background thread.
	 */
	private boolean cancelRequested;
	private volatile boolean timedOut;
	private Timer timeoutTimer;
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog)
		{
			Toast.makeText(context, R.string.cancel, Toast.LENGTH_LONG).show();
			cancelRequested = true;
			NetCheckTask.this.cancel(true);
			progressDialog.dismiss();
		}
		
	};
	public NetCheckTask(Context context)
	{
		this.context = context;
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setCancelable(true);
	}
	
	@Override
	protected void onPreExecute()
	{
		progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
		progressDialog.setMessage(context.getResources().getString(R.string.checknet_ing));	
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();	
		super.onPreExecute();
	}
	
	protected Boolean doInBackground(Void... params)
	{
		return checkNetwork(params);
	}
	
	
	protected Boolean checkNetwork(Void... params)
	{
		boolean status = false;
		try
		{
			// The timer does not interrupt canOpenUrl; it only sets timedOut, so a call that
			// returns after 60 seconds yields false.
			scheduleTimeout();
			if (cancelRequested && !isCancelled()) 
			{
				Logger.d("CHECK NET", "check net is cancel in backgroud:"+isCancelled());
				this.cancel(true);
			}
			status = HttpUrlTools.canOpenUrl();
			if (timedOut)
			{
				status = false;
			}
			if (cancelRequested&&!isCancelled()) 
			{
				Logger.d("CHECK NET", "check net is cancel in backgroud:"+isCancelled());
				this.cancel(true);
				status = false;
			}
		} 
		catch (Exception e)
		{
			status = false;
		}
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
		}
		// Runs on every outcome, so onProgressUpdate dismisses the dialog on the UI thread before
		// onPostExecute.
		publishProgress(true);
		return status;
	}
	
	@Override
	protected void onProgressUpdate(Boolean... values)
	{
		try {
			if (cancelRequested&&!isCancelled()) 
			{
				Logger.d("CHECK NET", "check net is cancel in update:"+isCancelled());
				this.cancel(true);
				this.cancel(true);
			}
			progressDialog.dismiss();
		} 
		catch (Exception e) {
			Logger.e("CHECK NET", "check net update error");
		}
		super.onProgressUpdate(values);
	}
	
	
	protected abstract void onCheckResult(Boolean result);
	@Override
	protected void onPostExecute(Boolean result)
	{
		// AsyncTask calls onCancelled instead of onPostExecute after cancel(), so onCheckResult is
		// skipped when the user cancels the dialog.
		onCheckResult(result);
	}
	
	
	/**
	 * Marks the check as timed out after 60 seconds, so a slow network counts as a failed check.
	 */
	private void scheduleTimeout()
	{
		// Each check starts its own Timer thread; checkNetwork cancels it once the check ends,
		// whether or not it fired.
		Timer timer = new Timer();
		timeoutTimer = timer;
		timer.schedule(new TimerTask(){

			@Override
			public void run()
			{
				timedOut = true;
			}}, 60000);
	}

}
