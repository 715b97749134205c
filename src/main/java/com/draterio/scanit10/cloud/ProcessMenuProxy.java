/*
 * Fixes the generic resource proxy to ProcessMenu by handing a new ProcessMenu to the parent
 * constructor.
 */
package com.draterio.scanit10.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * Shorthand for ResourceProxy<ProcessMenu>
 * 
 *
 */
public final class ProcessMenuProxy extends ResourceProxy<ProcessMenu> {

	public ProcessMenuProxy(Context context) {
		super(context, new ProcessMenu());
	}
}
