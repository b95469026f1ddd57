/*
 * Stores the user's product subscriptions in the productCodes table and answers whether an app
 * product code has an active subscription. Callers run three steps in order. addProducts replaces
 * the table's rows with those from a JSON array. readProductList then loads code and expiry pairs
 * into an in-memory list. isSubscribedProduct checks a code against that list. If readProductList
 * has never loaded any rows, every check returns false.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsTable {

	public final String PRODUCT_CODES_TABLE = "productCodes";
	
	/***
	 * "id":7, "subs_user_id": "", "product_code": "SAMPLE_PRODUCT_CODE", "expire_date":"1473357207"
	 */
	
	private final String KEY_PROD_ID = "prodId";
	private final String KEY_SUBSCR_USER_ID = "subscrUserId";
	private final String KEY_PROD_CODE = "prodCode";
	private final String KEY_EXPIRY = "expiryTime";
	
	private ArrayList<Product> mProductList = null;
	
	public void createProductsTable(SQLiteDatabase db)
	{
		// Column order matters: readProductList reads the product code and expiry by position, as
		// columns 2 and 3.
		String create_table="CREATE TABLE IF NOT EXISTS " + PRODUCT_CODES_TABLE + " (" + KEY_PROD_ID + " TEXT NOT NULL, " + KEY_SUBSCR_USER_ID + " TEXT, " + KEY_PROD_CODE + " TEXT NOT NULL, " + KEY_EXPIRY + " TEXT NOT NULL)";
		db.execSQL(create_table);
	}
		
	public void deleteAll()
	{
		try
		{
			Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);        	
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	/**
	 * Deletes every existing row first, so the array replaces what was stored. Null entries are
	 * skipped. optString gives "" for missing keys, so the NOT NULL columns are still filled. An
	 * element that is not an object throws, and the method returns false.
	 */
	public boolean addProducts(JSONArray aProdArray)
	{
		try
		{
			Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);
			
			JSONObject currentObj = null;
			for(int i = 0; i < aProdArray.length(); i++)
			{
				if(!aProdArray.isNull(i))
				{
					currentObj = aProdArray.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put(KEY_PROD_ID, currentObj.optString("id"));
					values.put(KEY_SUBSCR_USER_ID, currentObj.optString("subs_user_id"));
					values.put(KEY_PROD_CODE, currentObj.optString("product_code"));
					values.put(KEY_EXPIRY, currentObj.optString("expire_date"));
					
					Database.getDB().insert(PRODUCT_CODES_TABLE, null, values);
				}
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public boolean readProductList()
	{
		Cursor cursor = null;
		try
		{
			// The first argument asks for distinct rows, so duplicate entries load only once.
			cursor = Database.getDB().query(true, PRODUCT_CODES_TABLE, null, null, null, null, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				// The list is rebuilt only when rows exist; on an empty table the method returns
				// false and leaves any earlier list in place.
				mProductList = new ArrayList<Product>();
				Product currentProd = null;
				
				do
				{
					currentProd = new Product();
					currentProd.mProdCode = cursor.getString(2);
					currentProd.mExpiry = cursor.getString(3);
					
					mProductList.add(currentProd);
				}while(cursor.moveToNext());
				
				return true;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return false;
	}
	
	public boolean isSubscribedProduct(String appProdCode)
	{
		boolean aIsSubscribed = false;
		if(appProdCode != null && mProductList != null)
		{
			for(int i = 0; i < mProductList.size(); i++)
			{
				// The first matching code decides the result; later entries with the same code are
				// ignored.
				if(appProdCode.equals(mProductList.get(i).mProdCode))
				{
					aIsSubscribed = isSubscriptionActive(mProductList.get(i).mExpiry);
					break;
				}
			}
		}
		
		return aIsSubscribed;
	}
	
	private class Product
	{
		private String mProdCode;
		private String mExpiry;
	}
	
	/**
	 * The expiry is compared with the current time in milliseconds. For example, "90" becomes
	 * 90000 ms, which is 90 seconds after the epoch and so is already past. A null value, or one
	 * that does not parse as a number, counts as expired.
	 */
	public static boolean isSubscriptionActive(String aExpireDate)
	{
		if(aExpireDate == null)
		{
			return false;
		}
		
		Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Date currentDate = now.getTime();
		aExpireDate = aExpireDate.replace('T', ' ').replace('t', ' ');
		
		Date expiryDate;
		try
		{
			// expiry is given in seconds since the epoch
			expiryDate = new Date();
			expiryDate.setTime(Long.parseLong(aExpireDate)*1000);
			if(currentDate.before(expiryDate))
			{
				return true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
}
