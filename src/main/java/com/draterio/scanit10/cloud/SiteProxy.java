/*
 * Fixes the generic resource proxy to Site, as SwitchSiteActivity uses to fetch Site arrays.
 */
package com.draterio.scanit10.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * Shorthand for ResourceProxy<Site>
 * 
 *
 */
public final class SiteProxy extends ResourceProxy<Site> {

	public SiteProxy(Context context) {
		super(context, new Site());
	}
}
