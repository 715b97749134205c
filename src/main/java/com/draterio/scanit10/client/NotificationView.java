/*
 * A TextView that shows a notification of one of three kinds: info, error or success. Each setter
 * swaps its left icon and sets a custom drawable state that style selectors can match. Setting one
 * kind clears the other two, and getType returns the last kind that was set to true.
 */
package com.draterio.scanit10.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draterio.scanit10.R;

public class NotificationView extends TextView {
	/**
	 * Custom state attributes that onCreateDrawableState adds, so drawables can use state_success,
	 * state_info or state_error.
	 */
	private static final int[] STATE_SUCCESS = { R.attr.state_success };
	private static final int[] STATE_INFO = { R.attr.state_info };
	private static final int[] STATE_ERROR = { R.attr.state_error };

	/**
	 * Values returned by getType.
	 */
	public static final int NOTIFY_INFO = 0;
	public static final int NOTIFY_ERROR = 1;
	public static final int NOTIFY_SUCCESS = 2;

	private boolean mIsSuccess = false;
	private boolean mIsInfo = false;
	private boolean mIsError = false;
	
	private int mType;
	
	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved because at most one of the three flags is true and merged.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		
		if (mIsSuccess) {
			mergeDrawableStates(drawableState, STATE_SUCCESS);
		} else if(mIsInfo) {
			mergeDrawableStates(drawableState, STATE_INFO);
		} else if(mIsError) {
			mergeDrawableStates(drawableState, STATE_ERROR);
		}
		return drawableState;
	}
	
	/**
	 * Passing true records the type every time. The icon and drawable state change only when the
	 * flag actually flips, so repeating the current value redraws nothing.
	 */
	public void setSuccess(boolean isSuccess) {
		if(isSuccess) {
			mType = NOTIFY_SUCCESS;
		}
		
		if (mIsSuccess != isSuccess) {
			mIsSuccess = isSuccess;
			mIsInfo = false;
			mIsError = false;
			setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.notification_success), null, null, null);
			refreshDrawableState();
		}
    }
	
	public void setInfo(boolean isInfo) {
		if (isInfo) {
			mType = NOTIFY_INFO;
		}
		
		if (mIsInfo != isInfo) {
			mIsInfo = isInfo;
			mIsSuccess = false;
			mIsError = false;
			setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.notification_info), null, null, null);
			refreshDrawableState();
		}
	}
	
	public void setError(boolean isError) {
		if (isError) {
			mType = NOTIFY_ERROR;
		}
		
		if (mIsError != isError) {
			mIsError = isError;
			mIsInfo = false;
			mIsSuccess = false;
			setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.notification_error), null, null, null);
			refreshDrawableState();
		}
	}
	
	public int getType() {
		return mType;
	}
}
