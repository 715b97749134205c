/*
 * Fixes the generic resource proxy to Session, passing a new Session to the parent.
 */
package com.draterio.scanit10.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * Shorthand for ResourceProxy<Session>
 * 
 *
 */
public final class SessionProxy extends ResourceProxy<Session> {
	public SessionProxy(Context context) {
		super(context, new Session());
	}
}
