/*
 * Builds a dialog with a date picker above a 24-hour time picker, both set from the epoch
 * milliseconds passed to newInstance. On OK it writes the picked date and time into one Calendar
 * and hands it to the host activity. The instant travels through the fragment arguments, so
 * onCreateDialog needs a fragment made by newInstance.
 */
package com.draterio.scanit10.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Lets the user pick a date and a time, starting at the given instant, and hands the choice to the
 * activity when it is an OnTimeSelectedListener.
 */
public class TimePickerFragment extends DialogFragment {

    public interface OnTimeSelectedListener {
        void onTimeSelected(Calendar cal);
    }

    private static final String ARG_TIME = "time";

    public static TimePickerFragment newInstance(long time) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TIME, time);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getArguments().getLong(ARG_TIME));
        final DatePicker datePicker = new DatePicker(getActivity());
        // Calendar.MONTH is zero-based, as updateDate expects, so no shift is needed; the month
        // read back in onClick is zero-based too.
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        LinearLayout pickers = new LinearLayout(getActivity());
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.addView(datePicker);
        pickers.addView(timePicker);
        ScrollView view = new ScrollView(getActivity());
        view.addView(pickers);
        // Cancel has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds are set to zero, so a picked 9:15 becomes 9:15:00.
                        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        // If the activity does not implement the listener, OK just closes the
                        // dialog and the choice is dropped.
                        if (getActivity() instanceof OnTimeSelectedListener) {
                            ((OnTimeSelectedListener) getActivity()).onTimeSelected(cal);
                        }
                    }
                })
                .create();
    }
}
