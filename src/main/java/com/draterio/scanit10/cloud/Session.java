/*
 * Holds one session record as public fields with getters; because the fields stay public, getters
 * and direct writes reach the same values.
 */
package com.draterio.scanit10.cloud;

import com.draterio.apputils.CloudResource;

/**
 * Hold information about a Session from ifsapplications.
 * 
 *
 */
public class Session extends CloudResource {
	public int id;
    public String configId;
    public String processId;
    public String processName;
    public String status;
    /**
     * Kept as a String; this class does no date parsing or format check, and activate is likewise
     * plain text.
     */
    public String date;
    public String site;
    public String activate;
    
	public int getId() {
		return id;
	}

	public String getConfigId() {
		return configId;
	}

	public String getProcessId() {
		return processId;
	}

	public String getProcessName() {
		return processName;
	}

	public String getStatus() {
		return status;
	}

	public String getDate() {
		return date;
	}
	
	public String getSite() {
		return site;
	}

	public String getActivate() {
		return activate;
	}

}
