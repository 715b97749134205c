package com.draterio.scanit10.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit10.R;
import com.draterio.scanit10.cloud.Blob;
import com.draterio.scanit10.cloud.BlobProxy;
import com.draterio.scanit10.util.IFSCloudAsyncTask;

/**
 * The acitivty shows a SignatureView view and three buttons for back, clear and save. When the clear
 * button is pressed the view clears its content. When the save button is pressed the activities
 * finishes and returns the signature an image in a byte array and the activities result code is
 * set to RESULT_OK. When the back button is pressed the activities
 * result code is set to RESULT_CANCELED.
 * <br>
 * Intent i = new Intent(this, SignatureActivity.class); <br>
 * startActivityForResult(i, 0); <br>
 * .... <br>
 * protected void onActivityResult(int requestCode, int resultCode, Intent data) { <br>
 *   if (data.hasExtra("SIGNATURE")) { <br>
 *      byte[] sig = data.getByteArrayExtra("SIGNATURE"); <br>
 *      Bitmap image = BitmapFactory.decodeByteArray(sig, 0, sig.length); <br>
 *   } <br>
 * } <br>
 *
 */
public class SignatureActivity extends Activity {
	/**
	 * Set in onCreate before any button or task can touch it; both the button handlers and
	 * GetSignatureAsyncTask draw through it.
	 */
	SignatureView mSignatureView;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signature_layout);
		this.mSignatureView = (SignatureView) findViewById(R.id.signature);
		// With a reference key the activity only views a stored signature. The back, clear and
		// save actions are never attached and no result is set, so the caller gets Android's
		// default RESULT_CANCELED.
		if (getIntent().hasExtra("SIGNATURE_REF_KEY")) {
			preview(getIntent().getStringExtra("SIGNATURE_REF_KEY"));
		}
		else {
			initActions(); // attach button actions
		}
	}
	
	/**
	 * Adjust the View to only show a Close button. The image is downloaded and Base64 decoded
	 * asynchronously calling drawByteArray when data is available.
	 * 
	 * @param signatureKey A string consikting of three integers separated by |. The integers are
	 *                     in following order CaptureSessionId, CaptureSessionLineNo, BlobId.
	 */
	private void preview(String signatureKey) {		
		LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
		// Removes the back, clear and save buttons, so a preview can't clear or return a
		// signature.
		footer.removeAllViewsInLayout();
		Button actionClose = new Button(this);
		actionClose.setText("Close");
		actionClose.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		actionClose.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
			}
		});
		footer.addView(actionClose);
		
		// start the download and decoding of the image
		GetSignatureAsyncTask task = new GetSignatureAsyncTask(this,R.string.load_signature);
		// Only the first element is read, in doInBackground.
		task.execute(new String[]{signatureKey});
	}
	
	/**
	 * Attach button actions to buttons on view.
	 */
	private void initActions() {
		((Button)findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The caller can tell back from other cancels by this extra; there is no SIGNATURE
				// extra.
				intent.putExtra("ACTION", "BACK");
				setResult(RESULT_CANCELED, intent);
				finish();			
			}			
		});
		((Button)findViewById(R.id.action_clear)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSignatureView.Clear();
			}
		});
		((Button)findViewById(R.id.action_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Save();
			}
		});
	}
	
	/**
	 * Send data back to the caller and finish the activity.
	 */
	private void Save() {
		Intent i = new Intent();
		i.putExtra("SIGNATURE", mSignatureView.getBitmapByteArray());
		setResult(RESULT_OK, i);
		finish();
	}	
	
	/**
	 * Send a request to the server to get an image in Base 64 encoding. When the image is returned
	 * it is Base64 decoded and drawn on the SignatureView.
	 * 
	 *
	 */
	private class GetSignatureAsyncTask extends IFSCloudAsyncTask<String, Void, Blob[]> {

		public GetSignatureAsyncTask(Context context, Object progressMessage) {
			super(context, progressMessage);
		}
		
		@Override
		protected void onPostExecute(Blob[] result) {
			super.onPostExecute(result);
			// Null means the request failed and error() was already called; an empty array means
			// no blob matched. In both cases the view stays blank.
			if (result != null && result.length > 0) {
				// Runs on the UI thread. Base64.decode throws IllegalArgumentException on
				// malformed text, and nothing here catches it.
				byte[] byteArray = Base64.decode(result[0].blob, Base64.DEFAULT);
				mSignatureView.drawByteArray(byteArray);
			}
		}

		@Override
		protected Blob[] doInBackground(String... params) {
			// The pipe is escaped because split takes a regex, and a bare "|" would match the
			// empty string. For example, "12|3|7" gives ["12","3","7"]. Fewer than three parts or
			// a non-integer part throws, and the catch blocks below don't handle that.
			String[] data = params[0].split("\\|");
			BlobProxy proxy = new BlobProxy(SignatureActivity.this);			
			// Page 0 with size 1 fetches at most the first matching blob, which is the only one
			// drawn.
			proxy.setURLParameter("pageSize", "1");
			proxy.setURLParameter("page", "0");
			
			Blob filter = new Blob();
			filter.captureSessionId = Integer.parseInt(data[0]);
			filter.captureSessionLineNo = Integer.parseInt(data[1]);
			filter.blobId = Integer.parseInt(data[2]);
			// Limits the lookup to signature blobs for this session line and blob id.
			filter.contentType = "SIGNATURE";
			
			try {
				return proxy.get("ScanIt.BlobResource", filter);
			} catch (UnauthorizedException e) {
				error(e.getMessage());
			} catch (OfflineException e) {
				error(e.getMessage());
			} catch (CloudException e) {
				error(e.getMessage());
			}
			// Reached only after error(), so onPostExecute sees null and skips drawing.
			return null;
		}
		
	}
}
