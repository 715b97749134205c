/*
 * Shows a server-supplied process menu as a list of buttons and lets the user move through its
 * folders and start processes. Every load goes through GetMenuAsyncTask with a CloudRecord
 * carrying Site, MenuId and FolderId, and its result is handed to buildMenu, which refills the
 * adapter. A row button either loads a sub-folder, first saving mMenuId, mFolderId and
 * mGrandParentId so that Back can reload the parent, or starts ProcessActivity. After each load
 * the returned feature list controls whether the parked-sessions option is enabled, and any
 * returned app key is saved in shared preferences.
 */
package com.draterio.scanit10.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.IFSAccount;
import com.draterio.scanit10.R;
import com.draterio.scanit10.cloud.ProcessMenu;
import com.draterio.scanit10.cloud.ProcessMenuProxy;
import com.draterio.scanit10.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuActivity extends ListActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	static final String TAG = MenuActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult. The preferences screen is started with CHANGE_USER.
	 */
	static final int CHANGE_USER = 1;
	/**
	 * Request code for SwitchSiteActivity, which returns the chosen site in the "RESULT" extra.
	 */
	static final int SWITCH_SITE = 0;
	/**
	 * Preference key for the app key returned by the server; read in onCreate and written in
	 * onPostExecute.
	 */
	public static final String SCANDIT_APP_KEY = "SCANDIT_APP_KEY";
	static final String COMPONENT_NOT_INSTALLED = "COMPONENTNOTINSTALLED";

	/** Currently connected site of server */
	private String mSite;

	private Context mContext;
	private ProcessMenuAdapter mAdapter;
	/**
	 * True while a folder below the root is shown; onKeyDown uses it to decide whether Back
	 * reloads a parent folder or leaves the screen.
	 */
	private Boolean mSubMenuActive = false;
	/**
	 * Static, and set from the current account in onCreate so it can be shown in the title.
	 */
	public static String userName = null;

	/**
	 * Folder currently shown; 0 is the root.
	 */
	private int mFolderId = 0;
	/**
	 * Menu id of the last opened folder, sent again when Back reloads its parent.
	 */
	private String mMenuId = "";
	private String mProcessId = "";
	/**
	 * Folder that Back returns to. It is written both when a folder is opened and while rows are
	 * drawn in getView.
	 */
	private int mGrandParentId = 0;
	private String scanditAppKey = null;
	SharedPreferences sharedPref;

	/**
	 * Feature flags from the last menu response; null until the first load completes, which keeps
	 * parked sessions disabled.
	 */
	private List<String> mFeatures;

	/**
	 * Drawable resource ids, resolved once in onCreate and used by the adapter for row icons.
	 */
	private int folder;
	private int configuration;
	private String menu_Id;

	/**
	 * Id to identify a storage permission request.
	 */
	private int REQUEST_STORAGE_PERMISSIONS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		mContext = getApplicationContext();

		folder = R.drawable.folder;
		configuration = R.drawable.configuration;

		// Starts with an empty list; buildMenu fills it after each load.
		mAdapter = new ProcessMenuAdapter(mContext, new ArrayList<HashMap<String, String>>());

		setListAdapter(mAdapter);

		// Dereferenced without a check, so a current account must already exist when this screen
		// opens.
		IFSAccount ifsAccount = AccountHelper.getCurrentAccount(mContext);
		userName = ifsAccount.getUserName();

		setTitle(getString(R.string.menu_label) + "   |   " + userName);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Null if no key has been stored yet.
		scanditAppKey = sharedPref.getString(SCANDIT_APP_KEY, null);

		// Lets the Button inside each row take focus and clicks, since navigation is handled by
		// the buttons and not by list item clicks.
		getListView().setItemsCanFocus(true);

		// load menu
		CloudRecord params = new CloudRecord();
		// The first load asks for the root (empty MenuId, FolderId 0) without a Site; buildMenu
		// then adopts the site the response names. Only this load asks for the app key.
		params.addParam("MenuId", "");
		params.addParam("FolderId", 0);
		params.addParam("RequestAppKey", "true");
		new GetMenuAsyncTask(this, R.string.load_menu).execute(params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while a sub-menu is shown reloads the parent folder, using the menu and grandparent
		// ids saved when the folder was opened, and keeps this screen open. Folder 0 is the root,
		// where Back leaves again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mSubMenuActive) {
			// Example: inside a folder whose grandparent is 5, Back loads folder 5 and stays in
			// sub-menu mode; with grandparent 0 it loads the root and the next Back leaves.
			mSubMenuActive = mGrandParentId != 0;
			// load menu
			CloudRecord params = new CloudRecord();
			params.addParam("Site", mSite);
			params.addParam("MenuId", mMenuId);
			params.addParam("FolderId", mGrandParentId);
			params.addParam("ProcessId", "");
			params.addParam("RequestAppKey", "false");
			new GetMenuAsyncTask(this, R.string.load_menu).execute(params);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so backing out of either screen changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SWITCH_SITE:
				String result = data.getStringExtra("RESULT");

				// A null or empty result keeps the current site and menu.
				if (!TextUtils.isEmpty(result)) {
					mSite = result;
					// A new site always restarts at its root menu.
					mSubMenuActive = false;
					// reload list
					CloudRecord params = new CloudRecord();
					params.addParam("Site", mSite);
					params.addParam("MenuId", "");
					params.addParam("FolderId", 0);
					params.addParam("RequestAppKey", "false");
					new GetMenuAsyncTask(this, R.string.load_menu).execute(params);
				}

				break;
			case CHANGE_USER:
				Intent login = new Intent(this, LoginActivity.class);
				this.startActivity(login);
				finish();

				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_menu, menu);

		// Runs each time the options menu is rebuilt, including after invalidateOptionsMenu, so
		// the parked-sessions state follows the latest mFeatures.
		setMenuOptionsEnabled(menu, true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_item_switch_site:
			intent = new Intent(this, SwitchSiteActivity.class);
			intent.putExtra("SITE", mSite);
			startActivityForResult(intent, SWITCH_SITE);
			break;

		case R.id.menu_item_parked_sessions:
			intent = new Intent(this, ParkedSessionsActivity.class);
			intent.putExtra("SITE", mSite);
			startActivity(intent);
			break;

		case R.id.menu_item_about:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			this.startActivity(aboutIntent);
			break;

		case R.id.menu_item_preferences:
			Intent i = new Intent(this, PreferenceActivity.class);
			// When preferences finish with RESULT_OK, the login screen opens and this screen closes.
			startActivityForResult(i, CHANGE_USER);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_STORAGE_PERMISSIONS) {
			// Received permission result for storage permission.
			Log.i("PermissionExStoragee", "Received response for Storage permission request.");
			// Check if the permission has been granted
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted
				Log.i("PermissionExStoragee", "Storage permission has now been granted");
			} else {
				// Permission request was denied.
				Log.i("PermissionExStoragee", "Storage permission was NOT granted.");
				Toast.makeText(this, R.string.external_storage_perm_warning, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Replaces the list with the items of one loaded menu. If the menu is empty, it offers to
	 * switch site. It then requests the storage write permission whenever it is not yet granted,
	 * so the request is made after every load until it is granted.
	 */
	public void buildMenu(ProcessMenu menu) {
		mAdapter.clear();

		List<HashMap<String, String>> menuItems = menu.items;
		// The site is adopted from the response only when none is set. A site chosen through
		// SwitchSiteActivity therefore survives later reloads.
		mSite = (mSite == null)?menu.site:mSite;
		for (int i = 0; i < menuItems.size(); i++) {
			// add process to adapter
			mAdapter.add(menuItems.get(i));
		}

		// Yes opens SwitchSiteActivity as the menu option does; No only closes the dialog.
		if(menuItems.isEmpty()) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	Intent intent = new Intent(MenuActivity.this, SwitchSiteActivity.class);
			    		intent.putExtra("SITE", mSite);
			    		startActivityForResult(intent, SWITCH_SITE);
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_processes).setPositiveButton(R.string.general_yes, dialogClickListener)
			    .setNegativeButton(R.string.general_no, dialogClickListener).show();
		}


		if (checkExternalStoragePermissions(this)) {
			// Already granted: nothing to ask.
			return;
		}

		String[] permissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		ActivityCompat.requestPermissions(this, permissions, REQUEST_STORAGE_PERMISSIONS);

	}

	/**
	 * Static so that it can be called with any Context.
	 */
	public static boolean checkExternalStoragePermissions(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Starts a process with the current site, and without a session id, unlike a resumed parked
	 * session.
	 */
	public void startProcess(String processId, String configId, String label) {
		Intent intent = new Intent(mContext, ProcessActivity.class);
		intent.putExtra("PROCESS_ID", processId);
		intent.putExtra("CONFIG_ID", configId);
		intent.putExtra("PROCESS_NAME", label);
		intent.putExtra("SITE", mSite);
		startActivity(intent);
	}

	/**
	 * Fetches a menu for the CloudRecord it is given. Only the first record is sent.
	 */
	private class GetMenuAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, ProcessMenu[]> {

		public GetMenuAsyncTask(Context context, Object progressMessage) {
			super(context, progressMessage);
		}

		@Override
		protected ProcessMenu[] doInBackground(CloudRecord... params) {
			// Only page 0 of up to 400 entries is requested.
			int pageSize = 400;
			int page = 0;

			ProcessMenuProxy menuProxy = new ProcessMenuProxy(mContext);
			menuProxy.setURLParameter("pageSize", Integer.toString(pageSize));
			menuProxy.setURLParameter("page", Integer.toString(page));

			ProcessMenu[] menus = null;
			try {
				menus = menuProxy.get("ScanIt.ProcessMenu", params[0]);
			}
			catch (Exception e) {
				// error(...) reports the failure, and menus stays null, so onPostExecute changes
				// nothing.
				error(e.getMessage());
			}

			return menus;
		}

		@Override
		protected void onPostExecute(ProcessMenu[] result) {
			super.onPostExecute(result);
			// Only the first returned menu is used, which assumes a non-null result has at least
			// one element.
			if (result != null) {
				MenuActivity.this.buildMenu(result[0]);
				// A key is stored only when the response carries one; otherwise the previously
				// stored key is kept.
				if(result[0].scanditAppKey != null){
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString(SCANDIT_APP_KEY, result[0].scanditAppKey);
					editor.commit();
				}
				getListView().setSelection(0);
				mFeatures = result[0].features;

				//enable/disable PARKEDSESSION
				ActivityCompat.invalidateOptionsMenu(MenuActivity.this);
			}
		}
	}

	/**
	 * Switch site always gets the requested state. Parked sessions gets it only when mFeatures
	 * contains "PARKEDSESSION". For example, features ["PARKEDSESSION"] with state true enables
	 * both options, while null features leave parked sessions disabled.
	 */
	private void setMenuOptionsEnabled(Menu menu, boolean state) {
		menu.findItem(R.id.menu_item_switch_site).setEnabled(state);

		if (mFeatures == null || !mFeatures.contains("PARKEDSESSION")) {
			state = false;
		}

		menu.findItem(R.id.menu_item_parked_sessions).setEnabled(state);
	}

	/**
	 * Draws one button per menu row. Rows are maps keyed by LABEL, SUB_MENU, CAPTURE_MENU_ID,
	 * CAPTURE_FOLDER_ID, CAPTURE_GRAND_PARENT_ID, PROCESS_ID and CONFIG_ID.
	 */
	private class ProcessMenuAdapter extends ArrayAdapter<HashMap<String, String>> {

		List<HashMap<String, String>> mValues;

		public ProcessMenuAdapter(Context ctx, List<HashMap<String, String>> values) {
			super(ctx, R.layout.menu_row, values);
			this.mValues = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final String label = mValues.get(position).get("LABEL");
			final String hasSubMenu = mValues.get(position).get("SUB_MENU");
			final String menuId = mValues.get(position).get("CAPTURE_MENU_ID");

			final int grandParentId;
			if (TextUtils.isEmpty(mValues.get(position).get("CAPTURE_GRAND_PARENT_ID"))) {
				grandParentId = mGrandParentId;
			} else {
				// Throws NumberFormatException if the value is not an integer.
				grandParentId = Integer.parseInt(mValues.get(position).get("CAPTURE_GRAND_PARENT_ID"));
			}
			mGrandParentId = grandParentId;

			final int folderId;
			// A missing folder id falls back to 0, the root.
			if (TextUtils.isEmpty(mValues.get(position).get("CAPTURE_FOLDER_ID"))) {
				folderId = 0;
			} else {
				folderId = Integer.parseInt(mValues.get(position).get("CAPTURE_FOLDER_ID"));
			}

			final String processId = mValues.get(position).get("PROCESS_ID");

			final String ConfigTemp = mValues.get(position).get("CONFIG_ID");
			final String configId;
			// Null or empty becomes "", so the CONFIG_ID extra is never null.
			if( TextUtils.isEmpty(ConfigTemp)) {
				configId = "";
			} else {
				configId = ConfigTemp;
			}

			LinearLayout view;
			// Reuses a recycled row when one is offered, so every button property set below must
			// be set again for each position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (LinearLayout)inflater.inflate(R.layout.menu_row, null);
			} else {
				view = (LinearLayout)convertView;
			}

			Button btn = (Button)view.findViewById(R.id.menu_button);

			btn.setEnabled(true);
			// Clearing the transformation shows the label exactly as received, for example without
			// the button style's all-caps.
			btn.setTransformationMethod(null);

			// Icons are set only for rows with a menu id: a folder when SUB_MENU parses as true,
			// ignoring case, and a configuration icon otherwise.
			if (!TextUtils.isEmpty(menuId)) {
				// folder icon
				if (Boolean.parseBoolean(hasSubMenu)) {
					btn.setCompoundDrawablesWithIntrinsicBounds(folder, 0, 0, 0);
				// configuration icon
				} else {
					btn.setCompoundDrawablesWithIntrinsicBounds(configuration, 0, 0, 0);
				}
			}

			btn.setText(mValues.get(position).get("LABEL"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// SUB_MENU "true" opens the folder. Any other value, including null, starts
					// the process.
					if (Boolean.parseBoolean(hasSubMenu)) {
						// menu params
						CloudRecord params = new CloudRecord();
						// The navigation state is saved before the load so that onKeyDown can
						// rebuild the parent request from mMenuId and mGrandParentId.
						mGrandParentId = mFolderId;
						mFolderId = folderId;
						mProcessId = processId;
						mMenuId = menuId;

						mGrandParentId = grandParentId;
						params.addParam("ProcessId", processId);
						params.addParam("Site", mSite);
						params.addParam("MenuId", menuId);
						params.addParam("FolderId", folderId);
						params.addParam("RequestAppKey", "false");

						// Set before the load finishes, so Back right after the tap already goes
						// up a level.
						mSubMenuActive = true;

						// load menu
						new GetMenuAsyncTask(MenuActivity.this, R.string.load_menu).execute(params);
					} else {
						startProcess(processId, configId, label);
					}
				}
			});

			return view;
		}
	}
}
