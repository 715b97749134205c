package com.draterio.scanit10.tryme;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.draterio.apputils.AboutActivity;
import com.draterio.scanit10.R;
import com.draterio.scanit10.client.NotificationView;
import com.draterio.scanit10.cloud.DataCaptureLine;
import com.draterio.scanit10.util.Progress;
import com.draterio.scanit10.util.TimePickerFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ProcessActivity extends FragmentActivity {

	private static final int DATE_FORMAT = 1;

	private static final int DATETIME_FORMAT = 0;

	private static final int INTERNAL_DATE = 0;

	private static final int LOCALIZED_DATE = 1;
	
	public static final boolean hasNfc = Build.VERSION.SDK_INT >= 10;
	
	@TargetApi(10)
	private void showNfcSettings() {
		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
		if (nfcAdapter == null) {
			// Don't show any instructions
		} else if (nfcAdapter.isEnabled()) {
			// No settings to show
		} else {
	        Toast.makeText(this, R.string.nfc_settings, Toast.LENGTH_LONG).show();
	    }
	}
	
	@TargetApi(9)
	private void handleNFCIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			if (TextUtils.isEmpty(mProcessId)) {
				// This activity was launched only to catch this intent, restart the main menu
				Intent intentMain = new Intent(this, MenuActivity.class);
				startActivity(intentMain);
				finish();
			} else {
			    Parcelable[] payload = intent
			            .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			    // Only the first record of the first NDEF message is used; its raw payload becomes
			    // the value and is saved at once.
			    NdefMessage ndefMsg = (NdefMessage) payload[0];
			    String nfcResult = new String(ndefMsg.getRecords()[0].getPayload());
			    if (nfcResult != null) {
			        mDataItemValue.setText(nfcResult);
			        save();
			    }
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Tags read while the activity is already open arrive here rather than through onCreate.
		if (hasNfc) handleNFCIntent(intent);
	}
    
	private static final int LOV_RESULT = 0;
	private static final int NOTIFY_INFO = 0;
	private static final int NOTIFY_ERROR = 1;
	private static final int NOTIFY_SUCCESS = 2;
	String mProcessId, mProcessName, mSite;
	DataCaptureLine mCaptureLine = null;
	int mCurrentSessionId;
	TextView mDataItemLabel;
	EditText mDataItemValue;
	Context mContext;
	boolean mSessionCompleted;
	GregorianCalendar mCalendar;
	int mDateFormat;
	SimpleDateFormat mDefaultDateFormat;
	Button mBtnSave, mBtnUndo, mBtnNext;
	ImageButton mBtnScan, mBtnLov, mBtnCal, mBtnPhoto;
	ProgressDialog mProgressDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mProcessId = intent.getStringExtra("PROCESS_ID");
        mSite = intent.getStringExtra("SITE");
        mProcessName = intent.getStringExtra("PROCESS_NAME");
        mCurrentSessionId = intent.getIntExtra("SESSION_ID", 0);
        
        // Set the layout
        setContentView(R.layout.process);
        setTitle(getString(R.string.process_label_tryme));
        
        // Set context
        mContext = getApplicationContext();
        
        mDataItemLabel = (TextView) findViewById(R.id.label_data_item);
        mDataItemValue = (EditText) findViewById(R.id.input_process);
        // The no-argument SimpleDateFormat uses the default locale's short date-time pattern;
        // DATETIME values are parsed and shown in it, DATE values use DateFormat.SHORT instead.
        mDefaultDateFormat = new SimpleDateFormat();
        
        mDataItemValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean handled = true;
                // Enter saves only on key-up and only while Save is enabled, so it does nothing
                // while the list of values is open; key-down events are passed on.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && mBtnSave.isEnabled()) {
                	save();
                } else if (keyCode == KeyEvent.KEYCODE_CAMERA && event.getAction() == KeyEvent.ACTION_UP) {
                	scan();
                } else {
                	handled = false;
                }
                return handled;
            }
        });
        
        // Initialize action buttons
        initActions();
        
		// Initialize NFC handling
        initNfc();
        // A tag without a process id has already sent the user to the menu.
        if (isFinishing()) {
        	return;
        }
		
		// Initiate or restore session
		initializeOrRestoreSession();
		
		// Only on a fresh start: after recreation the launch intent still carries the tag action,
		// and handling it again would save the same tag a second time.
		if (hasNfc && savedInstanceState == null) {
			handleNFCIntent(getIntent());
		}
    }

	/**
	 * Initialize required NFC handling if the device supports it.
	 */
	private void initNfc() {
		if (hasNfc) {
			showNfcSettings();
			String action = getIntent().getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) &&
					TextUtils.isEmpty(mProcessId)) {
				// This activity was launched only to catch this intent, restart the main menu
				Intent intentMain = new Intent(this, MenuActivity.class);
				startActivity(intentMain);
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case LOV_RESULT:
			if (resultCode == RESULT_OK) {
				String result = intent.getStringExtra("RESULT");
				if (!result.equals("")) {
					mBtnLov.setEnabled(false);
					mDataItemValue.setText(result);
					save();
				} else {
					mBtnSave.setEnabled(true);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// The LOV button disabled Save before starting the list; a cancel turns it back
				// on. A picked value is saved and updateUI then sets the buttons again.
				mBtnSave.setEnabled(true);
			}
			break;
		case IntentIntegrator.REQUEST_CODE:
			// Any result except a cancel is passed to the zxing parser; it returns null when the
			// result does not belong to a scan.
			if (resultCode != RESULT_CANCELED) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanResult != null) {
					mDataItemValue.setText(scanResult.getContents());
					save();
				}
			}
			break;
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Handed to initializeOrRestoreSession when the screen is recreated, so the session goes on.
		return mCaptureLine;
	}

	@Override
	protected void onPause() {
		if (mCaptureLine != null) {
			// Make sure we store the dataitem value contents in case the applicaction resumes
			mCaptureLine.dataItemValue = mDataItemValue.getText().toString();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mCaptureLine != null) {
			// A progress dialog left open from before the pause is closed once a capture line
			// exists.
			Progress.dismiss();
		}
		super.onResume();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.process_menu, menu);
        // The process info entry is always shown disabled.
        menu.findItem(R.id.menu_item_process_info).setEnabled(false);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_item_about:
        	Intent about = new Intent(this, AboutActivity.class);
        	startActivity(about);
            break;
        }
        // The About screen is started, and the item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Initialize gui actions for the session
     */
    private void initActions() {
    	mBtnSave = (Button) findViewById(R.id.action_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
        });

		mBtnUndo = (Button) findViewById(R.id.action_undo);
		mBtnUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				undo();
			}
        });

		mBtnNext = (Button) findViewById(R.id.action_next);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
        });
		
		mBtnScan = (ImageButton) findViewById(R.id.action_scan);
		mBtnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scan();
			}
        });

		mBtnLov = (ImageButton) findViewById(R.id.action_lov);
		mBtnLov.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disable save button while the list of values is open
				mBtnSave.setEnabled(false);
				lov();
			}
        });

		mBtnCal = (ImageButton) findViewById(R.id.action_cal);
		mBtnCal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCalendar = new GregorianCalendar();
				try {
					Date date;
					//If the input type is DATETIME, default format will be used, else localized one.
					if (mDateFormat == DATETIME_FORMAT) {
						date = mDefaultDateFormat.parse(mDataItemValue.getText().toString());
					} else {
						date = DateFormat.getDateInstance(DateFormat.SHORT).parse(mDataItemValue.getText().toString());						
					}
					mCalendar.setTime(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	    		if (mDateFormat == DATETIME_FORMAT || mDateFormat == DATE_FORMAT) {
	    			TimePickerFragment.newInstance(mCalendar.getTimeInMillis()).show(getSupportFragmentManager(), "timepicker");	    			
	    		}
			}
        });

        mBtnPhoto = (ImageButton) findViewById(R.id.action_photo);

    }
    
    /**
     * Initiate scanning for barcodes
     */
    private void scan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }
    
    /**
     * Initiate or restore a previous session.
     */
    private void initializeOrRestoreSession() {
        
        // Is there any previous state data to restore?
        Object data = getLastCustomNonConfigurationInstance();
        // A DataCaptureLine kept over a configuration change is reused, so no new process is
        // started with TryMeUtil.
        if (data != null && data instanceof DataCaptureLine) {
        	// Restore state data
        	mCaptureLine = (DataCaptureLine) data;
        }

        if (mCaptureLine == null) {
            Progress.show(this, R.string.initiate_session);
            mCaptureLine = TryMeUtil.initiateProcess(mProcessId);
            Progress.dismiss();
            updateUI();
        } else {
            updateUI();
        }
        
    }
    
    /**
     * Updates the view after a session transition
     */
    private void updateUI() {
    	
    	if (mCaptureLine != null) {
    		DataCaptureLine dataRecord = mCaptureLine;
    		
    		
	    	// Check if the session has completed
	    	mSessionCompleted = (dataRecord.sessionCompleted == null) ? false : (dataRecord.sessionCompleted.equals("TRUE"));
	        
			boolean newSessionId;
	    	// Check if this is a new session by comparing new session id with the current one, except for the first time session id will be zero, so jump to updating UI
			if (mCurrentSessionId == 0) {
				newSessionId = false;
			} else if (dataRecord.sessionId != mCurrentSessionId) {
				newSessionId = true;
			} else {
				newSessionId = false;
			}
			
	    	// Check if a new process has started, session is not completed and it's a new session id
			if (!mSessionCompleted && newSessionId) {
				mProcessName = dataRecord.processName;
				mProcessId = dataRecord.processId;
				mCurrentSessionId = dataRecord.sessionId;
	    	}
	
			mCurrentSessionId = dataRecord.sessionId;
	
			// Update data item label
			if (dataRecord.dataItemDescription != null) {
				mDataItemLabel.setText(dataRecord.dataItemDescription);
			}
    		
			// Clear input field
			mDataItemValue.setText("");
			mDateFormat = "DATE".equals(dataRecord.dataType) ? DATE_FORMAT : DATETIME_FORMAT;

			// A stored value is shown unchanged. Only a default is converted from the internal
			// date form, and the whole text is selected so typing replaces it.
			if (dataRecord.dataItemValue != null) {
				mDataItemValue.setText(dataRecord.dataItemValue);
			} else {
				// Update data item value according to it's type
				if (!TextUtils.isEmpty(dataRecord.dataItemDefault)) {
					if ("DATE".equals(dataRecord.dataType) || "DATETIME".equals(dataRecord.dataType)) {
						mDataItemValue.setText(formatDateAndTime(dataRecord.dataItemDefault, LOCALIZED_DATE));
					} else {
						mDataItemValue.setText(dataRecord.dataItemDefault);
					}
				}
				// Highlight / select all
				mDataItemValue.selectAll();
			}
			
			setInputType(dataRecord);
			
			// Only one message is shown, with info taking priority over error, then success.
			if (!TextUtils.isEmpty(dataRecord.info)) {
				showNotification(dataRecord.info, NOTIFY_INFO);
			} else if (!TextUtils.isEmpty(dataRecord.error)) {
				showNotification(dataRecord.error, NOTIFY_ERROR);
			} else if (!TextUtils.isEmpty(dataRecord.success)) {
				showNotification(dataRecord.success, NOTIFY_SUCCESS);
			} else {
				hideNotification();
			}
			
			toggleActions(dataRecord);
	
			// Auto LOV if forced
			if (dataRecord.lovForced != null && dataRecord.lovForced.equals("TRUE")) {
				lov();
			}
			
			populateView();
            
        }
        
    }
    
    /**
     * String format date and datetime according to data item type.
     * @param string date string, in yyyy-MM-dd-HH.mm.ss format for LOCALIZED_DATE or in localized format for INTERNAL_DATE
     * @param type INTERNAL_DATE or LOCALIZED_DATE target format
     * @return String date string according to selected format, or null if parsing fails
     */
    private String formatDateAndTime(String string, int type) {
    	// Internal form: year-month-day, then hour.minute.second, e.g. "yyyy-MM-dd-HH.mm.ss".
    	// LOCALIZED_DATE converts internal to display form; INTERNAL_DATE does the reverse.
    	// Date-only or date-time output follows mDateFormat, the type last set by updateUI, not
    	// the type of the value passed in. Returns null if parsing fails.
    	SimpleDateFormat internalDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
    	
    	String result = null;
        switch (type){
            case INTERNAL_DATE:
            	try {
            		if (mDateFormat == DATETIME_FORMAT) {
            			result = internalDateFormat.format(mDefaultDateFormat.parse(string));
            		} else {
            			result = internalDateFormat.format(DateFormat.getDateInstance(DateFormat.SHORT).parse(string));
            		}
				} catch (ParseException e) {
					e.printStackTrace();
				}
                break;
            case LOCALIZED_DATE:
            	try {
            		if (mDateFormat == DATETIME_FORMAT) {
            			result = mDefaultDateFormat.format(internalDateFormat.parse(string));
            		} else {
            			result =  DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(internalDateFormat.parse(string));
            		}
				} catch (ParseException e) {
					e.printStackTrace();
				}
                break;
       }
        return result;
    }    
    
    /**
     * Hides notification message box 
     */
    private void hideNotification() {
    	View notification = findViewById(R.id.notification);
    	if (notification != null) {
    		notification.setVisibility(View.GONE);
    	}
	}
    
    /**
     * Shows notification messages in UI
     * @param message the text to be shown
     * @param level 0 for INFO
     */
    private void showNotification(String message, int level) {
    	NotificationView notification = (NotificationView) findViewById(R.id.notification);
    	
    	// Strip a leading Oracle error prefix from the message
    	String sections[] = message.split("ORA-[0-9]+:\\s*.*:\\s*");
    	String newMessage = (sections.length > 1 ? sections[1] : sections[0]);
    	
        notification.setText(newMessage);
        switch (level) {
        case NOTIFY_INFO:
            notification.setInfo(true);
            break;
        case NOTIFY_ERROR:
            notification.setError(true);
            break;
        case NOTIFY_SUCCESS:
            notification.setSuccess(true);
            break;
        default:
            notification.setInfo(true);
            break;
        }
        notification.setVisibility(View.VISIBLE);
    }
    
    /**
     * Set appropriate input type from received data_type
     */
	private void setInputType(DataCaptureLine dataRecord) {
		if (dataRecord.dataType != null) {
			// The order matters: NUMBER wins over casing, and UPPER casing wins over EMAIL, URI
			// and DATE. DATETIME gets plain text, and a null dataType leaves the previous input
			// type as it was.
			if ("NUMBER".equals(dataRecord.dataType)) { 
				// The flags occupy separate bits, so adding them equals OR-ing them.
				mDataItemValue.setInputType(InputType.TYPE_CLASS_NUMBER+InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else if ("UPPER".equals(dataRecord.dataCasing)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			} else if ("EMAIL".equals(dataRecord.dataType)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if ("URI".equals(dataRecord.dataType)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_URI);
			} else if ("DATE".equals(dataRecord.dataType)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_DATETIME+InputType.TYPE_DATETIME_VARIATION_DATE);
			} else {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT);				
			}
		}
	}

	/**
	 * Dynamically populates view with summary of previous steps
	 */
	private void populateView() {

	    TableLayout layout = (TableLayout) findViewById(R.id.summary);
	    // The summary is rebuilt from scratch on every refresh.
	    layout.removeAllViews();
		
		List<DataCaptureLine> previousItems = mCaptureLine.previousItems;
		 if (previousItems != null) {
			for (DataCaptureLine item : previousItems) {
			    TableRow rowDesc = (TableRow) View.inflate(this, R.layout.process_list_row, null);
			    TextView rowTitle = ((TextView)rowDesc.findViewById(R.id.list_title_tbl));
			    rowTitle.setText(item.dataItemDescription);
			    TableRow rowVal = (TableRow) View.inflate(this, R.layout.process_list_row_val, null);
			    //Set params to display separated rows with bold lines.
			    TableLayout.LayoutParams tableRowParams=new TableLayout.LayoutParams
			                   (TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
			    tableRowParams.setMargins(1, 1, 1, 14);
			    rowVal.setLayoutParams(tableRowParams);
			    TextView rowItem = ((TextView)rowVal.findViewById(R.id.list_item_tbl));
				if (item.dataItemValue != null) {
				    if (item.dataType != null && (item.dataType.equals("DATE") || item.dataType.equals("DATETIME"))) {
				    	rowItem.setText(formatDateAndTime(item.dataItemValue, LOCALIZED_DATE));
				    } else {
				    	rowItem.setText(item.dataItemValue);
				    }
				} else {
					rowItem.setText("");
					// A step with no value shows no value row, so the bottom margin goes on its
					// title row to keep the spacing between steps.
					rowDesc.setLayoutParams(tableRowParams);
				}
			    layout.addView(rowDesc);
			    if (!(rowItem.getText() == "")) {
			    	layout.addView(rowVal);
			    }
			}
		}
	}

	/**
	 * Enabling or disabling action buttons according to received action string. Camera is disabled.
	 * @param inputRecord the input record with action string
	 */
	private void toggleActions(DataCaptureLine inputRecord) {
    	boolean lovEnabled = false;
        if (inputRecord.actions != null) {
            // Actions are '^'-separated; the array must be sorted before binarySearch. Save is
            // only turned on here, never off, except for a completed session.
            String list[] = inputRecord.actions.split("\\^");
            Arrays.sort(list);
            mBtnSave.setEnabled(true);
            mBtnUndo.setEnabled((Arrays.binarySearch(list, "UNDO") > -1));
            // next() throws UnsupportedOperationException, so this button is only enabled when the
            // server lists NEXT.
            mBtnNext.setEnabled((Arrays.binarySearch(list, "NEXT") > -1));
            // A forced list of values turns on the LOV button even when "LOV" is not in the action
            // list.
            lovEnabled = (Arrays.binarySearch(list, "LOV") > -1) || (inputRecord.lovForced != null && inputRecord.lovForced.equals("TRUE")); 
        } else {
	        mBtnUndo.setEnabled(false);
	        mBtnNext.setEnabled(false);
	        mBtnLov.setEnabled(false);
        }
    	mBtnScan.setEnabled(true);
    	mBtnLov.setEnabled(lovEnabled);
    	mBtnCal.setEnabled("DATE".equals(inputRecord.dataType) || "DATETIME".equals(inputRecord.dataType));
    	
    	// Completed session, disable all inputs and buttons
		if (inputRecord.sessionCompleted != null && inputRecord.sessionCompleted.equals("TRUE")) {
        	findViewById(R.id.input_process).setVisibility(View.GONE);
        	mBtnSave.setEnabled(false);
        	mBtnScan.setEnabled(false);
        	mBtnUndo.setEnabled(false);
        	mBtnNext.setEnabled(false);
        	mBtnLov.setEnabled(false);
        	mBtnCal.setEnabled(false);
        }
    	
    	// Photo capture is always disabled
    	mBtnPhoto.setEnabled(false);

    }

	/**
	 * Stores user input data.
	 */
    private void save() {
        Progress.show(this, R.string.save_data);
        // The line returned by TryMeUtil replaces the current one. If it is null, updateUI leaves
        // the screen unchanged.
        mCaptureLine = TryMeUtil.save(mCaptureLine, mDataItemValue.getText().toString());
        Progress.dismiss();
        updateUI();
    }

    /**
     * Undoes the last data step
     */
    private void undo() {
        Progress.show(this, R.string.undo_data);
    	mCaptureLine = TryMeUtil.undo();
    	Progress.dismiss();
        updateUI();
    }

    /**
     * Skipping a data step is not supported
     */
    private void next() {
    	throw new UnsupportedOperationException();
    }

    /**
     * Starts List of Values
     */
	private void lov() {
    	Intent lovActivity = new Intent(mContext, LovActivity.class);
    	lovActivity.putExtra("SESSION_ID",mCaptureLine.sessionId);
    	lovActivity.putExtra("DATA_ITEM", mDataItemLabel.getText().toString());
    	lovActivity.putExtra("PROCESS_NAME", mProcessName);
    	lovActivity.putExtra("SITE", mSite);
    	// The list of values gets the current input type, so its entry field accepts the same kind
    	// of input.
    	lovActivity.putExtra("INPUTTYPE", mDataItemValue.getInputType());
    	startActivityForResult(lovActivity, LOV_RESULT);
	}
}
