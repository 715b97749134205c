/*
 * Fixes the generic resource proxy to Blob, so its get calls yield Blob arrays.
 */
package com.draterio.scanit10.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * Shorthand for ResourceProxy<Blob>
 * 
 *
 */
public final class BlobProxy extends ResourceProxy<Blob> {

	public BlobProxy(Context context) {
		super(context, new Blob());
	}
}
