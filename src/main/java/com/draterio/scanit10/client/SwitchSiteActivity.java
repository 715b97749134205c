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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit10.R;
import com.draterio.scanit10.cloud.Site;
import com.draterio.scanit10.cloud.SiteProxy;
import com.draterio.scanit10.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a list of sites which a user can select a site from. The owner of this activity
 * will get a result value with RESULT_OK if a site is selected. The return key of the
 * intent is RESULT, it contains a site name. The input value for the activity supplied
 * with key SITE. If present an item in list will be marked as the preselected value. 
 */
public class SwitchSiteActivity extends ListActivity {
		
	SwitchSiteAdapter mAdapter;
	Context mContext;
	ProgressDialog mProgressDialog;
	Site[] mSiteLines;
	String mSite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context, not the activity, is used for the adapter, its row inflater and
		// the site proxy.
		mContext = this.getApplicationContext();
		setContentView(R.layout.switch_site);
		// May be null when no SITE extra is given; then no row gets a check mark.
		mSite = getIntent().getStringExtra("SITE");
		
		// Starts empty and is filled when the site request returns. ArrayAdapter keeps this same
		// list, so the adapter's values field sees every added site.
		mAdapter = new SwitchSiteAdapter(mContext, new ArrayList<Site>());
		setListAdapter(mAdapter);
		
		// An empty filter record, so the request is not narrowed by any field.
		CloudRecord filter = new CloudRecord();
		new GetSitesAsyncTask(this, R.string.load_sites).execute(new CloudRecord[] {filter});
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The selected row's contract becomes the result. The list is redrawn to move the check
		// mark, but the activity finishes straight away.
		mSite = ((Site)(getListAdapter().getItem(position))).getContract();
		mAdapter.notifyDataSetChanged();
		returnResult();
	}
	
	/**
	 * Return the result to the caller.
	 */
	private void returnResult() {
		Intent data = new Intent();
		// A null site is returned as "", so RESULT is always a string.
		data.putExtra("RESULT", mSite==null?"":mSite );
		setResult(RESULT_OK,data);
		finish();
	}
	
	/**
	 * Adapter to help inserting data from Site values.
	 * 
	 */
	private class SwitchSiteAdapter extends ArrayAdapter<Site> {
		private final List<Site> values;
		private final Context context;
		
		public SwitchSiteAdapter(Context context, List<Site> values) {
			super(context, R.layout.switch_site_row, values);
			this.values = values;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rowView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (RelativeLayout) inflater.inflate(R.layout.switch_site_row, null);
			}
			else {
				rowView = (RelativeLayout) convertView;
			}
			
			Site data = values.get(position);
			((TextView)rowView.findViewById(R.id.row_title)).setText(data.contract);
			((TextView)rowView.findViewById(R.id.row_item)).setText(data.description);
			ImageView row_image = (ImageView)rowView.findViewById(R.id.row_image);
			// Recycled rows may still show the check mark of another site, so the image is cleared
			// before being set again.
			row_image.setImageDrawable(null);
			// Matches on contract, the same value returned as RESULT.
			if (mSite!=null && mSite.equals(data.contract)) {
				row_image.setImageDrawable(getResources().getDrawable(R.drawable.checked));
			}
			
			return rowView;
		}
		
	}
	
	/**
	 * Call the server to get a list of sites that the user has access to. 
	 *
	 */
	private class GetSitesAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, Site[]> {

		public GetSitesAsyncTask(Context context, Object progressMessage) {
			super(context, progressMessage);
		}

		@Override
		protected Site[] doInBackground(CloudRecord... params) {
			// One request of up to 400 sites; any sites beyond the first page are not fetched.
			int PAGESIZE = 400;
			int PAGE = 0;
			SiteProxy proxy = new SiteProxy(mContext);	
			proxy.setURLParameter("pageSize", Integer.toString(PAGESIZE));
			proxy.setURLParameter("page", Integer.toString(PAGE));
			
			try {
				return proxy.get("ScanIt.SwitchSite", params[0]);
			} catch (UnauthorizedException e) {
				error(e.getMessage());
				return null;
			} catch (OfflineException e) {
				error(e.getMessage());
				return null;
			} catch (CloudException e) {
				error(e.getMessage());
				return null;
			}
		}		

		@Override
		protected void onPostExecute(Site[] result) {
			super.onPostExecute(result);
			// Null after a failed request; the list then stays empty. Each add refreshes the
			// adapter.
			if (result != null) {
				mSiteLines = result;					
				for (int i=0;i<mSiteLines.length;i++) {
					mAdapter.add(mSiteLines[i]);
				}
			}
		}
		
	}

}
