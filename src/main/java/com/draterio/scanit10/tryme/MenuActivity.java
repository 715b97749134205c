/*
 * Shows the TryMe process menu as a list of buttons built from TryMeUtil.getMenu, where each entry
 * is a map with PROCESS_ID, CONFIG_ID and LABEL keys. Only the COUNT_PART entry gets an enabled
 * button, and pressing it launches ProcessActivity with that entry's ids, its label and the
 * remembered site. The options menu opens preferences or the about screen, with site switching and
 * parked sessions disabled. When preferences return RESULT_OK, the activity hands over to
 * LoginActivity and closes.
 */
package com.draterio.scanit10.tryme;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.scanit10.R;
import com.draterio.scanit10.client.LoginActivity;
import com.draterio.scanit10.client.PreferenceActivity;
import com.draterio.scanit10.cloud.ProcessMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * For now following the Android format and using the options menu 
 * to deal with other screens to allow swapping context.
 * See android.app.Activity.onCreateOptionsMenu(Menu menu)
 */
public class MenuActivity extends ListActivity {

	static final String TAG = MenuActivity.class.getSimpleName();
	
	ProcessMenuAdapter mAdapter;
	Context mContext;
	ProgressDialog mProgressDialog;
	/**
	 * Site taken from the first menu built and sent as the SITE extra to every process started.
	 */
	String mSite;
	
	/**
	 * Request code that routes the preferences result back to onActivityResult.
	 */
	static final int CHANGE_USER = 1;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.menu);
    	setTitle(getString(R.string.menu_label_tryme));

    	mContext = getApplicationContext();
    	
    	// Initialize the adapter
    	mAdapter = new ProcessMenuAdapter(mContext, new ArrayList<HashMap<String,String>>());
    	setListAdapter(mAdapter);
    	
    	// Set up the list
    	ListView list = getListView();
    	list.setItemsCanFocus(true);
    	list.setSelection(0);

    	// The menu is loaded synchronously in onCreate and passed straight to buildMenu.
    	ProcessMenu result = TryMeUtil.getMenu(mContext);
        buildMenu(result);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_menu, menu);
        menu.findItem(R.id.menu_item_switch_site).setEnabled(false);	// not supported in the TryMe version
        menu.findItem(R.id.menu_item_parked_sessions).setEnabled(false);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;

    	switch (item.getItemId()) {
    	case R.id.menu_item_preferences:
    		Intent preferences = new Intent(this, PreferenceActivity.class);
    		startActivityForResult(preferences, CHANGE_USER);
    		break;
    	case R.id.menu_item_about:
    		Intent aboutIntent = new Intent(this, AboutActivity.class);
    		startActivity(aboutIntent);
    		break;
    	default:
    		// Unknown items fall through to the framework so its default handling still applies.
    		handled = super.onOptionsItemSelected(item);
    	}

    	return handled;
    }
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled preferences leave the user on this menu; only an OK result forces a new login.
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    		case CHANGE_USER:
        		Intent login = new Intent(this, LoginActivity.class);
        		startActivity(login);
        		this.finish();
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Build the list from the items of a process menu.
     * @param menu the process menu holding the menu items and the site
     */
    public void buildMenu(ProcessMenu menu) {
    	
    	mAdapter.clear();
    	List<HashMap<String,String>> menuItems = menu.items;
    	
    	// Once set, the site is kept even if a later menu carries a different one.
    	mSite = mSite == null ? menu.site : mSite;
    	
    	for (int i=0; i<menuItems.size(); i++)
    		mAdapter.add(menuItems.get(i));

    	// An empty menu still clears the list, then warns the user with a long toast.
    	if (menuItems.isEmpty())
            Toast.makeText(MenuActivity.this, getResources().getString(R.string.missing_processes), Toast.LENGTH_LONG).show();
    }    
    
    /**
     * Starts the process screen for one menu entry; the extras carry the row's ids and label plus
     * the site kept in mSite.
     */
    public void startProcess(String processId, String configId, String label) {
    	Intent intent = new Intent(mContext, ProcessActivity.class);
        intent.putExtra("PROCESS_ID", processId);
        intent.putExtra("CONFIG_ID", configId);
        intent.putExtra("PROCESS_NAME", label);
        intent.putExtra("SITE", mSite);
        startActivity(intent);    	
    }

    /*
     * Nested class that defines the Adapter for showing the process menu information
     */
   private class ProcessMenuAdapter extends ArrayAdapter<HashMap<String,String>> {
	
		/**
		 * Same list object that was passed to the ArrayAdapter, so add and clear on the adapter
		 * change what getView reads here.
		 */
		List<HashMap<String, String>> values;
	
	    public ProcessMenuAdapter(Context ctx, List<HashMap<String, String>> values) {
	        super(ctx, R.layout.menu_row, values);
	        this.values = values;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	
	    	// Declared final so the click listener below can capture this row's values.
	    	final String processId;
	    	final String configId;
	    	final String label;
	    	
	        processId = values.get(position).get("PROCESS_ID");
	        configId = values.get(position).get("CONFIG_ID");
	        label = values.get(position).get("LABEL");
	    	
	        LinearLayout v = null;
	    	
	    	// Re-use old view if it already exists
	    	if (convertView == null) {
	    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		v = (LinearLayout) inflater.inflate(R.layout.menu_row, null);
	    	} else {
	    		v = (LinearLayout) convertView;
	    	}
	
	        Button btn = (Button) v.findViewById(R.id.menu_button);
	
	        // A row whose PROCESS_ID is "COUNT_PART" gets a clickable button; any other id shows a
	        // disabled one.
	        if (!processId.equals("COUNT_PART")) {
	            btn.setEnabled(false);
	        } else {
	            btn.setEnabled(true);
	        }
	        
	        // Assign the label for this button
	        btn.setText(values.get(position).get("LABEL"));
	
	        // The listener is replaced on every call because a recycled row would otherwise keep
	        // the previous row's ids.
	        btn.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View view) {
	
	            	startProcess(processId, configId, label);
	            }
	        });
	
	        return v;
	    }
	}


}
