/*
 * Holds one menu definition as public fields: identifiers, site and app keys, menu items as a list
 * of string maps, and feature strings.
 */
package com.draterio.scanit10.cloud;

import com.draterio.apputils.CloudResource;

import java.util.HashMap;
import java.util.List;

/**
 * Hold information about a ProcessMenu from ifsapplications.
 * 
 *
 */
public class ProcessMenu extends CloudResource {
	public String processid;
	public String menuId;
	public String configurationId;
	public String requestAppKey;
	public String site;
	public String scanditAppKey;
	public List<HashMap<String, String>> items;
	public List<String> features;

}
