package com.draterio.scanit10.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.draterio.apputils.CloudError;
import com.draterio.apputils.CloudResource;
import com.draterio.scanit10.R;

/**
 * Abstract AsyncTask implementation for Cloud API. <br/>
 * Classes extending this task will have a default progress dialog during {@link AsyncTask#onPreExecute} and {@link AsyncTask#onPostExecute(Object)}. <br/>
 * {@link AsyncTask#doInBackground(Object[])} must be implemented. Progress dialog will be shown until doInBackground() has finished. <br/>
 * <br/>
 * <b>Error Handling</b><br/>
 * This abstract AsyncTask implementation checks to see if a CloudResource list contains a CloudError on the first result and if it does calls
 * {@link #error(Object, DialogInterface.OnClickListener)} for default error dialog handling. <br/>
 * You can also handle your own errors by calling #error() directly.
 * 
 * @param <Result> Must be a CloudResource[]
 */
public abstract class IFSCloudAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private String mProgressMessage;
	private AlertDialog.Builder mAlertDialog;
	private String packageName ="com.draterio.scanit10";

	/**
	 * Concrete AsyncTask constructor
	 * 
	 * @param progressMessage (use R.strings)
	 * @param context Concrete Activity (use YourActivity.this)
	 */
	public IFSCloudAsyncTask(Context context, Object progressMessage){

		// Must be an Activity, because error() casts it to run the dialog on the UI thread.
		mContext = context;
		//check if string or strings.xml
		if(progressMessage.getClass().equals(String.class)){
			mProgressMessage = (String) progressMessage;			
		} 
		else if (progressMessage.getClass().equals(Integer.class)) {
			mProgressMessage = mContext.getString((Integer) progressMessage);
		}
	}
	/* 
	 * Displays a default progress dialog during AsyncTask. 
	 */
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it while doInBackground runs.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(mProgressMessage);
		mProgressDialog.show();
	}
	/*
	 * Checks the CloudResource for errors and calls error() for default handling.
	 * Be sure to call super.onPostExecute() if you override this method to continue base functionality. 
	 * 
	 * @param result CloudResource[]
	 */
	@Override
	protected void onPostExecute(Result result) {
		dismissProgressDialog();
		
		// Only the first element's error is checked. A null or empty result shows no dialog.
		CloudResource[] resourceList = (CloudResource[]) result;
		if (resourceList != null && resourceList.length > 0) {
			CloudError e = resourceList[0].getError();
			if (e != null) {
				error(e.getErrorText());
			}		
		}		
	}
	
	@Override
	protected void onCancelled(Result result){
		dismissProgressDialog();
	}
	
	public IFSCloudAsyncTask<Params, Progress, Result> setProgressMessage(Object progressMessage) 
	{
		// progressMessage can be a String or a string resource id
		if(progressMessage.getClass().equals(String.class)){
			mProgressMessage = (String) progressMessage;			
		} 
		else if (progressMessage.getClass().equals(Integer.class)) {
			mProgressMessage = mContext.getString((Integer) progressMessage);
		}
		
		return this;
	}
	
	/**
	 * A literal int argument binds to this overload rather than the Object one.
	 */
	public IFSCloudAsyncTask<Params, Progress, Result> setProgressMessage(int resId) 
	{
		mProgressMessage = mContext.getString(resId);
		return this;
	}
	
	/**
	 * Default error handler
	 * 
	 * @param errorMessage Prints directly the error message. Or specify R.string.your_error_message to print a custom error message
	 * @param onPositiveButtonClickListener A callback for the 'ok' button. If null, will perform a Dialog.dismiss() callback
	 */
	public void error(final Object errorMessage, DialogInterface.OnClickListener onPositiveButtonClickListener)
	{
		//we need to catch all the error and cancel the Asyntask (to avoid call back)
		cancel(true);
		
		dismissProgressDialog();
		// The builder is reused across calls. Message and button are overwritten each time, so the
		// last call wins.
		if(mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(mContext);
			mAlertDialog.setCancelable(false);
		}
		
		if (errorMessage.getClass().equals(String.class)) {
			mAlertDialog.setMessage((String) errorMessage);
		} 
		else if (errorMessage.getClass().equals(Integer.class)) {
			mAlertDialog.setMessage(mContext.getString((Integer) errorMessage));
		}
		// if onPositiveButtonClickListener is null dismiss the dialog
		if(onPositiveButtonClickListener == null || errorMessage.equals(mContext.getString(R.string.refresh_token_expired))){
			mAlertDialog.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(errorMessage.equals(mContext.getString(R.string.refresh_token_expired))){
								Intent intent = new Intent();
								intent.setAction("com.draterio.accountmanager10.CUSTOM_INTENT");
								intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								intent.putExtra("package", packageName);
								//send broadcast to  AccountManager
								
								Intent LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.draterio.accountmanager10");
								LaunchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								mContext.sendBroadcast(intent);
								mContext.startActivity(LaunchIntent);
							}
						}
			});
		}
		else { // execute the passed ClickListener filter
			mAlertDialog.setPositiveButton(android.R.string.ok, onPositiveButtonClickListener);
		}

		((Activity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAlertDialog.show();
				
				
			}
		});
	}
	
	/**
	 * Default error handler.
	 * <br/>
	 * See error(Object, OnClickListener) for more details.
	 */
	public void error(Object errorMessage)
	{
		error(errorMessage, null);
	}
	
	private void dismissProgressDialog(){
		// Any exception from dismiss is swallowed so cleanup never propagates. The field is nulled
		// only after a successful dismiss.
		try
        {
            if ((mProgressDialog != null) && mProgressDialog.isShowing())
            {
            	mProgressDialog.dismiss();
            	mProgressDialog = null;
            }
        }
        catch (final Exception e)
        {           
            // nothing to do
        }
	}
}
