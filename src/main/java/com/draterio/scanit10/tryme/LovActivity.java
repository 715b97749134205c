package com.draterio.scanit10.tryme;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.draterio.scanit10.R;
import com.draterio.scanit10.cloud.DataCaptureLine;
import com.draterio.scanit10.util.Progress;

import java.util.ArrayList;
import java.util.List;

/**
 * The Data Item list of values (LOV) activity for the TryMe! version of the app.
 * Locates all possible LOV options for the selected data item.
 */
public class LovActivity extends ListActivity {

	LovLineAdapter mAdapter;
	Context mContext;
	ProgressDialog mProgressDialog;
	
	DataCaptureLine[] mLovLines = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	mContext = getApplicationContext();
    	
        // Add any extra state info from the parent activity
    	Intent intent = this.getIntent();
    	
    	// Set up the UI
    	setContentView(R.layout.lov);
    	setTitle(getString(R.string.lov_label_tryme));
    	
    	mAdapter = new LovLineAdapter(mContext, new ArrayList<DataCaptureLine>());
    	setListAdapter(mAdapter);
    	
    	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	
    	TextView text;
    	text = (TextView) findViewById(R.id.label_data_item);
    	text.setText(intent.getStringExtra("DATA_ITEM"));
    	
    	// Falls back to a plain text keyboard when the caller sends no INPUTTYPE.
    	int inputType = intent.getIntExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
    	TextView textInput = (TextView) findViewById(R.id.input_search);
    	
    	// Set the keyboard used based on the input type
    	textInput.setInputType(inputType);
    	
    	// Handle the ENTER (note: not DONE!) press on the keyboard
    	// to initiate the information lookup.
    	textInput.setOnKeyListener(new View.OnKeyListener() {
    	    public boolean onKey(View view, int keyCode, KeyEvent event) {
    	        
    	    	boolean consumed = false;
    	    	
    	    	// If the keyUp event was the "ENTER" (not DONE) button on the keyboard,
    	    	// do the lookup.
    	    	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
	    	    		performLookup();
	    	    		consumed = true;
    	    	}
    	    	
    	        return consumed;
    	    }
    	});

    	// The list is filled before anything is typed. lov() takes no search text, so every lookup
    	// returns the same lines whatever was entered.
    	performLookup();
    }
    
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // The description goes back as the result, not dataItemValue.
        String result = ((DataCaptureLine) getListAdapter().getItem(position)).dataItemDescription;
    	mAdapter.notifyDataSetChanged();
		Intent i = new Intent();
		// A null description is returned as an empty string, so the caller always gets a non-null
		// RESULT.
		if (result == null)
			result = "";
		i.putExtra("RESULT", result);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Runs on the UI thread. The progress dialog is shown and dismissed within this one call.
	 */
	private void performLookup() {
		Progress.show(this, R.string.lov_data);
		mLovLines = TryMeUtil.lov();
		updateUI();
		Progress.dismiss();
	}

	private void updateUI() {
		// Clearing first makes a repeated lookup replace the rows instead of appending. A null or
		// empty result leaves the list empty.
		mAdapter.clear();
    	if (mLovLines != null && mLovLines.length > 0)
    		for (int i=0; i<mLovLines.length; i++)
    			mAdapter.add(mLovLines[i]);
	}

	/**
	 * values is the adapter's own backing list, so values.get(position) matches getItem(position).
	 */
	private class LovLineAdapter extends ArrayAdapter<DataCaptureLine> {
		private final Context context;
	    private final List<DataCaptureLine> values;

	    public LovLineAdapter(Context context, List<DataCaptureLine> values) {
	        super(context, R.layout.lov_list_row, values);
	        this.values = values;
	        this.context = context;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	RelativeLayout rowView;
	    	
	    	// Re-use old view if it already exists
	    	if (convertView == null) {
	    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		rowView = (RelativeLayout) inflater.inflate(R.layout.lov_list_row, null);
	    	} else {
	    		rowView = (RelativeLayout) convertView;
	    	}

	    	DataCaptureLine data = values.get(position);
	    	
	    	// Render the data from the DataCaptureLine object
	    	TextView text = (TextView) rowView.findViewById(R.id.list_title);
	    	text.setText(data.dataItemDescription);
	    	
	    	text = (TextView) rowView.findViewById(R.id.list_item);
	    	text.setText(data.dataItemValue);
	    	
	    	return rowView;
	    }
	}

}
