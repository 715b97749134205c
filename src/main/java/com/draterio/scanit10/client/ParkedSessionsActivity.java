/*
 * Lists the user's parked sessions for the site passed in the SITE extra, and resumes one when it
 * is tapped. One task class serves both steps. A load sends only Site. A tap sends the session's
 * fields with Activate "true". onPostExecute then either starts ProcessActivity for the first
 * returned session, when its activate field is true, or appends the returned sessions to the list.
 */
package com.draterio.scanit10.client;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.draterio.scanit10.cloud.Session;
import com.draterio.scanit10.cloud.SessionProxy;
import com.draterio.scanit10.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ParkedSessionsActivity extends ListActivity {

	ProgressDialog mProgressDialog;
    ParkedSessionsAdapter mAdapter;
    Session[] mSessions;

	Context mContext;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        setContentView(R.layout.parked_sessions);

        mAdapter = new ParkedSessionsAdapter(mContext, new ArrayList<Session>());
		setListAdapter(mAdapter);

		// load parked sessions
		CloudRecord params = new CloudRecord();
		// The site comes from MenuActivity and may be null if no menu has loaded yet.
		params.addParam("Site", getIntent().getStringExtra("SITE"));
		new GetParkedSessionsAsyncTask(this, R.string.load_parked_sessions).execute(params);
    }

    @Override
	public void onStop() {
    	super.onStop();
    	// Finishing on stop means the list is not kept behind another screen. Returning from
    	// ProcessActivity therefore goes back to the menu, and a later visit loads the list again.
    	finish();
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);

    	// Adapter items are the Session objects returned by the last load.
    	Session selectedSession = (Session)this.getListAdapter().getItem(position);

    	// activate the selected parked session
		CloudRecord params = new CloudRecord();
		params.addParam("Id", selectedSession.id);
		params.addParam("ProcessId", selectedSession.processId);
		params.addParam("ConfigId", selectedSession.configId);
		params.addParam("ProcessName", selectedSession.processName);
		params.addParam("Site", selectedSession.site);
		// The response to this request is told apart from a plain list by its activate field,
		// checked in onPostExecute.
		params.addParam("Activate", "true");

		new GetParkedSessionsAsyncTask(this, R.string.load_parked_sessions).execute(params);
    }

    private void startProcess(long sessionId, String processId, String configId, String label, String site) {
		Intent intent = new Intent(this, ProcessActivity.class);
		// Passing the session id lets ProcessActivity resume this session rather than start a new
		// one.
		intent.putExtra("SESSION_ID", sessionId);
		intent.putExtra("PROCESS_ID", processId);
		intent.putExtra("CONFIG_ID", configId);
		intent.putExtra("PROCESS_NAME", label);
		intent.putExtra("SITE", site);
		startActivity(intent);
    }

    private class GetParkedSessionsAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, Session[]> {

		public GetParkedSessionsAsyncTask(Context context, Object progressMessage) {
			super(context, progressMessage);
		}

		@Override
		protected Session[] doInBackground(CloudRecord... params) {
			// Only page 0 of up to 400 sessions is requested.
			int pageSize = 400;
			int page = 0;

			SessionProxy proxy = new SessionProxy(mContext);
			proxy.setURLParameter("pageSize", Integer.toString(pageSize));
			proxy.setURLParameter("page", Integer.toString(page));

			Session[] sessions = null;

			try {
				// Each of the three caught exception types is reported through error(...), and the
				// result stays null.
				sessions = proxy.get("ScanIt.ParkedSession", params[0]);
			} catch (UnauthorizedException e) {
				error(e.getMessage());
			} catch (OfflineException e) {
				error(e.getMessage());
			} catch (CloudException e) {
				error(e.getMessage());
			}

			return sessions;
		}

		@Override
		protected void onPostExecute(Session[] result) {
			super.onPostExecute(result);

			// A null or empty result leaves the list as it is.
			if (result != null && result.length > 0) {
				mSessions = result;

				// Example: a response whose first session has activate "true" opens that session,
				// and the rest are not shown. With "false" or null, every session is appended.
				if (Boolean.parseBoolean(mSessions[0].activate)) {
					Session session = mSessions[0];
					startProcess(session.id, session.processId, session.configId, session.processName, session.site);
				} else {
					// Sessions are appended to what the adapter already holds.
					for (int i = 0; i < mSessions.length; i++) {
						mAdapter.add(mSessions[i]);
					}
				}
			}
		}
    }

    /**
     * Builds rows itself from parked_session_row, so the layout passed to super is not used for
     * drawing.
     */
    private class ParkedSessionsAdapter extends ArrayAdapter<Session> {

		private final List<Session> sessions;
		private final Context context;

		public ParkedSessionsAdapter(Context context, List<Session> values) {
			super(context, R.layout.parked_sessions, values);
			this.sessions = values;
			this.context = context;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RelativeLayout row;
			// A recycled row is reused when offered, and all three texts are set again for each
			// position.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = (RelativeLayout)inflater.inflate(R.layout.parked_session_row, null);
			} else {
				row = (RelativeLayout)view;
			}

			Session session = sessions.get(position);

			TextView title = (TextView)row.findViewById(R.id.row_title);
			// The title shows the numeric session id, and the second line reads "processName -
			// status".
			title.setText(String.valueOf(session.id));

			TextView item = (TextView)row.findViewById(R.id.row_item);
			item.setText(session.processName + " - " + session.status);

			TextView date = (TextView)row.findViewById(R.id.row_date);
			date.setText(session.date);

			return row;
		}
	}
}
