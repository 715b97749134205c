/*
 * Drives a scan workflow from stored configuration and records each scan in a local database.
 * getMenu stores the Context and turns menu rows into string maps. initiateProcess turns the
 * configured items of one process into an ordered list of DataCaptureLine steps. save and undo
 * then move a shared ListIterator forward or back while inserting or deleting rows in
 * scanned_items_tab. All state is static and shared by every caller: the Context, the step list,
 * the iterator, the current step and a session counter. getMenu must run before initiateProcess so
 * the Context is set, and initiateProcess must run before save, undo or lov so the iterator and
 * current step exist.
 */
package com.draterio.scanit10.tryme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.scanit10.cloud.DataCaptureLine;
import com.draterio.scanit10.cloud.ProcessMenu;
import com.draterio.scanit10.storage.DataItem;
import com.draterio.scanit10.storage.DataItemDetail;
import com.draterio.scanit10.storage.DataItemValue;
import com.draterio.scanit10.storage.MenuItem;
import com.draterio.scanit10.storage.ProcessConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TryMeUtil {
	
	public static final int TRYME_ACTION_START = 1;
	public static final int TRYME_ACTION_SAVE = 2;
	public static final int TRYME_ACTION_UNDO = 3;
	public static final int TRYME_ACTION_NEXT = 4;
	/**
	 * Copied into menu.site for every menu built by getMenu.
	 */
	private static final String TRYME_SITE = "ACME";
	
	/**
	 * Set only by getMenu and used by every database call below.
	 */
	private static Context context 	= null;
	private static ArrayList<DataCaptureLine> processItems= null;
	private static ListIterator<DataCaptureLine> itemIterator= null;
	private static DataCaptureLine currentItem = null;
	/**
	 * Tags scanned rows so history and deletes see only the current pass: it goes from 0 to 1 on
	 * the first initiateProcess and to 2 when all steps of that pass are saved.
	 */
	private static int sessionId = 0;
	
	private TryMeUtil() {
	}
	/**
	 * Returns a list of TryMe Menu Items
	 * @param context
	 * @return
	 */
	public static ProcessMenu getMenu(Context context){
		TryMeUtil.context = context;
		ProcessMenu menu = new ProcessMenu();
		menu.site = TRYME_SITE;
		menu.items = new ArrayList<>();
		HashMap<String,String> itemAttr;
		List<MenuItem> items = MenuItem.getAllAsList(TryMeUtil.context);
		for (MenuItem item : items) {
			itemAttr = new HashMap<String,String>();
			itemAttr.put("PROCESS_ID", item.getProcessId());
			itemAttr.put("CONFIG_ID", item.getConfigId());
			itemAttr.put("LABEL", item.getLabel());
			// Stored as the text "true" or "false", since every map value is a String.
			itemAttr.put("SUB_MENU", Boolean.toString(item.isSubMenu()));
			menu.items.add(itemAttr);
			
		}//for
		return menu;
}
	
	/**
	 * Initializes a process session
	 * @param processId
	 * @return
	 */
	public static DataCaptureLine initiateProcess(String processId){
		// Incremented before the lines are built, so each line carries the new session id.
		sessionId++;
		processItems = new ArrayList<DataCaptureLine>();
		List<ProcessConfiguration> pcList = ProcessConfiguration.getAllAsList(context, processId);
		DataCaptureLine line;
		DataItem item;
		for (ProcessConfiguration p: pcList) {
			// One DataItem lookup per configuration row; the order of pcList sets the order of the
			// steps.
			item = DataItem.getByParam(context, "item_id", p.getItemId());
			line = new DataCaptureLine();
			line.dataItemDescription = item.getDescription();
			line.dataType = item.getDataType();
			line.sessionId = sessionId;
			line.processId = processId;
			line.previousItems = new ArrayList<DataCaptureLine>();
			line.actions = p.getItemActions();
			line.objid = item.getItemId();
			processItems.add(line);
		}//for
		itemIterator = processItems.listIterator();
		// The configuration must yield at least one row, because the wrap branch of getNextItem
		// calls next() on the fresh iterator.
		return getNextItem();
	}
	/**
	 * Save a scanned item
	 * @param item
	 * @param value
	 * @return
	 */
	public static DataCaptureLine save(DataCaptureLine item, String value){
		
		// Validation checks currentItem's data type and id, while the insert below stores the
		// passed item.
		if(validateItemValue(value)){
			if(TryMeUtil.saveScannedItem(item,value)){
				// Advances only after a successful insert; if this wraps into a new session, the
				// rebuilt history is empty because no rows carry the new id yet.
				currentItem = getNextItem();
				currentItem.previousItems = getPreviousItems(currentItem.processId,currentItem.sessionId);
			}
			else {
				// On failure the step does not advance; the message is put on the current step and
				// returned to the caller.
				currentItem.error = String.format("Could not save %s", currentItem.dataItemDescription);
			}
		}
		else {
			currentItem.error = String.format("%s does not exist for %s", value, currentItem.dataItemDescription);
		}
		return currentItem;    	
	}
	
	/**
	 * Undo a previous entry
	 * @return
	 */
	public static DataCaptureLine undo(){
		// Steps back first, then deletes that step's rows. With steps A, B, C, saving A makes B
		// current; undo returns to A and removes A's scanned value.
		currentItem = getPreviousItem();
		if(deleteScannedItem()){
			currentItem.previousItems = getPreviousItems(currentItem.processId,currentItem.sessionId);
		}
		else {
			currentItem.error = String.format("Could not delete %s",currentItem.dataItemDescription);
		}
		return currentItem;    	
	}
	
	/**
	 * Returns List Of Values for the current item
	 * @return
	 */
	public static DataCaptureLine[] lov(){
		// Uses the current step's item id as the type key for the value list.
		return getDataItemValues(currentItem.objid);
	}
	
	/**
	 * Returns the previous item 
	 * @return
	 */
	private static DataCaptureLine getPreviousItem(){
		// A ListIterator cursor sits between elements. After next() returned B in A,B,C,
		// previous() returns B again, so the equality check calls previous() once more to reach A.
		// On the first item there is nothing before it, and the first item stays current.
		if(itemIterator.hasPrevious()){
			DataCaptureLine tmp = currentItem;
			currentItem = itemIterator.previous();
			if(tmp != null && tmp.equals(currentItem) && itemIterator.hasPrevious()){
				currentItem = itemIterator.previous();
			}
		}
		// Clears messages left from an earlier save or undo attempt.
		currentItem.error = null;
		currentItem.success = null;
		return currentItem;
	}
	
	/**
     * Returns the details of items that were previously scanned
     * @param processId
     * @param sessionId
     * @return
     */
    private static List<DataCaptureLine> getPreviousItems(String processId, int sessionId){
    	List<DataCaptureLine> list = new ArrayList<DataCaptureLine>();
    	String[] SCANNED_ITEMS_COLUMNS = {
    		"data_item_id",
    		"process_id",
    		"session_id",
    		"value"
    	};
    	String whereColumns = "process_id = ? AND session_id = ?";
    	// Ordered by _id descending, so the most recent scan comes first.
    	Cursor c = DbHelper.query(context, "scanned_items_tab", SCANNED_ITEMS_COLUMNS, whereColumns, new String[]{processId, String.valueOf(sessionId)}, "_id desc");
    	DataCaptureLine line;
    	DataItem item;
    	ArrayList<DataItemDetail> details;
    	if(c.moveToFirst()){
    		do {
    			line = new DataCaptureLine();
    			
    			item = DataItem.getByParam(context,"item_id",c.getString(c.getColumnIndex("data_item_id")));
    			line.dataItemDescription = item.getDescription(); 
    			line.dataItemValue = c.getString(c.getColumnIndex("value"));
    			// Details are looked up by the scanned value and added before the scan's own line,
    			// so each scan's details come just ahead of its entry.
    			details = (ArrayList<DataItemDetail>) DataItemDetail.getByParamAsList(context,"data_item_id", line.dataItemValue);
    			for (DataItemDetail detail : details) {
					DataCaptureLine detailLine = new DataCaptureLine();
					detailLine.dataItemDescription = detail.getDescription();
					detailLine.dataItemValue = detail.getValue();
					list.add(detailLine);
    			}
    			
    			list.add(line);
    		}while (c.moveToNext());
    	}    	
    	if(c != null){
            c.close();
        }    
    	return list;
    }
    /**
	 * Returns the next item
	 * @return
	 */
	private static DataCaptureLine getNextItem(){
		if(itemIterator.hasNext()){
			DataCaptureLine tmp = currentItem;
			currentItem = itemIterator.next();
			// After undo, the cursor sits just before the current step, so next() returns that
			// same step; the equality check skips it. After undo to A, next() gives A again, then
			// B.
			if(tmp != null && tmp.equals(currentItem)){
				currentItem = itemIterator.next();
			}
			currentItem.error = null;
			currentItem.success = null;
		}
		else {
			// End of the list: a new session id is stamped on every line and the iterator restarts
			// at the first step.
			sessionId++;
			//prepare the iterator for a new session
			Iterator<DataCaptureLine> iter = processItems.iterator();
			DataCaptureLine line;
			while(iter.hasNext()){
				line = iter.next();
				line.sessionId = sessionId;
			}
			itemIterator = processItems.listIterator();
			currentItem =  itemIterator.next();
			currentItem.error = null;
			currentItem.success = null;
    		// The first step of the new pass carries the completion message, overwriting the null
    		// set just above.
    		currentItem.success = "Process Completed!";
		}// else
		return currentItem;
	}
	
	/**
	 * Saves a scanned Item into the database
	 * @param item
	 * @param value
	 * @return
	 */
	private static boolean saveScannedItem(DataCaptureLine item, String value){
        boolean result = true;
        // Each insert runs in its own transaction; an SQLException rolls it back and returns
        // false, while other exceptions are not caught.
        Transaction tx = DbHelper.createTransaction(context);
        
        try {
            tx.begin();
            ContentValues values = new ContentValues(4);
            values.put("data_item_id", item.objid);
            values.put("process_id", item.processId);
            values.put("session_id", item.sessionId);
            values.put("value", value);
            // The column names match those read back by getPreviousItems and matched by
            // deleteScannedItem.
            tx.insert("scanned_items_tab", values);
            tx.commit();
        } 
        catch (SQLException e) {
            result = false;
            if (tx.isActive()) {
                tx.rollback();
            }
        }
        return result;		
	}
	/**
	 * Deletes the current scanned Item from the database
	 * @return
	 */
	private static boolean deleteScannedItem(){
		boolean result = true;
    	String whereColumns = "data_item_id = ? AND process_id = ? AND session_id = ?"; 
    	Transaction tx = DbHelper.createTransaction(context);
        try {
            tx.begin();
            // Removes every row matching item, process and session, so repeated saves of one step
            // in one session are all deleted.
            tx.delete("scanned_items_tab", whereColumns, new String[]{currentItem.objid, currentItem.processId, String.valueOf(currentItem.sessionId)});
            tx.commit();
        } 
        catch (SQLException e) {
        	result = false;
            if (tx.isActive()) {
                tx.rollback();
            }
        }
        return result;		
	}
	/**
	 * Returns the value list for the given data item type
	 * @param type
	 * @return
	 */
	private static DataCaptureLine[] getDataItemValues(String type){
		ArrayList<DataCaptureLine> list = new ArrayList<DataCaptureLine>();
    	String [] DATA_ITEM_VALUE_COLUMNS = { 
    		"type",
    		"value",
    		"description"
    	};
    	String whereColumns = "type = ?" ;
    	Cursor c = DbHelper.query(context, "data_item_value_tab", DATA_ITEM_VALUE_COLUMNS, whereColumns, new String[]{type});
    	DataCaptureLine line;
    	
    	if(c.moveToFirst()){
			do {	    			
    			line = new DataCaptureLine();
    			// The description column goes into dataItemValue and the value column into
    			// dataItemDescription.
    			line.dataItemValue = c.getString(c.getColumnIndex("description"));
    			line.dataItemDescription = c.getString(c.getColumnIndex("value"));
    			list.add(line);
			}while(c.moveToNext());
    	}
    	//close the cursor!!
    	if(c != null){
            c.close();
        }
    	// Returns an empty array when the type has no stored values.
    	return list.toArray(new DataCaptureLine[list.size()]);
    	
	}
	/**
	 * Returns true if the given value is non-empty for number and date items,
	 * or exists for the current data item otherwise
	 * @param value
	 * @return
	 */
	private static boolean validateItemValue(String value){
		// NUMBER, DATE and DATETIME accept any non-empty text without a lookup, so "12" passes and
		// "" fails; any other type must match a stored value for the current item.
		return (currentItem.dataType.equals("NUMBER") || currentItem.dataType.equals("DATE") || currentItem.dataType.equals("DATETIME"))?(value.length() != 0):DataItemValue.exists(context, currentItem.objid, value);
	}
}
