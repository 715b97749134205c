/*
 * Runs a data-capture session against a cloud service, one item at a time. Each user action (save,
 * undo, next, remove) builds a CloudRecord with the session id and an action name and sends it
 * through ExecuteDataCaptureLineAsyncTask. The returned DataCaptureLine replaces mCaptureLine, and
 * updateUI then redraws the label, input type, default value, notification, enabled buttons and
 * the summary of earlier items. Values can come from typing, the barcode scanner, an NFC tag, the
 * LOV picker, the time picker or the signature screen, and each of these ends in save(). Photos go
 * to a file, and SavePhotoAsyncTask shrinks them and uploads them against the current line.
 */
package com.draterio.scanit10.client;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.SDCardHandler;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit10.R;
import com.draterio.scanit10.cloud.Blob;
import com.draterio.scanit10.cloud.BlobProxy;
import com.draterio.scanit10.cloud.DataCaptureLine;
import com.draterio.scanit10.cloud.DataCaptureLineProxy;
import com.draterio.scanit10.util.IFSCloudAsyncTask;
import com.draterio.scanit10.util.Progress;
import com.draterio.scanit10.util.TimePickerFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the time picker's listener so the chosen Calendar comes back to onTimeSelected.
 */
public class ProcessActivity extends FragmentActivity implements TimePickerFragment.OnTimeSelectedListener {

	public static final String TAG = ProcessActivity.class.getSimpleName();
	/**
	 * Request codes for startActivityForResult. They share one switch in onActivityResult with the
	 * scanner's IntentIntegrator.REQUEST_CODE.
	 */
	private static final int LOV_RESULT = 0,
			SIGNATURE_RESULT = 1, IMAGE_CAPTURE_RESULT = 2;
	/**
	 * updateUI sets mDateFormat from each item's type: DATE_FORMAT for DATE items, DATETIME_FORMAT
	 * (0, also its initial value) for all others.
	 */
	private static final int DATETIME_FORMAT = 0, DATE_FORMAT = 1;
	/**
	 * Filled from the launching intent. updateUI replaces them with the server's values when the
	 * server answers with a different session.
	 */
	String mProcessId, mConfigId, mSite, mProcessName;
	/**
	 * 0 means no session was passed in. initializeOrRestoreSession then leaves SessionId out so
	 * the server decides which session to use.
	 */
	long mCurrentSessionId;
	Button mBtnSave, mBtnUndo, mBtnNext;
	ImageButton mBtnScan, mBtnLov, mBtnCal, mBtnPhoto;
	TextView mDataItemLabel;
	EditText mDataItemValue;
	Context mContext;
	ProgressDialog mProgressDialog;
	/**
	 * The last line returned by the server. It is null until the first reply arrives, and save,
	 * undo, next and remove only add session parameters while it is set.
	 */
	DataCaptureLine mCaptureLine = null;
	/**
	 * A first guess from the SDK level. onCreate overwrites it with the device's actual NFC
	 * feature flag.
	 */
	public static boolean hasNfc = (Build.VERSION.SDK_INT >= 10);
	/**
	 * Read by formatDateAndTime to choose between the date-only and the date-time localized
	 * patterns.
	 */
	int mDateFormat;
	/**
	 * When false, tapping the input field hides the soft keyboard again.
	 */
	boolean showKeyBoard = true;
	/**
	 * Copied from the line by updateUI and read by toggleButtons. Only "ON" can lead to the
	 * keyboard being shown.
	 */
	String keyboardSetting = null;
	/**
	 * Direction flags for formatDateAndTime. INTERNAL_DATE turns shown text into the server
	 * pattern, and LOCALIZED_DATE does the reverse.
	 */
	private static final int INTERNAL_DATE = 0, LOCALIZED_DATE = 1;
	/**
	 * A single player reused for feedback sounds. Each new sound releases the previous player
	 * before creating the next one.
	 */
	private MediaPlayer mp;
	/** A tag read before the first reply arrived; it is saved once the line is there. */
	private String mPendingTag = null;
	/**
	 * Path of the file the camera writes to. It is static, so it outlives a recreated activity
	 * while the camera app is in front, and savePhoto reads it after RESULT_OK.
	 */
	private static String PHOTO_URI = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		this.mp = new MediaPlayer();
		Intent intent = getIntent();
		this.mProcessId = intent.getStringExtra("PROCESS_ID");
		this.mConfigId = intent.getStringExtra("CONFIG_ID");
		this.mSite = intent.getStringExtra("SITE");
		this.mProcessName = intent.getStringExtra("PROCESS_NAME");
		// Defaults to 0 when the extra is missing, which counts as "no session given".
		this.mCurrentSessionId = intent.getLongExtra("SESSION_ID", 0);
		
		setContentView(R.layout.process);
		{ // find view only once
			mDataItemLabel = (TextView) findViewById(R.id.label_data_item);
			mDataItemValue = (EditText) findViewById(R.id.input_process);
			// Hardware keys in the field act as shortcuts. Any other key returns false, so the
			// field still processes it normally.
			mDataItemValue.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = true;
					// Enter saves only while Save is enabled. The LOV button disables Save while
					// its picker is open.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && mBtnSave.isEnabled()){
						save();
					}
					else if (keyCode == KeyEvent.KEYCODE_CAMERA && event.getAction() == KeyEvent.ACTION_UP) {
						scan();
					}
					else {
						handled = false;
					}
					return handled;
				}
			});
		}
		// Replaces the SDK-based guess with the package manager's FEATURE_NFC check.
		hasNfc = hasNFC();
		// With the keyboard setting off, a tap on the field would open the soft keyboard, so the
		// tap hides it again.
		mDataItemValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ProcessActivity.this.showKeyBoard)
					hideSoftKeyboard();
			}
			});
		// register actions
		initActions();

		// update title
		updateTitle();


		// A tag that launches this screen with no process chosen cannot be saved anywhere, so the
		// user is sent to login and this activity ends before a session is requested.
		if(hasNfc)
		{
			// show nfc settings if needed
			showNfcSettings();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) && TextUtils.isEmpty(mProcessId)) {
				Intent intentMain = new Intent(this, LoginActivity.class);
				startActivity(intentMain);
				finish();
				return;
			}
		}
		
		// restore existing session or initiate new one
		initializeOrRestoreSession();
		// handleNFCIntent
		if(hasNfc && savedInstanceState == null)
			handleNFCIntent(getIntent());
		// Focus goes to the field so scanner or keyboard input lands there at once.
		mDataItemValue.requestFocus();
	}

	private boolean hasNFC()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
	}
	
	/**
	 * Hides the keyboard now and also sets the window mode, so it stays hidden when focus returns.
	 */
	public void hideSoftKeyboard() 
	{
		InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mDataItemValue.getWindowToken(), 0); 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.
				SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Sets the window mode to always visible and asks the input manager to show the keyboard for
	 * the value field.
	 */
	public void showSoftKeyboard() 
	{
		InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mDataItemValue.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		imm.showSoftInput(mDataItemValue, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Tags read while this activity already exists arrive here rather than in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(hasNfc)
		{
			handleNFCIntent(intent);
		}
	}

	/**
	 * Before leaving, the session is sent with REMOVE. Its reply goes through the same task, which
	 * can open the menu.
	 */
	@Override
	public void onBackPressed() {
		CheckAndRemoveEmptySession();
		super.onBackPressed();
	}

	/**
	 * Results from the scanner, LOV picker, signature screen and camera are all handled here,
	 * keyed by request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {

		// A cancelled scan or empty contents leave the field untouched. Otherwise the scanned text
		// is saved at once.
		case IntentIntegrator.REQUEST_CODE: // get the result from barcode
			if (resultCode != RESULT_CANCELED) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, intent);
				if (!TextUtils.isEmpty(scanResult.getContents())) {
					mDataItemValue.setText(scanResult.getContents());
					save();
				}
			} break;
			
		// The LOV button disabled Save before opening the picker. A picked value is saved and the
		// LOV button disabled, while an empty pick or a cancel turns Save back on.
		case LOV_RESULT:
			switch (resultCode) {
			case RESULT_OK:
				String scanResult = intent.getStringExtra("RESULT");
				if (!scanResult.equals("")) {
					this.mBtnLov.setEnabled(false);
					mDataItemValue.setText(scanResult);
					save();
				} else {
					mBtnSave.setEnabled(true);
				}
				break;

			case RESULT_CANCELED:
				mBtnSave.setEnabled(true);
				break;
			}
			break;
		case SIGNATURE_RESULT:
			switch (resultCode) {
			case RESULT_OK:
				// The signature screen returns the drawn image as bytes. Without bytes nothing is
				// sent.
				byte[] byteArray = intent.getByteArrayExtra("SIGNATURE");
				if(byteArray!=null)
					save(byteArray);
				break;

			case RESULT_CANCELED:
				// The signature screen's Back button sets ACTION in its result; other cancels carry no
				// result intent.
				String action = intent == null ? null : intent.getStringExtra("ACTION");
				if(action!=null && action.equals("BACK"))
					undo();
				break;

			}
			break;
			
			// Only a confirmed capture is uploaded. A cancelled capture leaves the prepared file
			// unused.
			case IMAGE_CAPTURE_RESULT:
				switch(resultCode) {
				case RESULT_OK:
					savePhoto();
					break;
				}
				break;
		}
	}

	/**
	 * Return the DataCaptureLine of this process on a screen orientation change
	 * which happens when the process activity is recreated. (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// initializeOrRestoreSession picks this up after recreation and redraws from it without a
		// new server call.
		return this.mCaptureLine;
	}

	@Override
	protected void onPause() {
		if (this.mCaptureLine != null) {
			// Keeps the field's current text in the line, which is the object retained across
			// recreation.
			this.mCaptureLine.dataItemValue = this.mDataItemValue.getText()
					.toString();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (this.mCaptureLine != null) {
			// Once a line is held, any progress still shown through the shared Progress helper is
			// closed.
			Progress.dismiss();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A sound still playing (the one played on the way back to the menu) is left to finish.
		if (!this.mp.isPlaying())
			this.mp.release();
		super.onDestroy();
	}

	/**
	 * The picked time is written in the localized form of the current item's type. save() then
	 * converts it back with INTERNAL_DATE, so the user never types the server pattern.
	 */
	@Override
	public void onTimeSelected(Calendar cal) {
		if (this.mDateFormat == ProcessActivity.DATE_FORMAT)
			this.mDataItemValue.setText(DateFormat.getDateInstance().format(
					cal.getTime()));
		else if (this.mDateFormat == ProcessActivity.DATETIME_FORMAT)
			this.mDataItemValue.setText(DateFormat.getDateTimeInstance()
					.format(cal.getTime()));
		else {
			this.mDataItemValue.setText("");
		}
		save();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.process_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		
		boolean retVal = true; 
		switch (item.getItemId()) {
		case R.id.menu_item_about:
			Intent about = new Intent(this, AboutActivity.class);
			startActivity(about);
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		case R.id.menu_item_process_info:
			// The info toast shows the account name, site, process name and session id through the
			// process_info format string.
			String user = AccountHelper.getCurrentAccount(this.mContext).getName();
			CharSequence txt = String.format(getString(R.string.process_info), user, this.mSite, this.mProcessName, this.mCurrentSessionId);
			Toast.makeText(this.mContext, txt, Toast.LENGTH_LONG).show();
			break;
		}
		return (retVal);
	}
	
	/**
	 * Only shows a hint when an adapter exists and is switched off. Any exception while querying
	 * NFC is logged at verbose level and ignored.
	 */
	@TargetApi(10)
	private void showNfcSettings()
	{
		try 
		{
			NfcManager nfcManager= (NfcManager) getSystemService(Context.NFC_SERVICE);
			
			if (nfcManager != null)
			{
				NfcAdapter nfcAdapter= nfcManager.getDefaultAdapter();
				
				if (nfcAdapter != null)
				{
					if (nfcAdapter.isEnabled()) 
					{
						// NFC is ready to use, nothing to show
					} 
					else 
					{
						// NFC is off, ask the user to turn it on
						Toast.makeText(this, R.string.nfc_settings, Toast.LENGTH_LONG).show(); 
					}
				}
			}
		} catch (Exception e)
		{
			Log.v("nfcerror", e.getMessage());
		}
	}

	/**
	 * Only NDEF_DISCOVERED intents are handled. As in onCreate, a tag with no process chosen sends
	 * the user to login.
	 */
	@TargetApi(9)
	private void handleNFCIntent(Intent intent) {
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			if (TextUtils.isEmpty(mProcessId)) {
				Intent intentMain = new Intent(this, LoginActivity.class);
				startActivity(intentMain);
				finish();
			} else {

				Parcelable[] rawMsgs = intent
						.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// Only the first record of the first NDEF message is used. Its payload bytes
				// become text in the platform's default charset.
				NdefMessage msg = (NdefMessage) rawMsgs[0];
				String scanResult = new String(msg.getRecords()[0].getPayload());
				if (scanResult != null) {
					mDataItemValue.setText(scanResult);
					// Before the first server reply there is no line to save against. The text is
					// held in mPendingTag, and onPostExecute saves it after updateUI.
					if (this.mCaptureLine == null)
						mPendingTag = scanResult;
					else
						save();
				}
				
			}
		}
		
	}

	/********************************************
	 * Private methods
	 ********************************************/

	private void initActions() {

		// register save
		mBtnSave = (Button) findViewById(R.id.action_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// register undo
		mBtnUndo = (Button) findViewById(R.id.action_undo);
		mBtnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undo();
			}
		});

		// register next
		mBtnNext = (Button) findViewById(R.id.action_next);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});

		// register scan
		mBtnScan = (ImageButton) findViewById(R.id.action_scan);
		mBtnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan();
			}
		});
		// register lov
		mBtnLov = (ImageButton) findViewById(R.id.action_lov);
		mBtnLov.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save is disabled while the picker is open. onActivityResult turns it back on
				// unless a picked value is saved.
				mBtnSave.setEnabled(false);
				lov();
			}
		});
		// register calender
		mBtnCal = (ImageButton) findViewById(R.id.action_cal);
		mBtnCal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts from now and replaces it with the field's text when that parses as a
				// localized date-time. A date-only value fails that parse, so the picker opens at
				// the current time.
				Date d = new Date();
				try {
					d = DateFormat.getDateTimeInstance().parse(
							mDataItemValue.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				DialogFragment timeSelectFragment = TimePickerFragment
						.newInstance(d.getTime());
				timeSelectFragment
						.show(getSupportFragmentManager(), "timepicker");
			}
		});
		
		//Register take photo
		mBtnPhoto = (ImageButton) findViewById(R.id.action_photo);
		mBtnPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startCamera();
			}
		});
	}

	private void updateTitle() {
		String title = String.format(getString(R.string.process_label),
				this.mProcessName);
		setTitle(title);
	}

	private void scan() {
		// The scanner's answer returns to onActivityResult under IntentIntegrator.REQUEST_CODE.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}

	private void initializeOrRestoreSession() {

		// Present only when the activity was recreated and onRetainCustomNonConfigurationInstance
		// returned a line.
		Object obj = this.getLastCustomNonConfigurationInstance();
		if (obj != null) {
			if (obj instanceof DataCaptureLine) {
				this.mCaptureLine = (DataCaptureLine) obj;
			}
		}

		if (this.mCaptureLine == null) {

			// With no retained line, the process parameters go to the server, and its reply
			// becomes the first line.
			CloudRecord inputRecord = new CloudRecord();
			inputRecord.addParam("ProcessId", this.mProcessId);
			inputRecord.addParam("ConfigId", this.mConfigId);
			inputRecord.addParam("Site", this.mSite);
			inputRecord.addParam("ProcessName", this.mProcessName);
			// SessionId is sent only when the launcher passed one. For example, a resumed session
			// 42 is sent, and 0 is left out.
			if(this.mCurrentSessionId != 0)
			{
				inputRecord.addParam("SessionId", this.mCurrentSessionId);
			}
			new ExecuteDataCaptureLineAsyncTask(this,
					R.string.initiate_session).execute(inputRecord);
		} else {
			// A retained line is redrawn directly, with no request.
			updateUI();
		}
	}

	private void updateUI() {
		if (this.mCaptureLine != null) {

			DataCaptureLine dc = this.mCaptureLine;
			
			// parseBoolean is case-insensitive, so "TRUE" and "true" both count as completed.
			boolean sessionComp = Boolean.parseBoolean(dc.sessionCompleted);
			// True only when a session id was passed in and the server answered with another. For
			// example, passed 42 and answered 57 gives true, while passed 0 always gives false.
			boolean paramSessionIdDiff =  mCurrentSessionId == 0 ? false : dc.sessionId != mCurrentSessionId;
			
			// a session id was passed in but the server returned another session: take over its process data
			if(!sessionComp && paramSessionIdDiff){
				this.mProcessName = dc.processName;
				this.mConfigId = dc.configId;
				this.mProcessId = dc.processId;
				this.mCurrentSessionId = dc.sessionId;
				updateTitle();
			}
			// The server's session id is always adopted, so later requests use it.
			this.mCurrentSessionId = dc.sessionId;
			//Launch Signature dialog box
			if(dc.dataType != null && dc.dataType.equals("SIGNATURE") && getLastCustomNonConfigurationInstance() == null)
			{
				// Signature items open the signature screen immediately. Its result returns
				// through SIGNATURE_RESULT. A screen recreated with its line finds the signature
				// screen still open over it.
				Intent intent = new Intent(this, SignatureActivity.class);
				startActivityForResult(intent, SIGNATURE_RESULT);
			}
			
			// update the UI
			if (dc.dataItemDescription != null)
				mDataItemLabel.setText(dc.dataItemDescription);
			// Date defaults arrive in the server pattern yyyy-MM-dd-HH.mm.ss and are shown
			// localized. mDateFormat follows the item's type, with or without a default.
			this.mDateFormat = "DATE".equals(dc.dataType) ? ProcessActivity.DATE_FORMAT : ProcessActivity.DATETIME_FORMAT;
			// An empty default clears the field, so a value from the previous item does not carry
			// over.
			if (!TextUtils.isEmpty(dc.dataItemDefault)) {
				if ("DATE".equals(dc.dataType) || "DATETIME".equals(dc.dataType)) {
					// Date defaults are converted from the server pattern into the localized form
					// chosen by mDateFormat just above.
					mDataItemValue.setText(formatDateAndTime(dc.dataItemDefault, LOCALIZED_DATE));
				} else {
					mDataItemValue.setText(dc.dataItemDefault);
					// Selecting a text default lets the next scan or keystroke replace it in one
					// go.
					mDataItemValue.selectAll();
				}
			} else {
				mDataItemValue.setText("");
			}

			// set the input type for edit text
			setInputType(dc);

			// get the keyboard setting
			this.keyboardSetting = dc.keyboardSetting;

			// show notifications
			if (!TextUtils.isEmpty(dc.info))
				showNotification(dc.info, NotificationView.NOTIFY_INFO);
			else if (!TextUtils.isEmpty(dc.error))
				showNotification(dc.error, NotificationView.NOTIFY_ERROR);
			else if (!TextUtils.isEmpty(dc.success))
				showNotification(dc.success, NotificationView.NOTIFY_SUCCESS);
			else
				hideNotification();

			// enable disable action buttons
			toggleButtons(dc);
			// A forced LOV opens the picker as soon as the item is shown.
			if(Boolean.parseBoolean(dc.lovForced))
				lov();
			// populate the list view
			populateView();
		}
	}

	/**
	 * Converts between the server pattern yyyy-MM-dd-HH.mm.ss and the localized format selected by
	 * mDateFormat. dateType picks the direction, and any other value returns "".
	 */
	private String formatDateAndTime(String date, int dateType) {
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
		String d = "";
		
		// Unparseable input is printed and yields "". For INTERNAL_DATE, save() then shows an
		// error and sends nothing.
		switch (dateType) {
		case INTERNAL_DATE:
			try {
				if (this.mDateFormat == ProcessActivity.DATETIME_FORMAT)
					d = myFormat.format(DateFormat.getDateTimeInstance().parse(
							date));
				else
					d = myFormat.format(DateFormat.getDateInstance().parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case LOCALIZED_DATE:
			try {
				if (this.mDateFormat == ProcessActivity.DATETIME_FORMAT)
					d = DateFormat.getDateTimeInstance().format(
							myFormat.parse(date));
				else
					d = DateFormat.getDateInstance()
							.format(myFormat.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		}
		if (d == null) {
			d = "";
		}
		return d;
	}

	private void hideNotification() {
		View notificationView = findViewById(R.id.notification);
		if (notificationView != null) {
			notificationView.setVisibility(View.GONE);
		}
	}

	private void showNotification(String msg, int msgType) {
		NotificationView notificationView = (NotificationView) findViewById(R.id.notification);
		// Strips a leading database error prefix. For example, "ORA-20110: Pkg.Proc: Value not
		// allowed" splits into "" and "Value not allowed", and the second part is shown. The
		// greedy .* runs to the last colon on the line. A message without the prefix is shown
		// whole.
		String[] lines = msg.split("ORA-[0-9]+:\\s*.*:\\s*");
		notificationView.setText((lines.length > 1) ? lines[1] : lines[0]);
		switch (msgType) {
		case NotificationView.NOTIFY_INFO:
			notificationView.setInfo(true);
			break;
		case NotificationView.NOTIFY_ERROR:
			// After an undo the error sound is skipped. The flag is cleared once a reply arrives
			// without an error.
			if(!this.undo)
			{
				this.mp.release();
				this.mp  = MediaPlayer.create(this, R.raw.error);
				this.mp.start(); 
			}
			notificationView.setError(true);
			break;
		case NotificationView.NOTIFY_SUCCESS:
			// Success always plays its sound, replacing any sound still held by mp.
			this.mp.release();
			this.mp  = MediaPlayer.create(this, R.raw.success);
			this.mp.start(); 
			notificationView.setSuccess(true);
			break;
		default:
			notificationView.setInfo(true);
			break;
		}
		notificationView.setVisibility(View.VISIBLE);
	}

	/**
	 * Text input is swapped for a signature button on SIGNATURE items. A null data type leaves
	 * both the field and the input type as they were.
	 */
	private void setInputType(DataCaptureLine dc) {
		if (dc.dataType != null) {
			if("SIGNATURE".equals(dc.dataType))
			{
				mDataItemValue.setVisibility(View.GONE);
				Button mBtnSignature = (Button) findViewById(R.id.action_signature);
				mBtnSignature.setVisibility(View.VISIBLE);
				mBtnSignature
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ProcessActivity.this,
								SignatureActivity.class);
						startActivityForResult(intent, SIGNATURE_RESULT);
					}
				});
				
			}
			else
			{
				findViewById(R.id.action_signature).setVisibility(View.GONE);
				mDataItemValue.setVisibility(View.VISIBLE);
				// The checks run in order, so a NUMBER item stays numeric even with UPPER casing.
				// UPPER casing wins over the EMAIL, URI and DATE types.
				if ("NUMBER".equals(dc.dataType))
					mDataItemValue.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				else if ("UPPER".equals(dc.dataCasing))
					mDataItemValue
					.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				else if ("EMAIL".equals(dc.dataType))
					mDataItemValue
					.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS+InputType.TYPE_CLASS_TEXT);
				else if ("URI".equals(dc.dataType))
					mDataItemValue.setInputType(InputType.TYPE_TEXT_VARIATION_URI+InputType.TYPE_CLASS_TEXT);
				else if ("DATE".equals(dc.dataType))
					mDataItemValue.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);				
				else
					mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}
	}

	private void populateView() {
		TableLayout summaryTableLayout = (TableLayout) findViewById(R.id.summary);
		// The summary is rebuilt from scratch on every redraw, so rows never pile up across
		// replies.
		summaryTableLayout.removeAllViews();

		List<DataCaptureLine> items = this.mCaptureLine.previousItems;

		if (items != null) {
			for (final DataCaptureLine item : items) {
				// Each earlier item adds a title row and, when it has shown text, a value row
				// beneath it.
				TableRow row = (TableRow) View.inflate(this,
						R.layout.process_list_row, null);
				TextView txtTitle = (TextView) row
						.findViewById(R.id.list_title_tbl);
				txtTitle.setText(item.dataItemDescription);

				TableRow row_val = (TableRow) View.inflate(this,
						R.layout.process_list_row_val, null);
				TableLayout.LayoutParams tblLayoutParams = new TableLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The bottom margin of 14 separates one item's value from the next title.
				tblLayoutParams.setMargins(1, 1, 1, 14);
				row_val.setLayoutParams(tblLayoutParams);
				TextView txtValue = (TextView) row_val
						.findViewById(R.id.list_item_tbl);
				if (item.dataItemValue != null) {
					if (item.dataType != null) {

						if (item.dataType.equals("DATE") || item.dataType.equals("DATETIME")) {
							// Each value is shown by its own type. The current item's format is
							// put back afterwards.
							int currentFormat = this.mDateFormat;
							this.mDateFormat = item.dataType.equals("DATE") ? DATE_FORMAT : DATETIME_FORMAT;
							txtValue.setText(formatDateAndTime(
									item.dataItemValue, LOCALIZED_DATE));
							this.mDateFormat = currentFormat;
						} else 
							if(item.dataType.equals("SIGNATURE"))
							{
								// A signature's value is a reference, not text. The row shows an
								// underlined "Saved" that opens the signature screen with that
								// reference.
								txtValue.setText("Saved");
								txtValue.setPaintFlags(txtValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
								txtValue.setClickable(true);
								txtValue.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(ProcessActivity.this, SignatureActivity.class);
										intent.putExtra("SIGNATURE_REF_KEY", item.dataItemValue);
										startActivityForResult(intent, SIGNATURE_RESULT);
									}
								});
								
							}
							else 
								txtValue.setText(item.dataItemValue);
					}
				} else {
					// An item with no value gets the spaced layout on its title row instead.
					txtValue.setText("");
					row.setLayoutParams(tblLayoutParams);
				}
				summaryTableLayout.addView(row);
				if (txtValue.getText() != "")
					summaryTableLayout.addView(row_val);	
				
			}
		}

	}

	private void toggleButtons(DataCaptureLine dc) {

		boolean enableLov = false;

		if (dc.actions != null) {

			// Actions arrive as a "^"-separated list. For example, "UNDO^SAVE^NEXT" sorts to NEXT,
			// SAVE, UNDO, so NEXT and UNDO are found. LOV gets a negative index and is enabled
			// only if lovForced is true.
			String[] tokens = dc.actions.split("\\^");
			Arrays.sort(tokens); // sorted so that we can use binary search
			// save button, always enabled when actions exists
			mBtnSave.setEnabled(true);
			// undo
			mBtnUndo.setEnabled(Arrays.binarySearch(tokens, "UNDO") > -1);
			// next
			mBtnNext.setEnabled(Arrays.binarySearch(tokens, "NEXT") > -1);
			// lov
			enableLov = (Arrays.binarySearch(tokens, "LOV") > -1 || Boolean
					.parseBoolean(dc.lovForced));
		} else {
			mBtnUndo.setEnabled(false);
			mBtnNext.setEnabled(false);
			mBtnLov.setEnabled(false);			
			// save stays enabled when there are no actions
			mBtnSave.setEnabled(true);
		}

		// scan and lov
		mBtnScan.setEnabled(true);
		mBtnLov.setEnabled(enableLov);
		// calendar
		mBtnCal.setEnabled("DATE".equals(dc.dataType) || "DATETIME".equals(dc.dataType));
		// camera
		mBtnPhoto.setEnabled(Boolean.parseBoolean(dc.cameraEnabled) && MenuActivity.checkExternalStoragePermissions(mContext));
		
		// Only "ON" on an open, non-confirmation item shows the keyboard. Every other case hides
		// it and clears showKeyBoard.
		if (this.keyboardSetting != null) {
			if (this.keyboardSetting.equals("ON")
					&& !dc.sessionCompleted.equals("TRUE") && !isConfirmation(dc)) {
				this.showKeyBoard = true;
				showSoftKeyboard();
			} 
			else if (!this.keyboardSetting.equals("OFF")
					&& !dc.sessionCompleted.equals("TRUE") ){
				this.showKeyBoard = false;
				hideSoftKeyboard();
			}
			else {
				this.showKeyBoard = false;
				hideSoftKeyboard();
			}
		}
		// This runs last, so a completed session overrides everything enabled above: the input is
		// hidden and every action button is disabled.
		if (Boolean.parseBoolean(dc.sessionCompleted)) {
			findViewById(R.id.input_process).setVisibility(View.GONE);
			mBtnSave.setEnabled(false);
			mBtnScan.setEnabled(false);
			mBtnUndo.setEnabled(false);
			mBtnNext.setEnabled(false);
			mBtnLov.setEnabled(false);
			mBtnCal.setEnabled(false);
			mBtnPhoto.setEnabled(false);
		}
	}
	
	private boolean isConfirmation(DataCaptureLine dc) {
		// A confirmation step is recognised only by this exact description text together with an
		// empty data type.
		return dc.dataItemDescription.equals("Press Save to Confirm") && dc.dataType.equals("");			
	}
	private void startCamera(){
		String filePathName;
		try {
			// Creates a uniquely named jpg file in external storage. On failure the user sees a
			// toast and the camera is not started.
			filePathName = SDCardHandler.createUniqueFileName("Scan It", "_photo_", "jpg");
			PHOTO_URI = SDCardHandler.createExternalStorageFile(filePathName);
		} catch (IOException e) {
			Log.e(TAG, "Error getting file name from SDCardHandler", e);
			Toast.makeText(this, getString(R.string.process_activity_file_write_error), Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(takePicIntent.resolveActivity(getPackageManager()) != null){
			// The camera app gets a content URI for the file. The authority string must match a
			// FileProvider declared for the app.
			Uri pictureUri = FileProvider.getUriForFile(this, "com.draterio.scanit.camerafileprovider", new File(PHOTO_URI));
			takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
			startActivityForResult(takePicIntent, IMAGE_CAPTURE_RESULT);
		}
		else{
			Toast.makeText(mContext, "Could not identify camera application", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void savePhoto() {
		// Uploads the file captured by the last startCamera, using the path kept in PHOTO_URI.
		new SavePhotoAsyncTask(mContext, getString(R.string.save_photo)).execute(PHOTO_URI);
	}
	
	/****************************************************
	 * Async methods
	 ****************************************************/
	
	private class SavePhotoAsyncTask extends IFSCloudAsyncTask<String, Void, Blob[]>{

		/**
		 * Set in doInBackground and read in onPostExecute, where the local file is deleted.
		 */
		private String mFilePath;
		/**
		 * Construct the async task
		 * 
		 * @param context
		 * @param progressMessage
		 *            message to be shown during progress
		 */
		public SavePhotoAsyncTask(Context context, Object progressMessage) {
			super(context, progressMessage);
		}
		@Override
		protected void onPostExecute(Blob[] result) {
			super.onPostExecute(result);
			// The upload counts as saved only when the first returned blob has a positive id.
			if(result != null && result[0].blobId > 0){
				Toast.makeText(ProcessActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(ProcessActivity.this, R.string.photo_not_saved, Toast.LENGTH_SHORT).show();
			}
			// The local photo is deleted whether or not the upload succeeded.
			File file = new File(mFilePath);
			if(file != null)
				file.delete();
		}
		
		@Override
		protected Blob[] doInBackground(String... args) {
			try
			{
				// The first argument is the path of the captured file.
				mFilePath = args[0];
				byte[] blob = resizePhoto(mFilePath);
				if(blob != null){
					BlobProxy proxy = new BlobProxy(ProcessActivity.this);
					// Same paging parameters as the session proxy, asking for a single record.
					proxy.setURLParameter("pageSize", Integer.toString(1));
					proxy.setURLParameter("page", Integer.toString(0));
					CloudRecord inp = new CloudRecord();
					inp.addParam("Blob", blob);
					// The photo is attached to the session line currently shown.
					inp.addParam("CaptureSessionId", mCaptureLine.sessionId);
					inp.addParam("CaptureSessionLineNo", mCaptureLine.sessionLineNo);
					inp.addParam("ContentTypeDb", "PHOTO");
					return proxy.put("ScanIt.BlobResource", inp);
				}
			}
			catch (Exception e) {
				// A failure is reported through the base task's error, and null is returned, which
				// onPostExecute shows as not saved.
				error(e.getMessage());
			}
			return null;
		}
		
		private byte[] resizePhoto(String filePath){
			
			Bitmap bm;
			BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
			BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
			boundsOpts.inScaled = false;
			bitmapOpt.inScaled = false;
			// The first decode reads only the image size, without loading any pixels.
			boundsOpts.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filePath, boundsOpts);
			int maxSize = 1024;
			if(boundsOpts.outHeight > maxSize || boundsOpts.outWidth > maxSize){
				// Picks the power of two nearest to the size ratio. For example, 4000 px:
				// 1024/4000 = 0.256, log(0.256)/log(0.5) is about 1.97, which rounds to 2, so the
				// sample size is 4 (about 1000 px). For 2048 px the ratio is exactly 1, giving 2.
				int sampleSize = (int)Math.pow(2, (int)Math.round(Math.log(maxSize/ (double) Math.max(boundsOpts.outHeight, boundsOpts.outWidth))/ Math.log(0.5)));
				bitmapOpt.inSampleSize = sampleSize;
				bm = BitmapFactory.decodeFile(filePath, bitmapOpt);
			}
			else{
				bitmapOpt.inSampleSize = 1;
				bm = BitmapFactory.decodeFile(filePath, bitmapOpt);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Stored as JPEG at quality 50 to keep the upload small.
			bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			return bos.toByteArray();
		}
	}
	
	/**
	 * Sends one session request and applies the reply. Every action on this screen goes through
	 * it.
	 */
	private class ExecuteDataCaptureLineAsyncTask extends
	IFSCloudAsyncTask<CloudRecord, Void, DataCaptureLine[]> {

		/**
		 * Construct the async task
		 * 
		 * @param context
		 * @param progressMessage
		 *            message to be shown during progress
		 */
		public ExecuteDataCaptureLineAsyncTask(Context context,
				Object progressMessage) {
			super(context, progressMessage);
		}

		@Override
		protected void onPostExecute(DataCaptureLine[] result) {
			super.onPostExecute(result);

			if (result != null) {

				// Only the first returned line is used.
				mCaptureLine = result[0];
				
				// The undo flag lasts until a reply comes back without an error, so errors still
				// pending from the undo stay silent.
				if(TextUtils.isEmpty(mCaptureLine.error) && undo)
						undo=false;
				// Check whether the UI needs to return to the menu screen
				if ((mCaptureLine.returnToMenu != null)
						&& (mCaptureLine.returnToMenu.equals("TRUE"))) {
							
						// The success sound is started before finishing. onDestroy leaves a
						// playing sound unreleased, so it is heard on the menu.
						if(!TextUtils.isEmpty(mCaptureLine.success))
						{
							mp.release();
							mp  = MediaPlayer.create(getApplicationContext(), R.raw.success);
							mp.start();	
						}
					
					Intent intent = new Intent(mContext, MenuActivity.class);
					startActivity(intent);
					finish();
				} else if (mCaptureLine.sessionId == 0) {
					// A reply without a session id is treated as a cloud failure rather than
					// drawn.
					error(R.string.cloud_exception);
				} else {
					updateUI();
					// A tag read before the first reply is written into the field and saved now
					// that a line exists.
					if (mPendingTag != null) {
						mDataItemValue.setText(mPendingTag);
						mPendingTag = null;
						save();
					}
				}
			}
		}

		@Override
		protected DataCaptureLine[] doInBackground(CloudRecord... params) {

			// paging parameters
			int pageSize = 400;
			// Always asks for the first page of up to 400 lines.
			int page = 0;

			// Proxy call
			DataCaptureLineProxy proxy = new DataCaptureLineProxy(mContext);
			proxy.setURLParameter("pageSize",
					Integer.toString(pageSize));
			proxy.setURLParameter("page",
					Integer.toString(page));
			DataCaptureLine[] result = null;

			try {
				// Every action posts to the same resource. The Actions parameter tells the server
				// what to do.
				result = proxy.get("ScanIt.Session", params[0]);
			} catch (UnauthorizedException e) {
				// Each failure is reported through the base task, and null is returned, which
				// onPostExecute ignores.
				error(e.getMessage());
			} catch (OfflineException e) {
				error(e.getMessage());
			} catch (CloudException e) {
				error(e.getMessage());
			}
			return result;
		}
	}

	/****************************************************
	 * Actions
	 ****************************************************/
	private void save() {
		// Non-signature saves carry no binary object.
		save(null);
	}
	
	private void save(byte[] binaryObject) {

		String dataItemValue = this.mDataItemValue.getText().toString();

		CloudRecord inputRecord = new CloudRecord();

		// With no line yet, the record goes out without session or action parameters.
		if (this.mCaptureLine != null) {

			inputRecord.addParam("SessionId", this.mCaptureLine.sessionId);
			inputRecord.addParam("Actions", "SAVE");

			if ("DATE".equals(this.mCaptureLine.dataType)
					|| "DATETIME".equals(this.mCaptureLine.dataType)) {
				// Turns the shown localized text back into the server pattern. For example, the
				// date-only text of a DATE item becomes yyyy-MM-dd-HH.mm.ss at midnight.
				dataItemValue = formatDateAndTime(dataItemValue, INTERNAL_DATE);
				// An empty field is sent as an empty value. Text that fails to parse shows an
				// error and sends nothing.
				if (dataItemValue.isEmpty() && this.mDataItemValue.length() > 0) {
					showNotification(getString(R.string.invalid_date, this.mDataItemValue.getText()), NotificationView.NOTIFY_ERROR);
					return;
				}
			}
			
			//Checking whether it signature or not.
			if(this.mCaptureLine.dataType != null && this.mCaptureLine.dataType.equals("SIGNATURE"))
					inputRecord.addParam("BinaryObject", binaryObject);
						
			// The signature's bytes, if any, travel alongside this text value.
			inputRecord.addParam("DataItemValue", dataItemValue);
			// The line's objid and objversion are passed back exactly as received.
			inputRecord.addParam("Objid", this.mCaptureLine.objid);
			inputRecord.addParam("Objversion", this.mCaptureLine.objversion);
		}

		new ExecuteDataCaptureLineAsyncTask(this, R.string.save_data)
		.execute(inputRecord);
	}
	
	/**
	 * Asks the server to remove the session. The reply returns to onPostExecute like any other.
	 */
	private void CheckAndRemoveEmptySession() {

		CloudRecord inputRecord = new CloudRecord();

		if (this.mCaptureLine != null) {

			inputRecord.addParam("SessionId", this.mCaptureLine.sessionId);
			inputRecord.addParam("Actions", "REMOVE");
		}

		new ExecuteDataCaptureLineAsyncTask(this, R.string.load_menu)
		.execute(inputRecord);
	}

	/**
	 * Set by undo() and cleared by onPostExecute once a reply has no error. While it is set,
	 * showNotification plays no error sound.
	 */
	boolean undo=false;

	private void undo() {

		CloudRecord inputRecord = new CloudRecord();

		if (this.mCaptureLine != null) {

			inputRecord.addParam("SessionId", this.mCaptureLine.sessionId);
			inputRecord.addParam("Actions", "UNDO");
		}
		// Set before the request so the reply's notification is already silenced.
		undo=true;
		new ExecuteDataCaptureLineAsyncTask(this, R.string.undo_data)
		.execute(inputRecord);
	}

	/**
	 * Unlike the other actions, NEXT also sends the configuration and site.
	 */
	private void next() {

		CloudRecord inputRecord = new CloudRecord();

		if (this.mCaptureLine != null) {

			inputRecord.addParam("SessionId", this.mCaptureLine.sessionId);
			inputRecord.addParam("ConfigId", this.mConfigId);
			inputRecord.addParam("Site", this.mSite);
			inputRecord.addParam("Actions", "NEXT");
		}
		new ExecuteDataCaptureLineAsyncTask(this, R.string.save_data)
		.execute(inputRecord);
	}

	/**
	 * Needs mCaptureLine to be set, since the session id is read from it.
	 */
	private void lov() {

		Intent intent = new Intent(this.mContext, LovActivity.class);
		intent.putExtra("SESSION_ID", this.mCaptureLine.sessionId);
		intent.putExtra("DATA_ITEM", mDataItemLabel.getText().toString());
		intent.putExtra("PROCESS_NAME", this.mProcessName);
		intent.putExtra("SITE", this.mSite);
		intent.putExtra("INPUTTYPE", this.mDataItemValue.getInputType());
		// The current field text is passed to the picker as its search statement.
		intent.putExtra("LOVSEARCHSTATEMENT", this.mDataItemValue.getText()
				.toString());

		NotificationView nv = (NotificationView) findViewById(R.id.notification);
		// A visible notification is forwarded so the picker can show the same message.
		if (nv.isShown()) {
			intent.putExtra("NOTIFICATION", nv.getText());
			intent.putExtra("NOTIFICATION_TYPE", nv.getType());
		}
		startActivityForResult(intent, LOV_RESULT);
	}

	
}
