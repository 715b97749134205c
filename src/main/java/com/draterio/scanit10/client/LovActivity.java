/*
 * Value picker for a data item. It reads the session, search text and an optional notification
 * from the starting intent, fetches matching lines from the cloud in a background task and lists
 * them. Pressing Enter in the search box stores its text as the new search statement and fetches
 * again. Tapping a row returns that row's description to the caller as RESULT with RESULT_OK.
 * Fetched lines are kept in mLovLines and copied into the adapter, and the error handler checks
 * mLovLines.
 */
package com.draterio.scanit10.client;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit10.R;
import com.draterio.scanit10.cloud.DataCaptureLine;
import com.draterio.scanit10.cloud.DataCaptureLineProxy;
import com.draterio.scanit10.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class LovActivity extends ListActivity {

	Context mContext;
	ProgressDialog mProgressDialog;
	
	long mSessionId;
	DataCaptureLine[] mLovLines = null;
	LovLineAdapter mAdapter;
	TextView lovSearch;
	String lovSearchStatement;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get references
		mContext = getApplicationContext();

		// populate GUI
		setContentView(R.layout.lov);

		Intent intent = getIntent();

		// The extra must be stored as an int; under any other type, including long, getIntExtra
		// yields 0.
		mSessionId = intent.getIntExtra("SESSION_ID", 0);
		
		String notification = intent.getStringExtra("NOTIFICATION");
		if (notification != null && !notification.isEmpty()) {
			int notificationType = intent.getIntExtra("NOTIFICATION_TYPE", NotificationView.NOTIFY_INFO);
			showNotification(notification, notificationType);
		} else {
			hideNotification();
		}
		
		// Sets the keyboard type for the search box, falling back to plain text when the caller
		// passes none.
		int inputType = intent.getIntExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
		
		//Populate lovSearch with the search string passed in the intent
		lovSearch = ((TextView) findViewById(R.id.input_search));
		
		lovSearchStatement = intent.getStringExtra("LOVSEARCHSTATEMENT");
		lovSearch.setText(lovSearchStatement);
		lovSearch.setSelectAllOnFocus(true);


		((TextView) findViewById(R.id.label_data_item)).setText(intent.getStringExtra("DATA_ITEM"));

		mAdapter = new LovLineAdapter(mContext, new ArrayList<DataCaptureLine>());
		setListAdapter(mAdapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// This is the same view already held in lovSearch.
		TextView input = (TextView) findViewById(R.id.input_search);
		input.setInputType(inputType);

		input.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Acting only on key-up keeps a single Enter press, which sends both down and up
		        // events, from running two lookups.
		        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
		        	String lovsearch = ((TextView) findViewById(R.id.input_search)).getText().toString();
		        	lovSearchStatement = lovsearch;
		        	performLookup();
		        	return true;
		        }
		        return false;
		    }
		});

		// The first lookup runs at once with the search statement the caller passed in.
		performLookup();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows show both description and value, but only the description is returned. A null
		// description is sent as an empty string, so the caller always gets a non-null RESULT.
		String result = ((DataCaptureLine) getListAdapter().getItem(position)).dataItemDescription;
		mAdapter.notifyDataSetChanged();
		Intent data = new Intent();
		if (result == null) {
			result = "";
		}
		data.putExtra("RESULT", result);
		setResult(RESULT_OK, data);
		finish();
	}

	private void performLookup() {
		CloudRecord record = new CloudRecord();
		record.addParam("SessionId", mSessionId);
		// The box's current text is sent as the description filter, while LovSearchStatement holds
		// the last value set by the intent or an Enter press. Editing the box without pressing
		// Enter therefore makes the two differ.
		record.addParam("DataItemDescription", ((TextView) findViewById(R.id.input_search)).getText().toString());
		record.addParam("LovSearchStatement", lovSearchStatement);
		
		new GetlistOfValuesAsyncTask(this, R.string.lov_data).execute(new CloudRecord[]{record});

	}

	private class GetlistOfValuesAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, DataCaptureLine[]> {

		public GetlistOfValuesAsyncTask(Context context, Object target) {
			super(context, target);
		}

		@Override
		protected DataCaptureLine[] doInBackground(CloudRecord... params) {
			// Requests only page 0 with up to 400 lines, so matches beyond that count are not
			// fetched.
			int pageSize = 400;
			int page = 0;

			DataCaptureLineProxy proxy = new DataCaptureLineProxy(mContext);
			proxy.setURLParameter("pageSize", Integer.toString(pageSize));
			proxy.setURLParameter("page", Integer.toString(page));
			try {
				// Each of the three cloud errors shows its message in an error dialog and leads to
				// a null result, which onPostExecute stores and which empties the list.
				return proxy.get("ScanIt.Lov", params[0]);
			} catch (UnauthorizedException ue) {
				error(ue.getMessage(), mOnErrorDialogOkClick);
			} catch (OfflineException oe) {
				error(oe.getMessage(), mOnErrorDialogOkClick);
			} catch (CloudException ce) {
				error(ce.getMessage(), mOnErrorDialogOkClick);
			}
			return null;
		}

		@Override
		protected void onPostExecute(DataCaptureLine[] result) {
			super.onPostExecute(result);
			mLovLines = result;
			updateUI();
		}

		/**
		 * When OK is pressed, closes the picker only if no lines are held; with lines present the
		 * user stays on the list.
		 */
		private DialogInterface.OnClickListener mOnErrorDialogOkClick = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				if (mLovLines == null || mLovLines.length == 0) {
					// finish the activity here if we're unable to retrieve the LoV.
					finish();
				}
			}
		};
	};

	private void updateUI() {
		// Clears the list first, so a null or empty result leaves it empty instead of showing the
		// previous lookup.
		mAdapter.clear();
		if (mLovLines != null && mLovLines.length > 0) {
			for (int i = 0; i < mLovLines.length; i++) {
				mAdapter.add(mLovLines[i]);
			}
		}
	}

	/**
	 * The list passed in is the adapter's own backing list, so values reflects every clear and add
	 * made through the adapter.
	 */
	private class LovLineAdapter extends ArrayAdapter<DataCaptureLine> {
		private final List<DataCaptureLine> values;
		private final Context context;

		public LovLineAdapter(Context context, List<DataCaptureLine> values) {
			super(context, R.layout.lov_list_row, values);
			this.values = values;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rowView;
			// Reuses a recycled row when the list offers one and inflates a new one otherwise.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				rowView = (RelativeLayout) inflater.inflate(R.layout.lov_list_row, null);
			} else {
				rowView = (RelativeLayout) convertView;
			}
			DataCaptureLine data = values.get(position);
			TextView listTitle = ((TextView) rowView.findViewById(R.id.list_title));
			listTitle.setText(data.dataItemDescription);

			TextView listItem = ((TextView) rowView.findViewById(R.id.list_item));
			listItem.setText(data.dataItemValue);
			return rowView;
		}
	}

	private void showNotification(String notification, int notificationType) {
		NotificationView notificationView = (NotificationView) findViewById(R.id.notification);

		// strip a leading ORA error prefix from the message
		String[] temp = notification.split("ORA-[0-9]+:\\s*.*:\\s*");

		notificationView.setText(temp.length > 1 ? temp[1] : temp[0]);

		// Any other value is shown as info.
		switch (notificationType) {
		case NotificationView.NOTIFY_INFO:
			notificationView.setInfo(true);
			break;

		case NotificationView.NOTIFY_ERROR:
			notificationView.setError(true);
			break;

		case NotificationView.NOTIFY_SUCCESS:
			notificationView.setSuccess(true);
			break;

		default:
			notificationView.setInfo(true);
			break;
		}

		notificationView.setVisibility(View.VISIBLE);
	}

	private void hideNotification() {
		View notificationView = findViewById(R.id.notification);
		// findViewById returns null when the layout has no such view, and in that case the hide is
		// skipped.
		if (notificationView != null) {
			notificationView.setVisibility(View.GONE);
		}
	}

}
