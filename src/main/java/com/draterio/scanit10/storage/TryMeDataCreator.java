package com.draterio.scanit10.storage;

import android.content.Context;
import android.database.SQLException;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.draterio.apputils.GsonParser;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.scanit10.R;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Creates all the data needed to run the TryMe version of the application.
 * Data clear/write is done in a single transaction. 
 */
public final class TryMeDataCreator {
    
	private TryMeDataCreator() {
		// "Private" constructor to prevent instantiation of this class...
	}
	
	/**
	 * Returns true only when all five assets parse and the clear-and-insert commits. Any other
	 * outcome shows a toast and returns false.
	 */
	public static boolean createTryMeData(Context context) {

	    Gson gson = GsonParser.createGsonParser();
		MenuItem[] menuItems;
		DataItem[] dataItems;
		ProcessConfiguration[] processConfigurations;
		DataItemValue[] dataItemValues;
		DataItemDetail[] dataItemDetails;
		boolean result = false;
		
		// First read all the files in the tryme asset folder that contain the JSON data definitions.
		try {
			// All assets are parsed before the transaction starts, so a bad or missing file leaves
			// the stored data untouched. Each file must hold a JSON array of its type.
			menuItems = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/menuitem.txt")), MenuItem[].class);
			dataItems = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/dataitem.txt")), DataItem[].class);
			processConfigurations = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/processconfiguration.txt")), ProcessConfiguration[].class);
			dataItemValues = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/dataitemvalue.txt")), DataItemValue[].class);
			dataItemDetails = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/dataitemdetail.txt")), DataItemDetail[].class);
		} catch (JsonSyntaxException e) {
			Toast.makeText(context, R.string.tryme_creator_syntax_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			// result is still false here.
			return result;
		} catch (JsonIOException e) {
			Toast.makeText(context, R.string.tryme_creator_json_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return result;
		} catch (IOException e) {
			Toast.makeText(context, R.string.tryme_creator_general_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return result;
		}
				
		// Create a single transaction (so we only have one rollback)
		Transaction tx = DbHelper.createTransaction(context);
		
		// Deletes and inserts share one transaction, so a failed save also undoes the deletes and
		// the previous data remains.
		try {
			tx.begin();
			
			// Start by clearing all data!
			// Sequence of deletions is irrelevant here, since we are not deleting the base structure, we're
			// just clearing it.
			MenuItem.deleteAll(tx);
			DataItem.deleteAll(tx);
			ProcessConfiguration.deleteAll(tx);
			ScannedItem.deleteAll(tx);
			DataItemValue.deleteAll(tx);
			DataItemDetail.deleteAll(tx);
			
			// And then add everything to the database
			for (ProcessConfiguration p : processConfigurations)
				p.save(tx);
			for (DataItem d : dataItems)
				d.save(tx);
			for (MenuItem m : menuItems)
				m.save(tx);
			for (DataItemValue d : dataItemValues)
				d.save(tx);
			for (DataItemDetail d : dataItemDetails)
				d.save(tx);
			
			tx.commit();
			result = true;
		} catch (SQLException e) {
			
			// When the transaction is no longer active, nothing is rolled back, no toast is shown,
			// and false is returned.
			if (tx.isActive()) {
				tx.rollback();
				Toast.makeText(context, R.string.tryme_creator_db_error, Toast.LENGTH_LONG).show();
			}
		}
		
		return result;
	}


}
