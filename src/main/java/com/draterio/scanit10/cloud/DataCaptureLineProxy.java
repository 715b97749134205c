/*
 * Fixes the generic resource proxy to DataCaptureLine by passing a new empty DataCaptureLine to
 * the parent constructor.
 */
package com.draterio.scanit10.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * Shorthand for ResourceProxy<DataCaptureLine>
 * 
 *
 */
public final class DataCaptureLineProxy extends ResourceProxy<DataCaptureLine> {
	
	public DataCaptureLineProxy(Context context) {
		super(context, new DataCaptureLine());
	}

}
