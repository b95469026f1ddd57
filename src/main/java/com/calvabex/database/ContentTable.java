/*
 * Stores news items in two SQLite tables with one shared schema, 'content' for the current feed
 * and 'saved_content' for stories the user keeps, and maps their rows to ContentItem objects.
 * Callers reach the table helpers through the lazily created singleton, and every query goes
 * through Database.getDB() except addContent and getGalleryContent, which take the database as a
 * parameter. Items are written with addContent, read back as lists or single stories, and copied
 * row by row into saved_content by saveStory. Most methods catch every exception and return a
 * neutral value (null, false or -1), so callers see no error, only an empty result.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentTable
{
	/**
	 * The only static column or table name; the other names are instance fields and need an
	 * instance, normally the one from getInstance.
	 */
	public static final String SAVED_CONTENT_TABLE = "saved_content";
	public final String CONTENT_TABLE = "content";
	public final String KEY_CONTENT_ID = "_id";
	public final String KEY_CATEGORY_ID = "category_id";
	public final String KEY_SUBCATEGORY_ID = "sub_category_id";
	public final String KEY_PAID = "paid";
	public final String KEY_ASSET_ID = "asset_id";
	public final String KEY_PUBDATE = "pub_date";
	public final String KEY_MODIFIED_DATE = "modified_date";
	/**
	 * Declared TEXT in the schema, yet both readers take it with getInt and treat any nonzero
	 * value as true.
	 */
	public final String KEY_OFFSET = "offset";
	public final String KEY_AUTHOR = "author";
	public final String KEY_TYPE = "type";
	public final String KEY_SUB_TYPE = "subtype";
	public final String KEY_TITLE = "title";
	public final String KEY_DESCRIPTION = "description";
	public final String KEY_ICON_URI = "icon_uri";
	public final String KEY_CONTENT = "content";
	public final String KEY_COMMENTS_URL = "comments_url";
	public final String KEY_CAPTION = "caption";
	public final String KEY_URI = "uri";
	public final String KEY_DFXP_URI = "dfxp";

	public final String KEY_PARENT_ID = "parent_id";
	public final String KEY_FAVORITE = "favorite";
	public final String KEY_STICKY = "sticky";
	public final String KEY_PRIORITY = "priority";

	public final String KEY_ORDER = "sort_order";

	public final String KEY_MEDIA = "media";
	public final String KEY_SHARE_URL = "share_url";

	/**
	 * These three names are camelCase while the other columns use snake_case; they must be spelled
	 * exactly like this in any ContentValues passed to addContent.
	 */
	public final String KEY_HAS_VIDEO = "hasVideo";
	public final String KEY_MEDIA_COUNT = "mediaCount";
	public final String KEY_DAI_API_KEY = "dai_api_key";
	public final String KEY_DAI_ASSET_KEY = "dai_asset_key";

	/**
	 * Builds the same column list for both tables, so saveStory can copy a row column for column.
	 * IF NOT EXISTS means a later call leaves existing tables and rows untouched, and it also
	 * means an edited column list reaches only databases that don't have the tables yet. Both
	 * statements share one try, so if the first throws, saved_content is not created either.
	 */
	public void createContentTable(SQLiteDatabase db)
	{
		try
		{
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("CREATE TABLE IF NOT EXISTS ").append(CONTENT_TABLE).append(" ");
			stringBuilder.append("(");
			stringBuilder.append(KEY_CONTENT_ID).append(" INTEGER, ");
			stringBuilder.append(KEY_CATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			stringBuilder.append(KEY_SUBCATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			stringBuilder.append(KEY_PAID).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_ASSET_ID).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_PUBDATE).append(" DATE, ");
			stringBuilder.append(KEY_MODIFIED_DATE).append(" DATE, ");
			stringBuilder.append(KEY_OFFSET).append(" TEXT, ");
			stringBuilder.append(KEY_AUTHOR).append(" TEXT, ");
			stringBuilder.append(KEY_TYPE).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_SUB_TYPE).append(" TEXT, ");
			stringBuilder.append(KEY_TITLE).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_DESCRIPTION).append(" TEXT, ");
			stringBuilder.append(KEY_CONTENT).append(" TEXT, ");
			stringBuilder.append(KEY_COMMENTS_URL).append(" TEXT , ");
			stringBuilder.append(KEY_ICON_URI).append(" TEXT, ");
			stringBuilder.append(KEY_CAPTION).append(" TEXT, ");
			stringBuilder.append(KEY_URI).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_DFXP_URI).append(" TEXT, ");
			stringBuilder.append(KEY_PARENT_ID).append(" INTEGER DEFAULT -1, ");
			stringBuilder.append(KEY_FAVORITE).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_STICKY).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_ORDER).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_MEDIA).append(" TEXT, ");
			stringBuilder.append(KEY_SHARE_URL).append(" TEXT, ");
			stringBuilder.append(KEY_PRIORITY).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_MEDIA_COUNT).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_HAS_VIDEO).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_DAI_API_KEY).append(" TEXT, ");
			stringBuilder.append(KEY_DAI_ASSET_KEY).append(" TEXT, ");
			// The key is the (category_id, asset_id) pair, so one asset can appear once per
			// category. _id is a plain INTEGER column and not the key, so SQLite keeps its own
			// hidden rowid next to it.
			stringBuilder.append("PRIMARY KEY (").append(KEY_CATEGORY_ID).append(", ").append(
					KEY_ASSET_ID).append(")");
			stringBuilder.append(") ");
			db.execSQL(stringBuilder.toString());

			stringBuilder = new StringBuilder();
			stringBuilder.append("CREATE TABLE IF NOT EXISTS ").append(SAVED_CONTENT_TABLE).append(" ");
			stringBuilder.append("(");
			stringBuilder.append(KEY_CONTENT_ID).append(" INTEGER, ");
			stringBuilder.append(KEY_CATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			stringBuilder.append(KEY_SUBCATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			stringBuilder.append(KEY_PAID).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_ASSET_ID).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_PUBDATE).append(" DATE, ");
			stringBuilder.append(KEY_MODIFIED_DATE).append(" DATE, ");
			stringBuilder.append(KEY_OFFSET).append(" TEXT, ");
			stringBuilder.append(KEY_AUTHOR).append(" TEXT, ");
			stringBuilder.append(KEY_TYPE).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_SUB_TYPE).append(" TEXT, ");
			stringBuilder.append(KEY_TITLE).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_DESCRIPTION).append(" TEXT, ");
			stringBuilder.append(KEY_CONTENT).append(" TEXT, ");
			stringBuilder.append(KEY_COMMENTS_URL).append(" TEXT , ");
			stringBuilder.append(KEY_ICON_URI).append(" TEXT, ");
			stringBuilder.append(KEY_CAPTION).append(" TEXT, ");
			stringBuilder.append(KEY_URI).append(" TEXT NOT NULL, ");
			stringBuilder.append(KEY_DFXP_URI).append(" TEXT, ");
			stringBuilder.append(KEY_PARENT_ID).append(" INTEGER DEFAULT -1, ");
			stringBuilder.append(KEY_FAVORITE).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_STICKY).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_ORDER).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_MEDIA).append(" TEXT, ");
			stringBuilder.append(KEY_SHARE_URL).append(" TEXT, ");
			stringBuilder.append(KEY_PRIORITY).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_MEDIA_COUNT).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_HAS_VIDEO).append(" INTEGER DEFAULT 0, ");
			stringBuilder.append(KEY_DAI_API_KEY).append(" TEXT, ");
			stringBuilder.append(KEY_DAI_ASSET_KEY).append(" TEXT, ");
			stringBuilder.append("PRIMARY KEY (").append(KEY_CATEGORY_ID).append(", ").append(
					KEY_ASSET_ID).append(")");
			stringBuilder.append(") ");
			db.execSQL(stringBuilder.toString());
		}
		catch(Exception e)
		{
			// The failure is only printed; the caller gets no signal that the tables are missing.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the new rowid. It returns -1 when SQLiteDatabase.insert reports an error, such as a
	 * row whose (category_id, asset_id) pair is already stored or a missing NOT NULL column
	 * (asset_id, type, title, uri), and also when anything throws.
	 */
	public long addContent(SQLiteDatabase db, ContentValues values)
	{
		try
		{
			return db.insert(CONTENT_TABLE, null, values);
		} catch(Exception e)
		{
		}
		return -1;
	}

	private static ContentTable sInstance;

	/**
	 * Synchronized so two threads calling it at the same moment can't each build an instance. No
	 * constructor is declared, though, so code can still use new directly.
	 */
	public static synchronized ContentTable getInstance()
	{
		if(sInstance == null) sInstance = new ContentTable();
		return sInstance;
	}

	public ContentItem findStoryContentByUrl(String url)
	{
		// A sectionId of -1 selects the any-section form of the overload below.
		return findStoryContentByUrl(url, -1);
	}

	/**
	 * The stored story with this url, in the given section or, for a negative section id, in any.
	 */
	public ContentItem findStoryContentByUrl(String url, long sectionId)
	{
		// For url "u" and section 3 this builds "uri=? AND category_id=?" with args {"u", "3"}.
		// For section -1 it builds "uri=?" with args {"u"}.
		String selection = KEY_URI + "=?" + (sectionId < 0 ? "" : " AND " + KEY_CATEGORY_ID + "=?");
		String[] args = sectionId < 0 ? new String[] { url } : new String[] { url, String.valueOf(sectionId) };
		try(Cursor cursor = Database.getDB().query(CONTENT_TABLE, new String[] { KEY_ASSET_ID, KEY_CATEGORY_ID }, selection, args, null, null, null))
		{
			// Uses only the first row found; with no ORDER BY, which category wins when the url is
			// stored under several depends on SQLite. A second query in getStoryContent then loads
			// the full row, so this makes two trips to the content table.
			if(cursor.moveToFirst()) return getStoryContent(cursor.getString(0), cursor.getInt(1));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public ContentItem getSavedStoryContent(String storyId, int sectionId)
	{
		// The saved branch below matches on asset id alone, so sectionId has no effect on which
		// saved row is returned.
		return getStoryContent(storyId, true, sectionId);
	}

	public ContentItem getStoryContent(String storyId, int sectionId)
	{
		return getStoryContent(storyId, false, sectionId);
	}

	/**
	 * Reads the first matching row into a new ContentItem, or returns null when nothing matches or
	 * a read throws. The cursor is closed in finally on every path. The outer class writes the
	 * item's private fields directly, which Java allows for a nested class. Neither setMediaList
	 * nor scanMediaList runs, so mediaCount and hasVideo come from their stored columns.
	 */
	private ContentItem getStoryContent(String storyId, boolean saved, int sectionId)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = Database.getDB();
			if(saved)
			{
				cursor = db.query(SAVED_CONTENT_TABLE, null, KEY_ASSET_ID + "=?", new String[] { storyId }, null, null,
						null);
			}
			else
			{
				// The section id goes into the clause as an integer literal, while the asset id is
				// bound through the ? placeholder.
				cursor = db.query(CONTENT_TABLE, null, KEY_CATEGORY_ID + "=" + sectionId + " AND " + KEY_ASSET_ID
					+ "=?", new String[] { storyId }, null, null, null);
			}
			if(cursor != null && cursor.moveToFirst())
			{
				ContentItem item = new ContentItem();
				item.mSectionId = cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID));
				item.mIsPaid = cursor.getInt(cursor.getColumnIndex(KEY_PAID)) == 0 ? false : true;
				// Timestamp.valueOf accepts only the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form. A null
				// column or any other format throws, the exception is swallowed, and the field
				// stays null. compareTo then treats the date as missing.
				Timestamp pubTime = null;
				try
				{
					String temp = cursor.getString(cursor.getColumnIndex(KEY_PUBDATE));
					pubTime = Timestamp.valueOf(temp);
				} catch(Exception e)
				{
				}
				item.mPubDate = pubTime;
				pubTime = null;
				try
				{
					String temp = cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE));
					pubTime = Timestamp.valueOf(temp);
				} catch(Exception e)
				{
				}
				item.mModifiedDate = pubTime;
				// getInt on the TEXT offset column. A value SQLite can't read as a number comes
				// back as 0, which gives false here.
				item.mUseOffset = cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) == 0 ? false : true;
				item.mAuthor = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
				item.mTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
				item.mDescription = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
				item.mContent = cursor.getString(cursor.getColumnIndex(KEY_CONTENT));
				item.mCommentsUrl = cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL));
				item.mIconPath = cursor.getString(cursor.getColumnIndex(KEY_ICON_URI));
				item.mCaption = cursor.getString(cursor.getColumnIndex(KEY_CAPTION));
				item.mUrl = cursor.getString(cursor.getColumnIndex(KEY_URI));
				item.mDfxpUrl = cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI));
				item.mShareUrl = cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL));
				item.mMediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
				item.mediaCount = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT));
				item.hasVideo = cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO)) == 0 ? false : true;
				item.mDaiApiKey = cursor.getString(cursor.getColumnIndex(KEY_DAI_API_KEY));
				item.mDaiAssetKey = cursor.getString(cursor.getColumnIndex(KEY_DAI_ASSET_KEY));
				return item;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Needs both the category and the url. Returns the first matching asset id, or null when there
	 * is none or the query throws.
	 */
	public String getAssetIdFromStoryUrl(String uri, int categoryID)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = Database.getDB();
			cursor = db.query(CONTENT_TABLE, new String[] { KEY_ASSET_ID }, KEY_CATEGORY_ID + "=" + categoryID + " AND "
					+ KEY_URI + "=?", new String[] { uri }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				String assetID = cursor.getString(0);
				return assetID;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * True when a saved row has this section and asset id. A query failure is swallowed and
	 * reported as false, the same as not found.
	 */
	public boolean isSaved(String storyID, long sectionID)
	{
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		try
		{
			cursor = db.query(SAVED_CONTENT_TABLE, new String[] { KEY_ASSET_ID }, KEY_CATEGORY_ID + "=" + sectionID
					+ " AND " + KEY_ASSET_ID + "=?", new String[] { storyID }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				return true;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Copies the matching content row into saved_content. It returns false when the source row
	 * isn't found or something throws before the insert.
	 */
	public boolean saveStory(String storyID, int sectionID)
	{
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		try
		{
			cursor = db.query(CONTENT_TABLE, null, KEY_CATEGORY_ID + "=" + sectionID + " AND " + KEY_ASSET_ID + "=?",
					new String[] { storyID }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				ContentValues values = new ContentValues();
				// sort_order is not among the copied columns, so the saved row gets its default of
				// 0.
				values.put(KEY_CONTENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
				values.put(KEY_CATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
				values.put(KEY_SUBCATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
				values.put(KEY_PAID, cursor.getInt(cursor.getColumnIndex(KEY_PAID)));
				values.put(KEY_ASSET_ID, cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
				values.put(KEY_PUBDATE, cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
				values.put(KEY_MODIFIED_DATE, cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
				values.put(KEY_OFFSET, cursor.getString(cursor.getColumnIndex(KEY_OFFSET)));
				values.put(KEY_AUTHOR, cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
				values.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
				values.put(KEY_SUB_TYPE, cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE)));
				values.put(KEY_TITLE, cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
				values.put(KEY_DESCRIPTION, cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
				values.put(KEY_CONTENT, cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
				values.put(KEY_COMMENTS_URL, cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
				values.put(KEY_ICON_URI, cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
				values.put(KEY_CAPTION, cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
				values.put(KEY_URI, cursor.getString(cursor.getColumnIndex(KEY_URI)));
				values.put(KEY_DFXP_URI, cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
				values.put(KEY_PARENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID)));
				values.put(KEY_FAVORITE, cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)));
				values.put(KEY_STICKY, cursor.getInt(cursor.getColumnIndex(KEY_STICKY)));
				values.put(KEY_PRIORITY, cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY)));
				values.put(KEY_MEDIA, cursor.getString(cursor.getColumnIndex(KEY_MEDIA)));
				values.put(KEY_SHARE_URL, cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
				values.put(KEY_MEDIA_COUNT, cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT)));
				values.put(KEY_HAS_VIDEO, cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO)));
				values.put(KEY_DAI_API_KEY, cursor.getString(cursor.getColumnIndex(KEY_DAI_API_KEY)));
				values.put(KEY_DAI_ASSET_KEY, cursor.getString(cursor.getColumnIndex(KEY_DAI_ASSET_KEY)));
				// The insert result is not checked. If the (category, asset) pair is already in
				// saved_content, SQLiteDatabase.insert returns -1 without throwing, and the method
				// still returns true.
				db.insert(SAVED_CONTENT_TABLE, null, values);
				return true;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * True only if at least one saved row was deleted. The content table is not touched.
	 */
	public boolean removeSavedStory(String assetID, long categoryID)
	{
		try
		{
			SQLiteDatabase db = Database.getDB();
			int rows = db.delete(SAVED_CONTENT_TABLE, KEY_CATEGORY_ID + "=" + categoryID + " AND " + KEY_ASSET_ID + "=?",
					new String[] { assetID });
			if(rows > 0)
				return true;
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads the child rows whose parent_id equals parentID and fills only id, title, description,
	 * icon and url. Every other field keeps its ContentItem default. Returns null, not an empty
	 * list, when there are no children or the query throws.
	 */
	public ArrayList<ContentItem> getGalleryContent(SQLiteDatabase db, long parentID, final Context context)
	{
		Cursor cursor = null;
		ArrayList<ContentItem> results = null;
		try
		{
			cursor = db.query(CONTENT_TABLE, new String[] { KEY_CONTENT_ID, KEY_TITLE, KEY_DESCRIPTION, KEY_ICON_URI,
					KEY_URI, KEY_PARENT_ID }, KEY_PARENT_ID + "=" + parentID, null, null, null, null);

			if(cursor != null && cursor.moveToFirst())
			{
				results = new ArrayList<ContentItem>(cursor.getCount());
				do
				{
					ContentItem item = new ContentItem();
					item.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
					item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
					item.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
					item.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
					item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
					results.add(item);
				}
				while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			System.gc();
		}
		return results;
	}

	public ArrayList<ContentItem> getAllContentList(int sourceId, boolean fetchFullItem)
	{
		return getAllContentList(sourceId, false, fetchFullItem);
	}

	public ArrayList<ContentItem> getSavedContentList()
	{
		// With fromSaved true the sourceId argument is not used, so the 0 here has no effect.
		return getAllContentList(0, true, true);
	}

	/**
	 * Returns null, not an empty list, when no rows match or the query throws. Rows from the
	 * content table come back in ascending sort_order, and a sourceId of -1 drops the category
	 * filter. Rows from saved_content have no ORDER BY.
	 */
	public ArrayList<ContentItem> getAllContentList(int sourceId, boolean fromSaved, boolean fetchFullItem)
	{
		SQLiteDatabase db = Database.getDB();
		ArrayList<ContentItem> results = null;
		Cursor cursor = null;
		try
		{
			if(fromSaved)
				cursor = db.query(SAVED_CONTENT_TABLE, null, null, null, null, null, null, null);
			else
				cursor = db.query(CONTENT_TABLE, null, sourceId != -1 ? KEY_CATEGORY_ID + "=" + sourceId : null, null,
						null, null, KEY_ORDER, null);
			if(cursor.moveToFirst())
			{
				results = new ArrayList<ContentItem>(cursor.getCount());
				do
				{
					ContentItem item = new ContentItem();
					// Read with getLong here, while getGalleryContent uses getInt for the same
					// column.
					item.mContentId = cursor.getLong(cursor.getColumnIndex(KEY_CONTENT_ID));
					item.mSectionId = cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID));
					item.mIconPath = cursor.getString(cursor.getColumnIndex(KEY_ICON_URI));
					Timestamp pubTime = null;
					try
					{
						String temp = cursor.getString(cursor.getColumnIndex(KEY_PUBDATE));
						pubTime = Timestamp.valueOf(temp);
					} catch(Exception e)
					{
					}
					item.mPubDate = pubTime;
					pubTime = null;
					try
					{
						String temp = cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE));
						pubTime = Timestamp.valueOf(temp);
					} catch(Exception e)
					{
					}
					item.mModifiedDate = pubTime;
					item.mUseOffset = cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) != 0;
					item.mUrl = cursor.getString(cursor.getColumnIndex(KEY_URI));
					item.mDfxpUrl = cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI));
					item.mType = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
					item.mSubType = cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE));
					item.mTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
					item.mDescription = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
					item.mAssetId = cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID));
					item.mIsPaid = cursor.getInt(cursor.getColumnIndex(KEY_PAID)) > 0;
					// The raw JSON string is assigned directly and scanMediaList is not run;
					// mediaCount and hasVideo are taken from their own columns just below.
					item.mMediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
					item.mCommentsUrl = cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL));
					item.mShareUrl = cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL));
					item.mDaiApiKey = cursor.getString(cursor.getColumnIndex(KEY_DAI_API_KEY));
					item.mDaiAssetKey = cursor.getString(cursor.getColumnIndex(KEY_DAI_ASSET_KEY));
					item.mediaCount = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT));
					item.hasVideo = cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO)) != 0;
					// When fetchFullItem is false, sub-section id and parent id stay -1, author
					// stays null, and favorite, sticky and priority stay at false or 0.
					if(fetchFullItem)
					{
						item.mSubSectionId = cursor.getLong(cursor.getColumnIndex(KEY_SUBCATEGORY_ID));
						item.mAuthor = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
						item.mParentId = cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID));
						item.mIsFavorite = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)) > 0;
						item.mIsSticky = cursor.getInt(cursor.getColumnIndex(KEY_STICKY)) > 0;
						item.mPriority = cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY));
					}
					results.add(item);
				}
				while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			System.gc();
		}
		return results;
	}

	/**
	 * Returns the uri column of every content row in the section, in the order SQLite yields them.
	 * Returns null when the section has no rows or the query throws.
	 */
	public String[] getVideoAdUrls(long sectionID)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = Database.getDB();
			cursor = db.query(CONTENT_TABLE, new String[] { KEY_URI }, KEY_CATEGORY_ID + "=" + sectionID, null, null,
					null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				String urls[] = new String[cursor.getCount()];
				// The loop runs exactly getCount times from the first row. The moveToNext after
				// the last row returns false and is not read again.
				for(int i = 0; i < cursor.getCount(); i++)
				{
					urls[i] = cursor.getString(0);
					cursor.moveToNext();
				}
				return urls;
			}
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Removes every content row in the section and returns true only if at least one was removed.
	 * Saved stories in the same section remain.
	 */
	public boolean deleteSectionContent(long sectionID)
	{
		boolean deleted = false;
		// Table Name, where clause, where clause arguments
		try
		{
			SQLiteDatabase db = Database.getDB();
			int rows = db.delete(CONTENT_TABLE, KEY_CATEGORY_ID + "=" + sectionID, null);
			if(rows > 0)
			{
				deleted = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * Deletes the rows whose parent_id matches, the same set getGalleryContent reads. Returns true
	 * only when at least one row was removed.
	 */
	public boolean deleteGalleryContent(long parentContentID)
	{
		boolean deleted = false;
		// Table Name, where clause, where clause arguments
		try
		{
			SQLiteDatabase db = Database.getDB();
			int rows = db.delete(CONTENT_TABLE, KEY_PARENT_ID + "=" + parentContentID, null);
			if(rows > 0)
			{
				deleted = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * Targets at most one row, because asset id plus category is the table's primary key. The
	 * outcome is not reported back.
	 */
	public void delete(String id, long categoryID)
	{
		try
		{
			SQLiteDatabase db = Database.getDB();
			String where = KEY_ASSET_ID + "=? AND " + KEY_CATEGORY_ID + "=" + categoryID;
			db.delete(CONTENT_TABLE, where, new String[] { id });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears only the content table, so saved stories stay after a feed wipe.
	 */
	public void deleteAllContent()
	{
		// Table Name, where clause, where clause arguments
		try
		{
			SQLiteDatabase db = Database.getDB();
			db.delete(CONTENT_TABLE, null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void deleteAllSavedContent()
	{
		// Table Name, where clause, where clause arguments
		try
		{
			SQLiteDatabase db = Database.getDB();
			db.delete(SAVED_CONTENT_TABLE, null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////// ContentItem
	public static class ContentItem implements Serializable, Comparable<ContentItem>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * -1 marks an id that was never set, the same value the schema uses as the default for
		 * category_id, sub_category_id and parent_id.
		 */
		private long mContentId = -1;
		private long mSectionId = -1;
		private long mSubSectionId = -1;
		private boolean mIsPaid = false;
		private String mAssetId = null;
		private Timestamp mPubDate = null;
		private Timestamp mModifiedDate = null;
		private boolean mUseOffset = false;
		private String mAuthor = null;
		private String mType = null;
		private String mSubType = null;
		private String mTitle = null;
		private String mDescription = null;
		private String mContent = null;
		private String mCommentsUrl = null;
		private String mIconPath = null;
		private String mCaption = null;
		private String mUrl = null;
		private String mDfxpUrl = null;

		private String mDaiAssetKey = null;
		private String mDaiApiKey = null;

		private long mParentId = -1;
		private boolean mIsFavorite = false;
		private boolean mIsSticky = false;
		private int mPriority = 0;
		/**
		 * Nothing in this class fills this from the sort_order column; it changes only through
		 * setSortOrder.
		 */
		private int mSortOrder = 0;
		private boolean hasVideo = false;
		private int mediaCount = 0;

		private String mMediaList = null;

		private String mShareUrl = null;

		/**
		 * Builds a lighter copy that leaves out content, author, sub-section, parent, favorite,
		 * sticky, priority and sort order, which revert to their defaults. The Timestamp fields
		 * are assigned by reference, so the copy and the source share the same date objects.
		 */
		public static ContentItem createMiniCopy(ContentItem item)
		{
			ContentItem mItem = new ContentItem();

			mItem.mContentId = item.mContentId;
			mItem.mSectionId = item.mSectionId;
			mItem.mIsPaid = item.mIsPaid;
			mItem.mAssetId = item.mAssetId;
			mItem.mPubDate = item.mPubDate;
			mItem.mModifiedDate = item.mModifiedDate;
			mItem.mUseOffset = item.mUseOffset;
			mItem.mType = item.mType;
			mItem.mSubType = item.mSubType;
			mItem.mTitle = item.mTitle;
			mItem.mDescription = item.mDescription;
			mItem.mIconPath = item.mIconPath;
			mItem.mUrl = item.mUrl;
			mItem.mDaiApiKey = item.mDaiApiKey;
			mItem.mDaiAssetKey = item.mDaiAssetKey;
			mItem.mDfxpUrl = item.mDfxpUrl;
			mItem.mCaption = item.mCaption;
			mItem.mCommentsUrl = item.mCommentsUrl;
			mItem.mMediaList = item.mMediaList;
			mItem.mediaCount = item.mediaCount;
			mItem.hasVideo = item.hasVideo;
			mItem.mShareUrl = item.mShareUrl;

			return mItem;
		}

		// Counts the media entries, flags video/audio and picks a fallback icon
		private void scanMediaList()
		{
			// mediaCount is set from the array length before the loop. If a later element throws,
			// the count stays and the flags and icon stay as far as the scan reached.
			if(mMediaList != null)
			{
				try
				{
					JSONArray mediaList = new JSONArray(mMediaList);
					mediaCount = mediaList.length();
					if(mediaCount > 0)
					{
						for(int i = 0; i < mediaCount; i++)
						{
							JSONObject mediaObj = mediaList.getJSONObject(i);
							String value = mediaObj.optString("type");
							// For a list of an image whose "media" is a.jpg followed by a video
							// whose "thumbnail" is t.jpg, with no icon set, the icon becomes
							// a.jpg, hasVideo becomes true and mediaCount is 2. Only the first
							// non-empty candidate fills the icon, because later ones see it
							// already set.
							if(!value.equalsIgnoreCase("video") && !value.equalsIgnoreCase("audio"))
							{
								if(StringUtils.isEmpty(mIconPath))
									mIconPath = mediaObj.optString("media");
							}
							else
							{
								// The scan only ever sets this to true. A later setMediaList with
								// no video or audio entry leaves an earlier true in place.
								hasVideo = true;
								if(StringUtils.isEmpty(mIconPath))
									mIconPath = mediaObj.optString("thumbnail");
							}
						}

					}
				} catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		public String getShareUrl()
		{
			return mShareUrl;
		}

		public void setShareUrl(String shareUrl)
		{
			this.mShareUrl = shareUrl;
		}

		public void setSectionId(long mSectionId)
		{
			this.mSectionId = mSectionId;
		}

		public void setSubSectionId(long mSectionId)
		{
			this.mSubSectionId = mSectionId;
		}

		public void setIsPaid(boolean mIsPaid)
		{
			this.mIsPaid = mIsPaid;
		}

		public void setUrl(String url)
		{
			this.mUrl = url;
		}

		public void setDfxpUrl(String url)
		{
			this.mDfxpUrl = url;
		}

		public void setIsFavorite(boolean flag)
		{
			this.mIsFavorite = flag;
		}

		public void setIsSticky(boolean flag)
		{
			this.mIsSticky = flag;
		}

		public long getContentId()
		{
			return mContentId;
		}

		public void setContentId(long contentId)
		{
			this.mContentId = contentId;
		}

		/**
		 * Casts the stored long to int, so only the low 32 bits survive for an id outside int
		 * range.
		 */
		public int getSectionID()
		{
			return (int) mSectionId;
		}

		public long getSubSectionID()
		{
			return mSubSectionId;
		}

		public boolean isPaid()
		{
			return mIsPaid;
		}

		public String getAssetId()
		{
			return mAssetId;
		}

		public void setAssetId(String assetId)
		{
			this.mAssetId = assetId;
		}

		public Timestamp getPubDate()
		{
			return mPubDate;
		}

		public void setPubDate(Timestamp mPubDate)
		{
			this.mPubDate = mPubDate;
		}

		public Timestamp getModifiedPubDate()
		{
			return mModifiedDate;
		}

		public void setModifiedPubDate(Timestamp mPubDate)
		{
			this.mModifiedDate = mPubDate;
		}

		/**
		 * Returns a boxed Boolean, built from the primitive field, so it is never null.
		 */
		public Boolean getUseOffset()
		{
			return mUseOffset;
		}

		public void setUseOffset(boolean flag)
		{
			this.mUseOffset = flag;
		}

		public String getAuthor()
		{
			return mAuthor;
		}

		public void setAuthor(String author)
		{
			this.mAuthor = author;
		}

		public String getType()
		{
			return mType;
		}

		/**
		 * The type as the newer screens number it: 0 story, 1 photo, 2 gallery, 3 audio, 5 video
		 * (-1 for any other).
		 */
		public int getTypeId()
		{
			// Compared in lower case, so "Video" and "VIDEO" both give 5. A null type goes through
			// the empty string and gets -1.
			switch(mType == null ? "" : mType.toLowerCase())
			{
				case "story": return 0;
				case "photo": return 1;
				case "gallery": return 2;
				case "audio": return 3;
				case "video": return 5;
				default: return -1;
			}
		}

		public void setType(String mType)
		{
			this.mType = mType;
		}

		public String getSubType()
		{
			return mSubType;
		}

		public void setSubType(String mSubType)
		{
			this.mSubType = mSubType;
		}

		public String getTitle()
		{
			// Returns an empty string instead of null, unlike the other String getters.
			return mTitle != null ? mTitle : "";
		}

		public void setTitle(String mTitle)
		{
			this.mTitle = mTitle;
		}

		public String getDescription()
		{
			return mDescription;
		}

		public void setDescription(String mDescription)
		{
			this.mDescription = mDescription;
		}

		public String getContent()
		{
			return mContent;
		}

		public void setContent(String content)
		{
			this.mContent = content;
		}

		public String getCommentsUrl()
		{
			return mCommentsUrl;
		}

		public void setCommentsUrl(String mCommentsUrl)
		{
			this.mCommentsUrl = mCommentsUrl;
		}

		public String getIconPath()
		{
			return mIconPath;
		}

		public void setIconPath(String iconPath)
		{
			this.mIconPath = iconPath;
		}

		public String getCaption()
		{
			return mCaption;
		}

		public void setCaption(String mCaption)
		{
			this.mCaption = mCaption;
		}

		public String getUri()
		{
			return mUrl;
		}

		public String getDfxpUri()
		{
			return mDfxpUrl;
		}

		public String getDaiAssetKey()
		{
			return mDaiAssetKey;
		}

		public void setDaiAssetKey(String daiAssetKey)
		{
			this.mDaiAssetKey = daiAssetKey;
		}

		public String getDaiApikey()
		{
			return mDaiApiKey;
		}

		public void setDaiApiKey(String daiApiKey)
		{
			this.mDaiApiKey = daiApiKey;
		}

		public long getParentId()
		{
			return mParentId;
		}

		public void setParentId(long mParentId)
		{
			this.mParentId = mParentId;
		}

		public boolean isFavorite()
		{
			return mIsFavorite;
		}

		public boolean isSticky()
		{
			return mIsSticky;
		}

		public int getPriority()
		{
			return mPriority;
		}

		public void setPriority(int mPriority)
		{
			this.mPriority = mPriority;
		}

		public int getSortOrder()
		{
			return mSortOrder;
		}

		public void setSortOrder(int mSortOrder)
		{
			this.mSortOrder = mSortOrder;
		}

		public String getMediaList()
		{
			return mMediaList;
		}

		public void setMediaList(String mMediaList)
		{
			this.mMediaList = mMediaList;
			// The scan only fills the icon while it is empty and never clears hasVideo. Calling
			// setIconPath after this call overrides the icon picked from the media list, and
			// calling it before keeps the scan from replacing it.
			scanMediaList();
		}

		public boolean hasVideo()
		{
			return hasVideo;
		}

		public int getMediaCount()
		{
			return mediaCount;
		}

		@Override
		public boolean equals(Object o)
		{
			if(o instanceof ContentItem)
			{
				ContentItem o2 = (ContentItem)o;
				// Identity is the asset id alone, matching hashCode; an item whose mAssetId is
				// null equals only itself, and items from getStoryContent or getGalleryContent
				// never set it.
				return mAssetId == null ? o2 == this : mAssetId.equals(o2.mAssetId);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// Hashes the asset id alone, so items that are equal under equals hash alike. With a
			// null asset id, HashCodeBuilder gives 17 × 31 = 527 for every such item. Those items
			// still compare equal only to themselves.
			return new HashCodeBuilder(17, 31).append(mAssetId).toHashCode();
		}

		/**
		 * Newest first: the effective date is mModifiedDate, or mPubDate when that is null, and a
		 * later date sorts before an earlier one. An item with no date sorts after dated items,
		 * and two undated items compare equal.
		 */
		@Override
		public int compareTo(ContentItem another)
		{
			// Example: A has no modified date but a publish time T1, and B has a modified time T2
			// later than T1. Then thisDate is T1 and anotherDate is T2. T1 is neither after nor
			// equal to T2, so the method returns 1 and A sorts after B.
			Timestamp thisDate = mModifiedDate == null ? mPubDate : mModifiedDate;
			Timestamp anotherDate = another.mModifiedDate == null ? another.mPubDate : another.mModifiedDate;
			if(thisDate == null)
				return anotherDate == null ? 0 : 1;
			if(anotherDate == null)
				return -1;
			try
			{
				if(thisDate.after(anotherDate))
				{
					return -1;
				}
				// Timestamp.equals includes nanoseconds, so two times a few nanoseconds apart fall
				// through to 1 rather than 0.
				if(thisDate.equals(anotherDate))
				{
					return 0;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Any failure during the comparison places this item after the other one.
				return 1;
			}
			return 1;
		}
	}
}
