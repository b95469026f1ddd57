/*
 * Builds and holds the app's section menu as static state shared by every caller. initSections
 * turns section rows into a list of main sections, each with its sub-sections, appends app-defined
 * sections with negative ids, may put a timeline section first, and then picks the current
 * section. The lookups by id, type or label walk this two-level tree with each main section before
 * its own sub-sections. loadSection and the setCurrentSection methods change mCurrentSection and
 * notify the single registered listener. initSections must run before the lookups; until then
 * mMainSectionList is null, and most lookups catch the resulting exception and return null.
 */
package com.calvabex.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.timeline.TimeLineHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SectionHandler
{
	/**
	 * Main sections in menu order; initSections replaces the whole list on each call.
	 */
	protected static List<NewsSection> mMainSectionList = null;
	/**
	 * Set to the default by initSections and replaced by loadSection and the setters; may be null
	 * when no section qualifies.
	 */
	protected static NewsSection mCurrentSection = null;
	/**
	 * Written by createSection only when it meets a row whose type is "menu".
	 */
	private static String homePageTitle;
	/**
	 * initSections resets this to false, so it reflects only the last load.
	 */
	private static boolean showHomePage = false;
	
	/**
	 * One menu entry, main or sub. Its identity is mSectionId alone, so copies with the same id
	 * compare equal.
	 */
	public static class NewsSection implements Serializable
	{
		/**
		 * Reserved negative ids for sections that are not built from table rows.
		 */
		public static final int SEARCH_SECTION_ID = -99;
		public static final int BREAKING_NEWS_SECTION_ID = -98;
		public static int PUSH_STORY_SECTION_ID = -97;
		/**
		 * getNextSectionId counts down from here, giving app-defined sections -88, -89 and so on.
		 */
		private static int lastAllocatedSectionId = -88;
		
		private static final long serialVersionUID = 1L;
		
		public String mLabel = null;
		public String mParentLabel = null;
		public int mSectionType = SectionType.UNKNOWN;
		public String mAType = null;
		public int mSectionId = 0;
		public String mSearchTerm = null;
		public String mUrl = null;
		public String mProductCode = null;
		public boolean mUseFeatureStory;
		public String mIconUrl = null;
		public int mInlineAdFrequency = 0;
		public String mBannerAdJson = null;
		public String mInterstitialAdJson = null;
		public String mPrerollAdUrl = null;
		public String mDfpBannerAd = null;
		public String mDfpFullPageAdPortrait = null;
		public String mDfpFullPageAdLandscape = null;
		/**
		 * initSections gives every main section it keeps a list, which is empty for a leaf;
		 * sub-sections keep null.
		 */
		public List<NewsSection> mSubSectionList = null;
		public Object mExtraInfo = null;

		
		/**
		 * Only mSectionId is compared, so List.contains, indexOf and remove treat two sections
		 * with the same id as one.
		 */
		@Override
		public boolean equals(Object obj) // also for contains method
		{
			if( this == obj ) return true;
			if( !(obj instanceof NewsSection) ) return false;
			NewsSection obj2 = (NewsSection)obj;
			if( mSectionId != obj2.mSectionId ) return false;
			return true;
		}
		
		/**
		 * Hashes the same single field that equals compares, so the two stay consistent in
		 * hash-based collections.
		 */
		@Override
		public int hashCode()
		{
			return Objects.hash(mSectionId);
		}
		
		/**
		 * Post-decrement: returns the current value, then lowers it by one for the next caller.
		 */
		private static int getNextSectionId()
		{
			return lastAllocatedSectionId--;
		}
		
		/**
		 * For example, parent "News" and label "Local" give "[News] Local"; a main section shows
		 * its label alone.
		 */
		public String toString()
		{
			if( mParentLabel==null )
				return mLabel;
			else
				return "["+mParentLabel+"] "+mLabel;
		}
		
		/**
		 * Overload chosen at compile time when the argument's static type is NewsSection; a null
		 * argument throws NullPointerException.
		 */
		public boolean equals( NewsSection obj2 )
		{
			return (mSectionId==obj2.mSectionId);
		}
	}
	
	public static boolean canShowHomePage() {
		return showHomePage;
	}
	
	public static String getHomePageTitle() {
		return (homePageTitle);
	}
	
	public static List<NewsSection> getSectionList()
	{
		return mMainSectionList;
	}


	/**
	 * loadSection passes its showProgress argument as fromUserAction.
	 */
	public static interface OnSectionChangeListener
	{
		public void onSectionChanged( NewsSection section, boolean fromUserAction );
	}

	/**
	 * Holds one listener only; each call to the setter replaces the previous one, and null clears
	 * it.
	 */
	private static OnSectionChangeListener mOnSectionChangeListener = null;
	public static void setOnSectionChangeListener( OnSectionChangeListener newListener )
	{
		mOnSectionChangeListener = newListener;
	}

	/**
	 *  This method will convert the given list into main and sub-sections.
	 */
	public static boolean initSections(Context ctx , List<SectionTable.Section> sectionList )
	{
		try
		{
			// A new list is built on each call, so a list that a caller got earlier keeps the old
			// sections.
			mMainSectionList = new ArrayList<NewsSection>(0);
			// a paper without a "menu" row has no home page
			showHomePage = false;

			// With no rows passed in, reads all rows ordered by the quoted "order" column; if that
			// also yields null, the method returns false.
			if( sectionList==null )
			{
				SectionTable table = new SectionTable();
				sectionList = table.getSectionList( SectionTable.ALL_SECTIONS, "\"order\"" );
				if( sectionList==null )
					return false;
			}

			// sectionList will sorted by order of section

			// - - - initialise main sections
			final int sectionListCount = sectionList.size();
			SectionTable.Section sectionItem;
			NewsSection section;
			// First pass: rows with a parent id of 0 or less become main sections. createSection
			// returns null for unsupported types, so those rows are skipped.
			for( int i=0; i<sectionListCount; ++i )
			{
				sectionItem = sectionList.get(i);

				if( sectionItem.getParentId()<=0 )
				{
					section = createSection( sectionItem , null );
					if( section!=null )
					{
						mMainSectionList.add( section );

						// showHomePage is set when createSection reaches the "menu" row, so only
						// main sections after that row get this icon fetch. The fetch runs only
						// off the main thread and when ctx is not a SectionFrontActivity.
						if (showHomePage) {
							if (TextUtils.isEmpty(section.mIconUrl) && !(ctx instanceof SectionFrontActivity) && Looper.myLooper() != Looper.getMainLooper()) {
								section.mIconUrl = NetworkHelper.getSectionImage(ctx, section, false);
								Log.e("MF-DEBUG", "NO-SECTION-THUMBNAIL: " + section.mLabel);
							}
						}
					}
				}
			}

			// add developer defined sections
			NewsSection.lastAllocatedSectionId = -88;
			// The counter is reset just above this, so repeated loads give the app-defined
			// sections the same ids (-88, -89, ...).
			NewsSection[] appdefSections = MFApp.createSections();
			if( appdefSections!=null )
			{
				for( NewsSection s : appdefSections )
				{
					// Whatever type and id MFApp supplied are overwritten here.
					s.mSectionType = SectionType.EXTERNAL;
					s.mSectionId = NewsSection.getNextSectionId();
					mMainSectionList.add(s);
				}
			}

			// - - - initialise sub-sections
			final int mainSectionCount = mMainSectionList.size();
			// Second pass, which includes the app-defined sections. Each main section collects the
			// rows whose parent id equals its own id.
			for( int i=0, n=mainSectionCount; i<n; ++i )
			{
				// add sub-sections for each main section.
				List<NewsSection> subSectionList = new ArrayList<NewsSection>(0);
				// Separates a section with no child rows, which stays as a leaf, from one whose
				// child rows were all rejected by createSection, which is dropped.
				boolean hasActualSubSection = false;

				final int parentSectionId = mMainSectionList.get(i).mSectionId;
				for( SectionTable.Section sectionItemx: sectionList )
				{
					if( sectionItemx.getParentId()==parentSectionId )
					{
						hasActualSubSection = true;
						final NewsSection sx = createSection( sectionItemx , mMainSectionList.get(i) );
						if( sx!=null )
							subSectionList.add( sx );
					}
				}

				// Removing index i shifts later sections down, so i and n are lowered to revisit
				// the same index. For example, with [A,B,C] and B removed at i=1, i returns to 0,
				// the loop raises it to 1 (now C), and n becomes 2.
				if( hasActualSubSection && subSectionList.isEmpty() )
				{
					// remove current section if it doesn't have any sub-section.
					mMainSectionList.remove(i);
					--i;
					--n;
				}
				else
				{
					// A leaf gets an empty list rather than null.
					mMainSectionList.get(i).mSubSectionList = subSectionList;
				}
			}
			
			// the timeline section is only added when there is no my-home section
			NewsSection n = findSectionByType( SectionType.MY_HOME );
			// findSectionByType also searches sub-sections, so a MY_HOME sub-section is enough to
			// suppress the timeline. The timeline, when added, goes in at index 0.
			if( n==null )
			{
				NewsSection tn = TimeLineHelper.getTimelineSection( ctx );
				if( tn!=null )
					mMainSectionList.add( 0 , tn );
			}
				

			// Uses the variant that ignores TIMELINE sections, so a prepended timeline is not
			// picked here.
			mCurrentSection = getDefaultSection();
			return true;
		}
		catch( Exception ex )
		{
			// The method returns false with the list possibly only partly built and
			// mCurrentSection unchanged.
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * This method will convert SectionTable.Section to NewsSection. This will return null for unsupported type.
	 */
	private static NewsSection createSection( SectionTable.Section sectionDbItem , NewsSection mainSection )
	{
		try
		{
			// A row excluded for this device class, phone or tablet, yields null.
			if( sectionDbItem.canInclude( !MFApp.isPhone() ) )
			{
				final int sectionType;
				// Matched without regard to case; a null type throws, and the catch below then
				// returns null.
				String aType = sectionDbItem.getSectionAType();

				if (aType.equalsIgnoreCase("myhome")) {
					sectionType = SectionType.MY_HOME;
				} else if (aType.equalsIgnoreCase("isay")) {
					sectionType = SectionType.ISAY;
				} else if( aType.equalsIgnoreCase("webkit" ) ) {
					sectionType = SectionType.WEBKIT;
				} else if( aType.equalsIgnoreCase( "list" ) ){
					sectionType = SectionType.LIST;
				} else if( aType.equalsIgnoreCase( "liveaudio" ) ) {
					sectionType = SectionType.LIVEAUDIO;
				} else if( aType.equalsIgnoreCase( "sybemex" ) ) {
					sectionType = SectionType.BARON_WEATHER;
				} else if( aType.equalsIgnoreCase( "nativeweather" ) ) {
					sectionType = SectionType.NATIVE_WEATHER;
				} else if( aType.equalsIgnoreCase( "videochat" ) ) {
					sectionType = SectionType.VIDEO_CHAT;
				} else if( aType.equalsIgnoreCase( "stations" ) ) {
					// the station directory (StationsModel), type 14 as SectionFrontActivity names it
					sectionType = 14;
				} else {
					// Any type not listed produces no section. A "menu" row only records the home
					// page title and turns showHomePage on.
					if (aType.equalsIgnoreCase("menu")) {
						homePageTitle = sectionDbItem.getSectionLabel();
						showHomePage = true;
					}
					return null;
				}

				final NewsSection section = new NewsSection();

				section.mSectionId = sectionDbItem.getSectionId();
				section.mLabel = sectionDbItem.getSectionLabel();
				// Sub-sections copy their parent's label so that toString can show "[parent]
				// label".
				section.mParentLabel = (mainSection==null) ? null : mainSection.mLabel;
				section.mAType = sectionDbItem.getSectionAType();
				section.mSectionType = sectionType;
				section.mUrl = getSectionUrl(sectionDbItem,sectionType);
				section.mProductCode = sectionDbItem.getProductCode();
				section.mUseFeatureStory = sectionDbItem.getUseFeatureStory();
				section.mInlineAdFrequency = sectionDbItem.getInlineAdFrequency();

				// - - - banner ad unit id
				if( AppConfig.useDfpAds() )
				{
					// Each ad field falls back when empty: a sub-section takes its parent's
					// already resolved value, and a main section takes the AppConfig default. Main
					// sections are built in the first pass, so a default reaches sub-sections
					// through the parent. When DFP ads are off, these five fields stay null.
					section.mBannerAdJson = sectionDbItem.getBannerAds();
					if( TextUtils.isEmpty(section.mBannerAdJson) )
					{
						section.mBannerAdJson = (mainSection==null) ? AppConfig.getBannerAds() : mainSection.mBannerAdJson;
					}

					// - - - interstitial ad unit id
					section.mInterstitialAdJson = sectionDbItem.getInterstitialAds();
					if( TextUtils.isEmpty(section.mInterstitialAdJson) )
					{
						section.mInterstitialAdJson = (mainSection==null) ? AppConfig.getInterstitialAds() : mainSection.mInterstitialAdJson;
					}

					section.mDfpBannerAd = sectionDbItem.getDfpBannerAd();
					if (TextUtils.isEmpty(section.mDfpBannerAd)) {
						section.mDfpBannerAd = (mainSection == null) ? AppConfig.getDfpBannerAd() : mainSection.mDfpBannerAd;
					}

					section.mDfpFullPageAdPortrait = sectionDbItem.getDfpFullPageAdPortrait();
					if( TextUtils.isEmpty(section.mDfpFullPageAdPortrait) )
					{
						section.mDfpFullPageAdPortrait = (mainSection==null) ? AppConfig.getDfpFullPagePortraitAd() : mainSection.mDfpFullPageAdPortrait;
					}
					section.mDfpFullPageAdLandscape = sectionDbItem.getDfpFullPageAdLandscape();
					if( TextUtils.isEmpty(section.mDfpFullPageAdLandscape) )
					{
						section.mDfpFullPageAdLandscape = (mainSection==null) ? AppConfig.getDfpFullPageAdLandscape() : mainSection.mDfpFullPageAdLandscape;
					}
				}

				//Preroll Ad
				section.mPrerollAdUrl = sectionDbItem.getPrerollAdUrl();
				// Resolved with the same parent-then-AppConfig fallback, whether or not DFP ads
				// are on.
				if(TextUtils.isEmpty(section.mPrerollAdUrl)){
					section.mPrerollAdUrl = (mainSection==null) ? AppConfig.getPrerollUrl() : mainSection.mPrerollAdUrl;
				}

				//Thumbnail icon
				section.mIconUrl = sectionDbItem.getIconUrl();
                // Same icon fetch as in initSections, but with the application context and no
                // activity check. It applies only once a "menu" row has been seen and only off the
                // main thread.
                if(!(Looper.myLooper() == Looper.getMainLooper()) && showHomePage && TextUtils.isEmpty(section.mIconUrl)) {
                    section.mIconUrl = NetworkHelper.getSectionImage(MFApp.getContext(), section, false);
                    Log.e("MF-DEBUG", "NO-SECTION-THUMBNAIL: " + section.mLabel);
                }

				return section;
			}

		}
		catch( Exception ex  )
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Section types that load a URL, plus type 14, use the row's source URI. Any other type gets
	 * one only with the "whiz_rss_stories" parser, and null otherwise.
	 */
	private static String getSectionUrl(SectionTable.Section sectionDbItem, int sectionType){
		
		switch(sectionType){
		case SectionType.WEBKIT :
		case SectionType.BARON_WEATHER :
		case SectionType.NATIVE_WEATHER :
		case SectionType.LIVEAUDIO :
		case SectionType.VIDEO_CHAT:
		case 14:
			return sectionDbItem.getSourceUri();
		default:
			if( sectionDbItem.getParserType()!=null && sectionDbItem.getParserType().equals( "whiz_rss_stories" ) )
			{
				return sectionDbItem.getSourceUri();
			}
			return null;
		}
		
	}
	
	/**
	 * Returns first found exactly matched {@link NewsSection} for given {@link SectionType} in units application.
	 */
	public static NewsSection findSectionByType( int sectionType )
	{
		try
		{
			// The argument is compared with the section id constant -98, not with a SectionType
			// value, and that case returns the alert bar's section.
			if( sectionType==NewsSection.BREAKING_NEWS_SECTION_ID )
			{
				return BreakingNewsAlertBar.getSection();
			}
			
			int p=0, np=mMainSectionList.size();
			int n=0, sn=0;
			
			// Main section p is checked before its own sub-sections, so a sub-section of an
			// earlier main section wins over a later main section.
			while( p<np )
			{
				if (mMainSectionList.get(p).mSectionType == sectionType) {
					return mMainSectionList.get(p);
					
				}
				
				List<NewsSection> sl = mMainSectionList.get(p).mSubSectionList;
				
				if( sl==null )
				{
					++p;
					continue;
				}
				
				n = 0; sn = sl.size();
				while( n<sn )
				{
					if( sl.get(n).mSectionType == sectionType )
					{
						return sl.get(n);
					}
					
					++n;
				}
				
				++p;
			}
			
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies icon URLs resolved in memory back onto the given rows and saves them all through
	 * Database.saveSections with -1. It does nothing unless a "menu" row was loaded.
	 */
	public static void initHomePageSections(Context ctx, List<SectionTable.Section> sections) {
		if (!showHomePage) {
			return;
		}



		ArrayList<SectionTable.Section> sectionDbList = new ArrayList<SectionTable.Section>();

		// Every row is added and saved, whether or not an icon was matched for it.
		for (int i = 0; i < sections.size(); i ++) {
			SectionTable.Section s = sections.get(i);
			
			for (int j = 0; j < mMainSectionList.size(); j ++) {
				int sid = s.getSectionId();
				int mid = mMainSectionList.get(j).mSectionId;

				// For a main section with sub-sections, only those sub-sections are matched, and
				// that break leaves just the inner loop. A leaf main section is matched by its own
				// id, and its break ends the search for this row.
				if (mMainSectionList.get(j).mSubSectionList.size() != 0) {
					
					List<NewsSection> subList = mMainSectionList.get(j).mSubSectionList;
					
					for (int k = 0; k < subList.size(); k ++) {
						if (s.getSectionId() == subList.get(k).mSectionId) {
							s.setIconUrl(subList.get(k).mIconUrl);
							break;
						}
					}
				} else if (sid == mid) {
					s.setIconUrl(mMainSectionList.get(j).mIconUrl);
					break;
				}
			}
			
			sectionDbList.add(s);
		}
		
		Database.saveSections(ctx, sectionDbList, -1);
		
	}

	public static void downloadFirstSectionContentIfNotTimeline(Context ctx)
	{
		// always download most recent content for the default section except for timeline.
		NewsSection s = getDefaultSection( true );
		if( s==null )
			return;
		// The default is chosen with timeline sections allowed, so a timeline default fetches
		// timeline content instead of section contents.
		if( s.mSectionType==SectionType.TIMELINE )
		{
			TimeLineHelper.getTimelineContent( ctx , true );
		}
		else
		{
			NetworkHelper.getSectionContents(ctx, s, false);
		}
	}

	/**
	 * Returns the default section without considering timeline sections.
	 */
	public static NewsSection getDefaultSection()
	{
		return getDefaultSection(false);
	}
	
	/**
	 * LIST, MY_HOME, LIVEAUDIO and VIDEO_CHAT always qualify; TIMELINE qualifies only when
	 * checkTimeLine is true.
	 */
	private static boolean canLoadAsDefaultSection( NewsSection section, boolean checkTimeLine ) {
		return ( section.mSectionType == SectionType.LIST
				|| section.mSectionType == SectionType.MY_HOME
				|| section.mSectionType == SectionType.LIVEAUDIO
				|| section.mSectionType == SectionType.VIDEO_CHAT
				|| ( checkTimeLine && section.mSectionType == SectionType.TIMELINE ) );
	}

	/**
	 * The loop stops at the first LIST main section, or leaves the last main section selected when
	 * none is LIST. A selection without sub-sections is returned as it is; otherwise its first
	 * LIST sub-section is returned, or null. An empty list gives null.
	 */
	public static NewsSection getFirstListSection()
	{
		try
		{
			NewsSection selectedSection = null;
			
			final int mainSectionCount = mMainSectionList.size();
			for( int i=0; i<mainSectionCount; ++i )
			{
				selectedSection = mMainSectionList.get( i );
				if( selectedSection.mSectionType == SectionType.LIST ) {
					break;
				}
			}
			
			if( selectedSection != null ) {
				if( selectedSection.mSubSectionList == null || selectedSection.mSubSectionList.size()==0)
					return selectedSection;
				for( NewsSection s: selectedSection.mSubSectionList )
				{
					if( s.mSectionType==SectionType.LIST ) {
						return s;
					}
				}
				return null;
			}
			return selectedSection;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same two steps as getFirstListSection, using canLoadAsDefaultSection. For example, with
	 * [WEBKIT leaf, LIST with sub-sections WEBKIT and LIST "Local"], the result is "Local"; if the
	 * chosen main section has only ineligible sub-sections, the result is null.
	 */
	public static NewsSection getDefaultSection( boolean checkTimeline )
	{
		try
		{
			NewsSection selectedSection = null;
			
			final int mainSectionCount = mMainSectionList.size();
			for (int i = 0; i < mainSectionCount; ++i) {
				selectedSection = mMainSectionList.get( i );
				if ( canLoadAsDefaultSection( selectedSection, checkTimeline) ) {
					break;
				}
			}
			
			if( selectedSection != null ) {
				if( selectedSection.mSubSectionList == null || selectedSection.mSubSectionList.size()==0)
					return selectedSection;
				for( NewsSection s: selectedSection.mSubSectionList ) {
					if ( canLoadAsDefaultSection( s, checkTimeline ) ) {
						return s;
					}
				}
				return null;
			}
			return selectedSection;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

		
	/**
	 * The long argument is compared with each int id widened to long; -98 returns the alert bar's
	 * section.
	 */
	public static NewsSection getSection( long sectionId )
	{
		try
		{
			if( sectionId==NewsSection.BREAKING_NEWS_SECTION_ID )
			{
				return BreakingNewsAlertBar.getSection();
			}
			
			int p=0, np=mMainSectionList.size();
			int n=0, sn=0;
			
			while( p<np )
			{
				if( mMainSectionList.get(p).mSectionId == sectionId )
					return mMainSectionList.get(p);
				
				List<NewsSection> sl = mMainSectionList.get(p).mSubSectionList;
				
				if( sl==null )
				{
					++p;
					continue;
				}
				
				n = 0; sn = sl.size();
				while( n<sn )
				{
					if( sl.get(n).mSectionId == sectionId )
					{
						return sl.get(n);
					}
					
					++n;
				}
				
				++p;
			}
			
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * For a main section with sub-sections, only the sub-sections are checked and the main
	 * section's own type is ignored. Before loading, the result is null rather than an empty list.
	 */
	public static List<String> getAllWebkitUrls() {
        List<String> s = new ArrayList<>();

		try
		{
            for (NewsSection section : mMainSectionList) {

                if (section.mSubSectionList != null && section.mSubSectionList.size() > 0) {
                    for (NewsSection subSection : section.mSubSectionList) {
                        if (subSection.mSectionType == SectionType.WEBKIT)
                            s.add(subSection.mUrl);
                    }
                } else if (section.mSectionType == SectionType.WEBKIT)
                    s.add(section.mUrl);
            }
            return s;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Labels are matched without regard to case, in the same main-then-subs order. A null label on
	 * a visited section throws, which ends the search with null.
	 */
	public static NewsSection getSection( String name )
	{
		try
		{
			int i1=0, i2, n2;
			while( i1<mMainSectionList.size() )
			{
				if( mMainSectionList.get(i1).mLabel.equalsIgnoreCase(name) )
				{
					return mMainSectionList.get(i1);
				}
				
				List<NewsSection> subList = mMainSectionList.get(i1).mSubSectionList;
				if( subList==null )
				{
					++i1;
					continue;
				}
				
				i2 = 0;
				n2 = subList.size();
				while( i2<n2 )
				{
					if( subList.get(i2).mLabel.equalsIgnoreCase(name) )
					{
						return subList.get(i2);
					}
					
					++i2;
				}
				
				++i1;
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Every live audio section, in menu order (null before the sections are loaded).
	 */
	public static ArrayList<NewsSection> getLiveAudioSections()
	{
		if( mMainSectionList == null ) return null;
		ArrayList<NewsSection> liveAudioSections = new ArrayList<>();
		for( NewsSection section: mMainSectionList )
		{
			if( section.mSectionType == SectionType.LIVEAUDIO ) liveAudioSections.add(section);
			if( section.mSubSectionList == null ) continue;
			for( NewsSection subSection: section.mSubSectionList )
			{
				if( subSection.mSectionType == SectionType.LIVEAUDIO ) liveAudioSections.add(subSection);
			}
		}
		return liveAudioSections;
	}

	/**
	 * Returns the first live audio section, or null if there is none.
	 */
	public static NewsSection getLiveAudioSection()
	{
		try
		{
			for( NewsSection section: mMainSectionList )
			{
				if( section.mSubSectionList != null && section.mSubSectionList.size()>0)
				{
					for( NewsSection subSection: section.mSubSectionList )
					{
						if( subSection.mSectionType == SectionType.LIVEAUDIO )
						{
							return subSection;
						}
					}
				}
				else if( section.mSectionType == SectionType.LIVEAUDIO )
				{
					return section;
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Makes the given section current and notifies the section change listener.
	 */
	public static void loadSection(NewsSection section, boolean showProgress)
	{
		mCurrentSection = section;

        // Without a listener, only the current section changes.
        if( mOnSectionChangeListener!=null )
		{
			// Inform activities that section is going to load or reload data.
			mOnSectionChangeListener.onSectionChanged( section, showProgress );
		}
	}


	/**
	 * Timeline sections are allowed here; if none qualifies, the current section becomes null and
	 * the listener receives null.
	 */
	public static void loadDefaultSection(boolean showProgress) {
		mCurrentSection = getDefaultSection(true);
		loadSection(mCurrentSection, showProgress);
	}

	/**
	 * The break inside the sub-section loop leaves only that loop, so the null check after it is
	 * what stops the outer loop.
	 */
	public static boolean hasRadioSection()
	{
		NewsSection radioSection = null;
		try
		{
			for (NewsSection section : mMainSectionList)
			{
				if (section.mSectionType == SectionType.LIVEAUDIO)
				{
					radioSection = section;
					break;
				}

				for (NewsSection subSection : section.mSubSectionList)
				{
					if (subSection.mSectionType == SectionType.LIVEAUDIO)
					{
						radioSection = subSection;
						break;
					}
				}

				if (radioSection != null)
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return radioSection != null;
	}

	/**
	 * Same search as hasRadioSection; when nothing is found, the current section and listener are
	 * left alone.
	 */
	public static void loadRadioSection() {
		NewsSection radioSection = null;
		try
		{
			for (NewsSection section : mMainSectionList)
			{
				if (section.mSectionType == SectionType.LIVEAUDIO)
				{
					radioSection = section;
					break;
				}

				for (NewsSection subSection : section.mSubSectionList)
				{
					if (subSection.mSectionType == SectionType.LIVEAUDIO)
					{
						radioSection = subSection;
						break;
					}
				}

				if (radioSection != null)
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (radioSection != null)
		{
			mCurrentSection = radioSection;
			// Always notifies with showProgress false.
			loadSection(mCurrentSection, false);
		}
	}

	public static void reloadCurrentSection( boolean showProgress )
	{
		loadSection( mCurrentSection, showProgress );
	}
	
	public static NewsSection getCurrentSection()
	{
		return mCurrentSection;
	}

	/**
	 * Notifies with showProgress true, while the id-based overload below passes false.
	 */
	public static void setCurrentSection( NewsSection newSection )
	{
		mCurrentSection = newSection;
		reloadCurrentSection( true );
	}

	/**
	 * An id that matches no section leaves the current section unchanged and sends no
	 * notification.
	 */
	public static void setCurrentSection( long sectionId )
	{
		try
		{
			int i1 = 0;
			int i2 = 0;
			int n2 = 0;
			while( i1 < mMainSectionList.size() )
			{
				if( mMainSectionList.get( i1 ).mSectionId == sectionId )
				{
					mCurrentSection = mMainSectionList.get( i1 );
					loadSection( mCurrentSection, false );
					return;
				}
				
				List<NewsSection> subSectionList = mMainSectionList.get( i1 ).mSubSectionList;
				if( subSectionList == null )
				{
					++i1;
					continue;
				}
				
				i2 = 0;
				n2 = subSectionList.size();
				while( i2 < n2 )
				{
					if( subSectionList.get( i2 ).mSectionId == sectionId )
					{
						mCurrentSection = subSectionList.get( i2 );
						loadSection( mCurrentSection, false );
						return;
					}
					
					++i2;
					
				}
				
				++i1;
			}
			
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
	}

}
