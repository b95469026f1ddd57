/*
 * Keeps one static, app-wide SQLite connection to FeedDatabase.db and writes downloaded sections
 * and content items into it. initDatabase must run first: it records the database folder, reads
 * the schema version from resources and builds a helper whose constructor opens the connection,
 * which lets Android run onCreate, onUpgrade or onDowngrade. All later reads and writes go through
 * the static connection, either directly or through getDB, which reopens it when needed. Any
 * version change drops and recreates the tables and then tells the registered listener that cached
 * data is gone.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper
{
	/**
	 * The one shared connection; the helper instance itself is not kept once the constructor
	 * returns.
	 */
	private static SQLiteDatabase mDatabase;
	/**
	 * Folder that holds the database file, with a trailing slash; set by initDatabase and used by
	 * getDB to reopen the file.
	 */
	private static String DB_PATH;
	private static final String DB_NAME = "FeedDatabase.db";
	
	/**
	 * Told after onUpgrade has rebuilt the tables, so callers can refetch data.
	 */
	private static DatabaseChangeListener mDatabaseChangeListener;
	
	private Database(Context context,int version)
	{
		super(context, DB_NAME, null, version);
		
		// Opening a writable database here is what triggers onCreate or onUpgrade for the version
		// passed to super.
		initDB();
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException
	{
		ContentTable contentTable = new ContentTable();
		contentTable.createContentTable(db);

		SectionTable sectionTable = new SectionTable();
		sectionTable.createSectionTable(db);
		
		ProductsTable prodTable = new ProductsTable();
		prodTable.createProductsTable(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version difference, up or down, discards every cached row rather than migrating it.
		if(oldVersion != newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS content");
			db.execSQL("DROP TABLE IF EXISTS saved_content");
			db.execSQL("DROP TABLE IF EXISTS category");
			db.execSQL("DROP TABLE IF EXISTS productCodes");
			
			onCreate(db);
			
			mDatabaseChangeListener.onDatabaseChanged();
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Handling a lower version the same way lets a downgrade rebuild the tables instead of
		// failing.
		onUpgrade(db, oldVersion, newVersion);
	}

	public static void initDatabase(Context context)
	{
		// Later calls do nothing while a connection exists, so the version and path are read only
		// once.
		if(mDatabase == null)
		{
			DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
			int version = context.getResources().getInteger(R.integer.dbVersion);
			new Database(context,version);
		}
	}

	private void initDB()
	{
		try
		{
			// If the helper open fails, the catch falls through and one more open is tried below,
			// outside the try.
			mDatabase = getWritableDatabase();
			if (mDatabase == null)
			{
				mDatabase = getDB();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (mDatabase == null)
		{
			mDatabase = this.getWritableDatabase();
		}
	}
	
	public static SQLiteDatabase getDB()
	{
		try
		{
			// A closed or read-only connection is replaced by opening the file directly; no
			// read-only flag is passed, so it opens read-write.
			if (mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly())
			{
				mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return mDatabase;
	}
	
	/**
	 * Starts the save on a background thread and returns the same list at once, before any rows
	 * are written; it returns null only if starting the thread throws.
	 */
	public static ArrayList<SectionTable.Section> parseSections(final Context context, final ArrayList<SectionTable.Section> sectionList)
	{
		try
		{
			Thread thread = new Thread("SaveSections()")
			{
				@Override
				public void run()
				{
					 //save sections into db
					saveSections(context, sectionList, 0);
				}
				
			};
			thread.start();
			
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			return null;
		}
		return sectionList;
		
	}
	
	/**
	 * Sections whose id equals nId are skipped, and parseSections passes 0, so id 0 is never
	 * stored. The cache flag is cleared before writing and set again only after the transaction is
	 * marked successful. That way a failed save leaves it false.
	 */
	public static void saveSections(Context context,ArrayList<SectionTable.Section> sectionList, int nId)
	{
		try
		{
			SectionTable sectionTable = new SectionTable();
			sectionTable.deleteAllSections();
			UserPrefs up = new UserPrefs(context);
			up.setCacheAvilable(false); //no cached sections until saving succeeds
			mDatabase.beginTransaction();
			int size = sectionList.size();
			int i=0;
			while(i<size)
			{
				if (sectionList.get(i).getSectionId() != nId)
				{
					ContentValues sectionValues = new ContentValues();
					sectionValues.put("_id", sectionList.get(i).getSectionId());
					sectionValues.put("parent_id", sectionList.get(i).getParentId());
					sectionValues.put("name", sectionList.get(i).getSectionName());
					sectionValues.put("atype", sectionList.get(i).getSectionAType());
					sectionValues.put("label", sectionList.get(i).getSectionLabel());
					sectionValues.put("source_uri", sectionList.get(i).getSourceUri());
					// ORDER is an SQL keyword, so the column name is quoted. The value is the list
					// index, skipped rows included: skipping item 1 of three gives orders 0 and 2.
					sectionValues.put("\"order\"", i);
					sectionValues.put("favorite", sectionList.get(i).isFavorite());
					sectionValues.put("favorite_order", i);
					sectionValues.put("product_code", sectionList.get(i).getProductCode());
					sectionValues.put("device", sectionList.get(i).getDevice());
					sectionValues.put("use_feature_story", sectionList.get(i).getUseFeatureStory());
					sectionValues.put("inline_ad_frequency", sectionList.get(i).getInlineAdFrequency());
					sectionValues.put("parser_type", sectionList.get(i).getParserType());
					sectionValues.put("dfp_banner_ad", sectionList.get(i).getDfpBannerAd());
					sectionValues.put("dfp_banner_ad_json", sectionList.get(i).getBannerAds());
					sectionValues.put("dfp_interstitial_ad_json", sectionList.get(i).getInterstitialAds());
					sectionValues.put("dfp_fullpage_ad_portrait", sectionList.get(i).getDfpFullPageAdPortrait());
					sectionValues.put("dfp_fullpage_ad_landscape", sectionList.get(i).getDfpFullPageAdLandscape());
					sectionValues.put("dfp_article_ad_landscape", sectionList.get(i).getDfpArticleAdLandscape());
					sectionValues.put("dfp_article_ad_portrait", sectionList.get(i).getDfpArticleAdPortrait());
					sectionValues.put("preroll_url_phone", sectionList.get(i).getPrerollAdUrl());
					sectionValues.put("icon_url", sectionList.get(i).getIconUrl());
					sectionValues.put("video_chat_info", sectionList.get(i).getVideoChatInfo());
					sectionValues.put("extra_info",sectionList.get(i).getExtraInfo());
					
					sectionTable.addSection(mDatabase, sectionValues);
				}
				i++;
			}
					
			mDatabase.setTransactionSuccessful();
			
			// update database flag
			if (size > 0 && i > 0)
				new UserPrefs(context).setCacheAvilable(true);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			try
			{
				// Ending the transaction commits it only if setTransactionSuccessful was reached;
				// otherwise every insert from this call is rolled back.
				if (mDatabase.inTransaction())
					mDatabase.endTransaction();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			System.gc();
		}
	}
	
	/**
	 * Writes every item in one transaction and returns false if anything throws, in which case
	 * none of the rows are committed. sort_order keeps each item's position in the list.
	 */
	public static boolean saveContent(ArrayList<ContentTable.ContentItem> contentList)
	{
		try
		{
			mDatabase.beginTransaction();
			
			ContentTable contentTable = new ContentTable();
			int size = contentList.size();
			for(int i=0; i<size; i++)
			{
				ContentTable.ContentItem item = contentList.get(i);
				ContentValues contentValues = new ContentValues();
				contentValues.put("_id", item.getContentId());
				contentValues.put("category_id", item.getSectionID());
				contentValues.put("sub_category_id", item.getSubSectionID());
				contentValues.put("paid", item.isPaid());
				contentValues.put("asset_id", item.getAssetId());
				// A null date leaves the column out of the row instead of storing the text "null".
				if(item.getPubDate() != null)
					contentValues.put("pub_date", item.getPubDate().toString());
				if(item.getModifiedPubDate() != null)
					contentValues.put("modified_date", item.getModifiedPubDate().toString());
				contentValues.put("author", item.getAuthor());
				contentValues.put("type", item.getType());
				contentValues.put("subtype", item.getSubType());
				contentValues.put("title", item.getTitle());
				contentValues.put("description", item.getDescription());
				contentValues.put("content", item.getContent());
				contentValues.put("comments_url", item.getCommentsUrl());
				contentValues.put("icon_uri", item.getIconPath());
				contentValues.put("caption", item.getCaption());
				contentValues.put("uri", item.getUri());
				contentValues.put("dfxp", item.getDfxpUri());
				contentValues.put("parent_id", item.getParentId());
				contentValues.put("favorite", item.isFavorite());
				contentValues.put("sticky", item.isSticky());
				contentValues.put("priority", item.getPriority());
				contentValues.put("sort_order", i);
				contentValues.put("media", item.getMediaList());
				contentValues.put("mediaCount", item.getMediaCount());
				contentValues.put("hasVideo", item.hasVideo());
				contentValues.put("share_url", item.getShareUrl());
				contentValues.put("dai_asset_key", item.getDaiAssetKey());
				contentValues.put("dai_api_key", item.getDaiApikey());
				contentTable.addContent(getDB(), contentValues);
							
			}
			
			mDatabase.setTransactionSuccessful();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if(mDatabase.inTransaction())
					mDatabase.endTransaction();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
			
		return true;
	}
	
	public interface DatabaseChangeListener
	{
		public void onDatabaseChanged();
	}
	
	public static void setDatabaseChangeListener(DatabaseChangeListener databaseChangeListener)
	{
		mDatabaseChangeListener = databaseChangeListener;
	}

}
