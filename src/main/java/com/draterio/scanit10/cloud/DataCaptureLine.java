/*
 * Carries one step of a data capture session as a plain record of public fields: identifiers of
 * the process and session line, the current item value with its prompt and default, flags held as
 * strings rather than booleans, and further lines of the same type nested in a list.
 */
package com.draterio.scanit10.cloud;

import com.draterio.apputils.CloudResource;

import java.util.List;

/**
 * Metadata and data for a line item from a data capture lines resource.
 * 
 *
 */
public class DataCaptureLine extends CloudResource {

	public final static String ACTION_LOV = "LOV";
	public final static String ACTION_NEXT = "NEXT";
	public final static String ACTION_SAVE = "SAVE";
	public final static String ACTION_REMOVE = "REMOVE";
	public final static String ACTION_UNDO = "UNDO";

	/**
	 * Names of data types, including SIGNATURE, the same text SignatureActivity sets as the
	 * content type when it requests a blob.
	 */
	public final static String UPPERCASE = "UPPER";	
	public final static String NUMBER = "NUMBER";
	public final static String TEXT = "TEXT";
	public final static String STRING = "STRING";
	public final static String EMAIL = "EMAIL";
	public final static String DATE = "DATE";
	public final static String DATETIME = "DATETIME";
	public final static String TIME = "TIME";
	public final static String URI = "URI";
	public final static String SIGNATURE = "SIGNATURE";
	
	public String processId;
	public String configId;
	public String processName;
	public int sessionId;
	public int sessionLineNo;
	public String success;
	public String error;
	public String info;
	public String dataItemValue;
	public String lovEnabled;
	public String cameraEnabled;
	public String lovForced;
	public String returnToMenu;
	public String dataItemDescription;
	public String dataItemDefault;
	public String dataType;
	public String keyboardSetting;
	public String dataCasing;
	public String lovSearchStatement;
	public String actions;
	public String sessionCompleted;
	public String objid;
	public String objversion;
	/**
	 * Nests further DataCaptureLine records inside this one, so a single line can carry a list of
	 * others.
	 */
	public List<DataCaptureLine> previousItems;
	public String site;
	
	/**
	 * Display description - value pair.
	 */
	public String toString() {
		// Prints "null" for a missing part, e.g. description "Qty" with no value gives "Qty -
		// null".
		return dataItemDescription + " - " + dataItemValue;
	}
	
}
