/*
 * Stores and reads app sections in an SQLite table, each row mapped to a Section value object.
 * createSectionTable defines the columns, and their order matters: getSectionList reads full rows
 * by column position, not by name. addSection inserts caller-built ContentValues. The other
 * lookups fetch one column for one section id. Every method except createSectionTable and
 * addSection gets the database from Database.getDB(). Each database call catches its own
 * exceptions, prints them and returns a fallback such as -1 or null instead of throwing.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class SectionTable {

	/**
	 * Holds one row of the table, filled by getSectionList. It is Serializable, so adding,
	 * removing or retyping fields changes its serialized form under the same serialVersionUID.
	 */
	public static class Section implements Comparable<Section>, Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private int mSectionId;
		private int mParentId;
		private String mName;
		private String mLabel;
		private String mAType;
		private String mSourceUri;
		private String mProductCode;
		private String mAdCode;
		private String mDfpBannerAd;
		private String mBannerAds;
		private String mInterstitialAds;
		private String mVideoChatInfo;
		private String mDfpFullPageAdPortraitAd;
		private String mDfpFullPageAdLandscapeAd;
		private String mDfpArticleAdPortrait;
		private String mDfpArticleAdLandscape;
		private String mPrerollAdUrl; //used to mention from which url should be retrieved preroll ad unit
		private String mIconUrl;
		
		private int mAdWidth;
		private int mInlineAdFrequency;
		private int mAdHeight;
		private int mOrder;
		private boolean mFavorite;
		private int mFavoriteOrder;
		/**
		 * Compared case-insensitively by canInclude against "both", "tablet" and "phone"; null or
		 * empty means every device.
		 */
		private String mDevice;
		private boolean mUseFeatureStory;
		private long mLastUpdated;
		private String mParserType;
		private String mExtraInfo;

		public String getIconUrl() {
			return mIconUrl;
		}
		public void setIconUrl(String iconUrl) {
			this.mIconUrl = iconUrl;
		}
		public String getPrerollAdUrl() {
			return mPrerollAdUrl;
		}
		public void setPrerollAdUrl(String prerollAdUrl) {
			this.mPrerollAdUrl = prerollAdUrl;
		}
		public String getDfpBannerAd() {
			return mDfpBannerAd;
		}
		public void setDfpBannerAd(String dfpBannerAd) {
			this.mDfpBannerAd = dfpBannerAd;
		}
		public String getDfpFullPageAdPortrait() {
			return mDfpFullPageAdPortraitAd;
		}
		public void setDfpFullPageAdPortrait(String dfpFullPageAdPortrait) {
			this.mDfpFullPageAdPortraitAd = dfpFullPageAdPortrait;
		}
		public String getDfpFullPageAdLandscape() {
			return mDfpFullPageAdLandscapeAd;
		}
		public void setDfpFullPageAdLandscape(String dfpFullPageAdLandscape) {
			this.mDfpFullPageAdLandscapeAd = dfpFullPageAdLandscape;
		}
		public String getDfpArticleAdPortrait() {
			return mDfpArticleAdPortrait;
		}
		public void setDfpArticleAdPortrait(String dfpArticleAdPortrait) {
			this.mDfpArticleAdPortrait = dfpArticleAdPortrait;
		}
		public String getDfpArticleAdLandscape() {
			return mDfpArticleAdLandscape;
		}
		public void setDfpArticleAdLandscape(String dfpArticleAdLandscape) {
			this.mDfpArticleAdLandscape = dfpArticleAdLandscape;
		}
		public int getSectionId() {
			return mSectionId;
		}
		public void setSectionId(int sectionId) {
			this.mSectionId = sectionId;
		}
		public int getParentId() {
			return mParentId;
		}
		public void setParentId(int parentId) {
			this.mParentId = parentId;
		}		
		public String getSectionLabel() {
			return mLabel;
		}
		public void setSectionLabel(String label) {
			this.mLabel = label;
		}				
		public String getSectionAType() {
			return mAType;
		}
		public void setSectionAType(String aType) {
			this.mAType = aType;
		}		
		public String getSectionName() {
			return mName;
		}
		public void setSectionName(String name) {
			this.mName = name;
		}				
		public String getAdCode() {
			return mAdCode;
		}
		public void setAdCode(String adCode) {
			this.mAdCode = adCode;
		}				
		public String getSourceUri() {
			return mSourceUri;
		}
		public void setSourceUri(String sourceUri) {
			this.mSourceUri = sourceUri;
		}				
		public int getAdHeight() {
			return mAdHeight;
		}
		public void setAdHeight(int adHeight) {
			this.mAdHeight = adHeight;
		}		
		public int getAdWidth() {
			return mAdWidth;
		}
		public void setAdWidth(int adWidth) {
			this.mAdWidth = adWidth;
		}
		public int getOrder() {
			return mOrder;
		}
		public void setOrder(int order) {
			this.mOrder = order;
		}	
		public void setFavorite(boolean favorite) {
			this.mFavorite = favorite;
		}		
		public boolean isFavorite() {
			return mFavorite;
		}

		public void setFavoriteOrder(int order) {
			this.mFavoriteOrder = order;
		}	
		public int getFavoriteOrder() {
			return mFavoriteOrder;
		}		
		public void setProductCode(String productCode) {
			this.mProductCode = productCode;
		}		
		public String getProductCode() {
			return mProductCode;
		}
		public void setDevice(String device) {
			Section.this.mDevice = device;
		}		
		public String getDevice() {
			return Section.this.mDevice;
		}
		
		public void setUseFeatureStory(boolean feature) {
			Section.this.mUseFeatureStory = feature;
		}		
		public boolean getUseFeatureStory() {
			return Section.this.mUseFeatureStory;
		}
		
		public void setInlineAdFrequency(int frequency) {
			Section.this.mInlineAdFrequency = frequency;
		}		
		public int getInlineAdFrequency() {
			return Section.this.mInlineAdFrequency;
		}
		
		public void setParserType(String parser) {
			Section.this.mParserType= parser;
		}		
		public String getParserType() {
			return Section.this.mParserType;
		}
		
		public void setLastUpdated(long updated) {
			Section.this.mLastUpdated = updated;
		}		
		public long getLastUpdated() {
			return Section.this.mLastUpdated;
		}
		
		/**
		 * Decides whether this section applies to the current device type. An empty or null
		 * device, or "both", admits every device; otherwise the value must equal "tablet" when
		 * tablet is true and "phone" when it is false. Example: device "Tablet" with tablet false
		 * reaches the last line and returns false.
		 */
		public boolean canInclude(boolean tablet)
		{
			if (TextUtils.isEmpty(mDevice))
				return true;
			
			if (mDevice.equalsIgnoreCase("both"))
				return true;
			
			if (tablet)
				return (mDevice.equalsIgnoreCase("tablet"));
			
			return (mDevice.equalsIgnoreCase("phone"));
		}
		
		public void setBannerAds(String bannerAds) {
			Section.this.mBannerAds= bannerAds;
		}
		public void setInterstitialAds(String interstitialAds) {
			Section.this.mInterstitialAds= interstitialAds;
		}
		public String getBannerAds() {
			return Section.this.mBannerAds;
		}
		public String getInterstitialAds() {
			return Section.this.mInterstitialAds;
		}
		public void setVideoChatInfo(String videoChatInfo) {
			Section.this.mVideoChatInfo= videoChatInfo;
		}
		public String getVideoChatInfo() {
			return Section.this.mVideoChatInfo;
		}
		public void setExtraInfo(String extraInfo) {
			Section.this.mExtraInfo = extraInfo;
		}
		public String getExtraInfo() {
			return Section.this.mExtraInfo;
		}
				
		/**
		 * Returns the label, so anything that turns a Section into text shows its label, which may
		 * be null.
		 */
		@Override
		public String toString() 
		{
			return mLabel;
		}

		/**
		 * Orders sections by ascending favorite order. It returns -1 only when this value is
		 * strictly smaller and 1 in every other case, including equal values. Example: 2 against 5
		 * gives -1, and 5 against 2 gives 1.
		 */
		@Override
		public int compareTo(Section another) 
		{
			if(this.mFavoriteOrder<another.mFavoriteOrder)
				return -1;
			else
				return 1;
		}

	}
	
	public final String SECTION_TABLE = "category";

	/**
	 * Column names shared by the CREATE statement and the queries below; renaming one here changes
	 * both the schema and the lookups. "_id" follows the Android convention for a row id column
	 * that cursor-based adapters expect.
	 */
	public final String KEY_ID = "_id";
	public final String KEY_NAME = "name";
	public final String KEY_ATYPE = "atype";
	public final String KEY_LABEL = "label";
	public final String KEY_SOURCE_URI = "source_uri";
	public final String KEY_AD_INVOCATION_CODE = "ad_invocation_code";
	public final String KEY_AD_HEIGHT = "ad_height";
	public final String KEY_AD_WIDTH = "ad_width";
	public final String KEY_PARENT_ID = "parent_id";
	public final String KEY_FAVORITE = "favorite";
	public final static String KEY_FAVORITE_ORDER = "favorite_order";
	public final String KEY_PRODUCT_CODE = "product_code";
	public final String KEY_DEVICE = "device";
	public final String KEY_USE_FEATURE_STORY = "use_feature_story";
	public final String KEY_INLINE_AD_FREQUENCY = "inline_ad_frequency";
	public final String KEY_PARSER_TYPE = "parser_type";
	public final String KEY_LAST_UPDATED = "last_updated";
	public final String KEY_DFP_BANNER_AD = "dfp_banner_ad";
	/**
	 * Despite the JSON suffixes, these two columns are read into Section's banner ads and
	 * interstitial ads strings as plain text.
	 */
	public final String KEY_DFP_BANNER_AD_JSON = "dfp_banner_ad_json";
	public final String KEY_DFP_INTERSTITIAL_AD_JSON = "dfp_interstitial_ad_json";
	public final String KEY_DFP_FULLPAGE_AD_PORTRAIT= "dfp_fullpage_ad_portrait";
	public final String KEY_DFP_FULLPAGE_AD_LANDSCAPE= "dfp_fullpage_ad_landscape";
	public final String KEY_DFP_ARTICLE_AD_PORTRAIT= "dfp_article_ad_portrait";
	public final String KEY_DFP_ARTICLE_AD_LANDSCAPE= "dfp_article_ad_landscape";
	public final String KEY_PREROLL_AD_URL="preroll_url_phone";
	public final String KEY_ICON_URL="icon_url";
	public final String KEY_VIDEO_CHAT_INFO="video_chat_info";
	public final String KEY_EXTRA_INFO="extra_info";
	/**
	 * ORDER is an SQL keyword, so the name keeps its double quotes to be accepted as a column name
	 * in the DDL.
	 */
	public final static String KEY_ORDER = "\"order\"";
	
	/**
	 * ALL_SECTIONS makes getSectionList skip its parent filter; any other value is compared
	 * directly with parent_id.
	 */
	public static final int ROOT_SECTIONS = 0;
	public static final int FAVORITE_SECTIONS = 1;
	public static final int ALL_SECTIONS = -1;

	/**
	 * Builds the CREATE statement column by column. Because of IF NOT EXISTS, a table already
	 * present keeps its old layout, so a change here reaches only new databases. Failures are
	 * printed and swallowed, so the caller gets no sign that creation failed.
	 */
	public void createSectionTable(SQLiteDatabase db)
	{
		try 
		{			
			StringBuilder builder = new StringBuilder();		
			builder.append("CREATE TABLE IF NOT EXISTS ");
			builder.append(SECTION_TABLE);
			builder.append(" ("); 
			builder.append(KEY_ID);
			// INTEGER PRIMARY KEY makes _id the SQLite rowid, assigned automatically when an
			// insert leaves it out.
			builder.append(" INTEGER PRIMARY KEY, ");
			builder.append(KEY_PARENT_ID);
			builder.append(" INTEGER DEFAULT(-1), ");
			builder.append(KEY_NAME);
			builder.append(" TEXT NOT NULL, ");		
			builder.append(KEY_ATYPE);
			builder.append(" TEXT NOT NULL, ");		
			builder.append(KEY_LABEL);
			builder.append(" TEXT NOT NULL, ");
			builder.append(KEY_SOURCE_URI);
			builder.append(" TEXT NOT NULL, ");
			builder.append(KEY_AD_INVOCATION_CODE);
			builder.append(" TEXT, ");
			builder.append(KEY_AD_HEIGHT);
			builder.append(" INTEGER DEFAULT(0), ");
			builder.append(KEY_AD_WIDTH);
			builder.append(" INTEGER DEFAULT(0), ");
			// Everything from here to the end of the statement is read positionally by
			// getSectionList: order is index 9, favorite 10, and so on up to extra_info at 28.
			// Inserting or reordering a column shifts every later index there.
			builder.append(KEY_ORDER);
			builder.append(" INTEGER DEFAULT(-1), ");
			builder.append(KEY_FAVORITE);
			builder.append(" INTEGER DEFAULT(0), ");
			builder.append(KEY_FAVORITE_ORDER);
			builder.append(" INTEGER DEFAULT(-1), ");
			builder.append(KEY_PRODUCT_CODE);
			builder.append(" TEXT, ");
			builder.append(KEY_DEVICE);
			builder.append(" TEXT, ");
			builder.append(KEY_USE_FEATURE_STORY);
			builder.append(" INTEGER, ");
			builder.append(KEY_INLINE_AD_FREQUENCY);
			builder.append(" INTEGER, ");
			builder.append(KEY_PARSER_TYPE);
			builder.append(" TEXT, ");
			builder.append(KEY_LAST_UPDATED);
			// SQLite has no real DATE type; the value written by setLastUpdated is a long and is
			// stored as a number.
			builder.append(" DATE, ");	
			builder.append(KEY_DFP_BANNER_AD);
			builder.append(" TEXT, ");
			builder.append(KEY_DFP_BANNER_AD_JSON);
			builder.append(" TEXT, ");
			builder.append(KEY_DFP_INTERSTITIAL_AD_JSON);
			builder.append(" TEXT, ");
			builder.append(KEY_DFP_FULLPAGE_AD_PORTRAIT);
			builder.append(" TEXT, ");
			builder.append(KEY_DFP_FULLPAGE_AD_LANDSCAPE);
			builder.append(" TEXT, ");
			builder.append(KEY_DFP_ARTICLE_AD_LANDSCAPE);
			builder.append(" TEXT, ");
			builder.append(KEY_DFP_ARTICLE_AD_PORTRAIT);
			builder.append(" TEXT, ");
			builder.append(KEY_PREROLL_AD_URL);
			builder.append(" TEXT, ");
			builder.append(KEY_ICON_URL);
			builder.append(" TEXT, ");
			builder.append(KEY_VIDEO_CHAT_INFO);
			builder.append(" TEXT, ");
			builder.append(KEY_EXTRA_INFO);			
			builder.append(" TEXT)");
						
			String query = builder.toString();								
			db.execSQL(query);	
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one row from values the caller prepares with the column names above. It returns the
	 * new rowid, or -1 if SQLite reports failure or an exception is caught. NOT NULL columns such
	 * as name and label must be present or the insert fails.
	 */
	public long addSection(SQLiteDatabase db, ContentValues values) 
	{
		long result = -1;
		try 
		{
			result = db.insert(SECTION_TABLE, null, values);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return result;
	}	
	
	/**
	 * Writes the timestamp to the row whose id matches. If no row matches, the update changes
	 * nothing and raises no error.
	 */
	public void setLastUpdated(int sectionId, long lastUpdated)
	{
		SQLiteDatabase db = Database.getDB();
		
		// sectionId is an int, so concatenation yields only digits and no quoting is needed.
		String where = KEY_ID + "=" + sectionId;
		
	    ContentValues values = new ContentValues(1);
	    values.put(KEY_LAST_UPDATED, lastUpdated);	
	    
		try 
		{
			db.update(SECTION_TABLE, values, where, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}					
	}
	
	private static SectionTable sInstance;

	/**
	 * Lazily creates one shared instance; synchronized keeps two threads' first calls from each
	 * building their own.
	 */
	public static synchronized SectionTable getInstance()
	{
		if(sInstance == null) sInstance = new SectionTable();
		return sInstance;
	}

	/**
	 * Returns the stored last-updated value for the section. It returns -1 when no row matches or
	 * the query throws.
	 */
	public long getLastUpdated(int sectionId)
	{
		SQLiteDatabase db = Database.getDB();		
		long time= -1;
		String selection= KEY_ID + "=" + sectionId;	
		
		Cursor cursor = null;		
		
		try
		{
			cursor = db.query(SECTION_TABLE, new String[] {KEY_LAST_UPDATED}, selection, null, null, null, null);
			
			if(cursor != null && cursor.moveToFirst())
			{
				time= cursor.getLong(0);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
	        if (cursor != null && !cursor.isClosed())
	        	cursor.close();
		}
				
		return time;
	}

	/**
	 * Returns every section whose parent_id equals parentId, or all rows for ALL_SECTIONS. sortBy
	 * is passed as the ORDER BY clause, and null leaves the order to SQLite. The result is null,
	 * not an empty list, when nothing matches or an error occurs, so callers must check for null.
	 */
	public ArrayList<Section> getSectionList(int parentId, String sortBy)
	{
		ArrayList<Section> sectionList = null;
		
		String selection = (parentId == ALL_SECTIONS) ? null: KEY_PARENT_ID+"="+parentId;
		
		Cursor cursor = null;		
		
		try
		{
            // A null projection selects every column in table order, which is what makes the
            // index-based reads below line up with createSectionTable.
            cursor = Database.getDB().query(SECTION_TABLE, null, selection, null, null, null, sortBy);
			
			if(cursor != null && cursor.moveToFirst())
			{				
				if(cursor.getCount() > 0)
				{
					sectionList = new ArrayList<Section>(cursor.getCount());
					
					// columns are read by their position in the table definition
					do
					{
						Section section = new Section();							
						// Indexes 6 to 8 (ad code, ad height, ad width) and 17 (last updated) are
						// not read, so those fields stay at their Java defaults: null for the ad
						// code and 0 for the rest. Use getLastUpdated for the stored timestamp.
						section.setSectionId(cursor.getInt(0));
						section.setParentId(cursor.getInt(1));
						section.setSectionName(cursor.getString(2));
						section.setSectionAType(cursor.getString(3));
						section.setSectionLabel(cursor.getString(4));
						section.setSourceUri(cursor.getString(5));
						section.setOrder(cursor.getInt(9));
						// The favorite and feature-story columns store 0 or 1; any nonzero value
						// becomes true. A NULL feature-story value is read through getInt.
						section.setFavorite(cursor.getInt(10) != 0);
						section.setFavoriteOrder(cursor.getInt(11));
						section.setProductCode(cursor.getString(12));
						section.setDevice(cursor.getString(13));
						section.setUseFeatureStory((cursor.getInt(14) != 0));
						section.setInlineAdFrequency(cursor.getInt(15));
						section.setParserType(cursor.getString(16));
						section.setDfpBannerAd(cursor.getString(18));
						section.setBannerAds(cursor.getString(19));
						section.setInterstitialAds(cursor.getString(20));
						section.setDfpFullPageAdPortrait(cursor.getString(21));
						section.setDfpFullPageAdLandscape(cursor.getString(22));
						section.setDfpArticleAdLandscape(cursor.getString(23));
						section.setDfpArticleAdPortrait(cursor.getString(24));
						section.setPrerollAdUrl(cursor.getString(25));
						section.setIconUrl(cursor.getString(26));
						section.setVideoChatInfo(cursor.getString(27));
						section.setExtraInfo(cursor.getString(28));
						sectionList.add(section);	
					}
					while(cursor.moveToNext());
				}					
			}			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
	        if (cursor != null && !cursor.isClosed())
	        	cursor.close();
	        // Runs after every call, on success or failure, once the cursor has been closed.
	        System.gc();
		}				
		return sectionList;		
	}		

	/**
	 * Reads only the article ad column for the requested orientation: landscape when true,
	 * portrait otherwise. It returns null if the section is missing, the column is null or the
	 * query fails.
	 */
	public String getArticleBannerAd(int sectionId, boolean landscape)
	{
		  SQLiteDatabase db = Database.getDB();		
		  String ad = null;
		  String selection= KEY_ID + "=" + sectionId;			    
		  Cursor cursor = null;
		  		
		  try
		  {
			  cursor = db.query(SECTION_TABLE, new String[] {landscape ?  KEY_DFP_ARTICLE_AD_LANDSCAPE : KEY_DFP_ARTICLE_AD_PORTRAIT}, selection, null, null, null, null);
		
			  if(cursor != null && cursor.moveToFirst())
				  ad= cursor.getString(0);		  

		  }
		  catch (Exception e) 
		  {
			  e.printStackTrace();
		  }
		  finally
		  {
			  if (cursor != null && !cursor.isClosed())
			    cursor.close();
		  }			
		  return ad;		
	}
	
	/**
	 * Collects the ids of rows whose favorite flag is above zero, in the order SQLite returns
	 * them. It returns null when none match, and also on error, where the list is reset explicitly
	 * so a partly filled list is never returned.
	 */
	public ArrayList<Integer> getDefaultFavoriteSectionIds()
	{
		ArrayList<Integer> sectionList = null;

		String selection = KEY_FAVORITE+" > 0";

		Cursor cursor = null;

		try
		{			
			cursor = Database.getDB().query(SECTION_TABLE, new String[]{KEY_ID}, selection, null, null, null, null);

			if(cursor != null && cursor.moveToFirst())
			{
				if(cursor.getCount() > 0)
				{
					sectionList = new ArrayList<Integer>();

					do
					{
						sectionList.add(cursor.getInt(0));
					}
					while(cursor.moveToNext());
				}					
			}	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			sectionList = null;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		return sectionList;	
	}
	
	/**
	 * Single-column lookup of the video chat text for one section; null when no row matches or on
	 * error.
	 */
	public String getVideoChatInfo(int sectionId)
	{
		SQLiteDatabase db = Database.getDB();		
		String videoChatInfo=null;
		String selection= KEY_ID + "=" + sectionId;			    
		Cursor cursor = null;
		
		try
		{
			cursor = db.query(SECTION_TABLE, new String[] {KEY_VIDEO_CHAT_INFO}, selection, null, null, null, null);

			if(cursor != null && cursor.moveToFirst())
				videoChatInfo=cursor.getString(0);		  
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}			
		return videoChatInfo;
				
	}	
	
	/**
	 * Same pattern as getVideoChatInfo, reading the extra info column instead.
	 */
	public String getExtraInfo(int sectionId)
	{
		SQLiteDatabase db = Database.getDB();		
		String extraInfo=null;
		String selection= KEY_ID + "=" + sectionId;			    
		Cursor cursor = null;
		
		try
		{
			cursor = db.query(SECTION_TABLE, new String[] {KEY_EXTRA_INFO}, selection, null, null, null, null);

			if(cursor != null && cursor.moveToFirst())
				extraInfo=cursor.getString(0);		  
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}			
		return extraInfo;
	}
	
	/**
	 * A null where clause deletes every row. The table and its schema stay in place, so addSection
	 * can refill it without calling createSectionTable again.
	 */
	public void deleteAllSections()
	{
		try 
		{
			Database.getDB().delete(SECTION_TABLE, null, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}		
}
