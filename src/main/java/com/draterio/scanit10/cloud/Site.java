package com.draterio.scanit10.cloud;

import com.draterio.apputils.CloudResource;

/**
 * Hold information about a Site from ifsapplications.
 * 
 *
 */
public class Site extends CloudResource {
	/**
	 * The value SwitchSiteActivity returns as RESULT and compares against SITE.
	 */
	public String contract;
	public String description;
	
	/**
	 * Display contract - description. 
	 */
	public String toString() {
		// For example "A1 - Main". The site list shows contract and description in separate views
		// instead.
		return contract + " - " + description;
	}

	public String getContract() {
		return contract;
	}

	public String getDescription() {
		return description;
	}
	
}
