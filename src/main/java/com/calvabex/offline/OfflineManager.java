/*
 * Downloads news content for offline reading and reports progress in a single status-bar
 * notification. downloadAllSections walks mMainSectionList, expanding sections that have
 * sub-sections, and hands each section to downloadSection. downloadSection takes a story list from
 * the network or the local content table, then fetches article thumbnails or full gallery photos
 * through Glide into its cache. The notification manager and builder are static fields that
 * downloadAllSections creates, so notifyProgress can only post after that call has started. On API
 * 26+ createNotificationChannel must have run first, because the builder posts to that channel id.
 * A run that completes without an exception sets the user's offline flag.
 */
package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineManager extends SectionHandler{
	/**
	 * Shared by every method here; downloadAllSections replaces both at the start of each run and
	 * notifyProgress reuses them.
	 */
	private static NotificationManager mNotifyManager;
	private static NotificationCompat.Builder mBuilder;
	/**
	 * Every progress and completion update reuses this id, so each one replaces the previous
	 * notification instead of adding a new one.
	 */
	private static int NOTIFICATION_ID = 1;

	/**
	 * True while downloadAllSections runs; the finally block resets it even when the download
	 * throws.
	 */
	private static boolean isDownloading;
	
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Utils.logPush("OfflineManager.createNotificationChannel()");
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
	        NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = context.getString(R.string.notificationChannelOffline);
	        // Low importance shows the notification without interrupting, and lights, vibration
	        // and sound are also turned off so frequent progress updates stay silent.
	        int importance = NotificationManager.IMPORTANCE_LOW;
	        NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
	        channel.setDescription("Channel: " + channelId);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        channel.setSound(null, null);
	        channel.setImportance(importance);
	        notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Does network and database work on the calling thread, which is why the options screen starts
	 * it on its own thread; the two flags choose which images are fetched beyond the section
	 * contents.
	 */
	public static void downloadAllSections(Context context, boolean bMainArticleImg, boolean bFullGalleries){
		try{
			isDownloading = true;
			mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notificationChannelOffline));
			mBuilder.setContentTitle("Offline Data Download- " + AppConfig.getPaperName())
			.setContentText("Download in progress")
			.setSmallIcon(R.drawable.ic_stat_name)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.app_icon));

			int count = 0;
			// Progress is per top-level section: with 4 sections, every sub-section of the section
			// at index 1 reports 1 of 4, which is 25%.
			for (int i = 0; i < mMainSectionList.size(); i++) {
				NewsSection section = mMainSectionList.get(i);
				
				// Some sections have sub-sections. Download contents in follow up sections.
				if(section.mSubSectionList  != null && section.mSubSectionList.size() > 0){
					count = section.mSubSectionList.size();					
					for(int j = 0; j < count; j++){
						downloadSection(context, section.mSubSectionList.get(j), bMainArticleImg, bFullGalleries, mMainSectionList.size(), i);						
					}
				}else{					
					downloadSection(context, section, bMainArticleImg, bFullGalleries, mMainSectionList.size(), i);
				}
			}
			
			// Clearing the progress bar with (0, 0, false) turns the notification into a plain
			// completion message; the sound and vibration defaults apply to this final update
			// only.
			mBuilder.setContentText("Download complete").setProgress(0, 0, false).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
			
			AudioManager audioVibrate = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // When the ringer is silent or in vibrate mode, the device is vibrated directly for
            // 500 ms to signal completion.
            if (audioVibrate.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                // Get instance of Vibrator from current Context.
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }
            
			// Reached only if no earlier step threw, so a failed run leaves the offline flag
			// unchanged.
			new UserPrefs(context).setOffline(true);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			isDownloading = false;
		}
	}
	
	/**
	 * sectionCount and sectionNum only feed the progress shown for this section.
	 */
	private static void downloadSection(Context context, NewsSection section, boolean bMainArticleImg, boolean bFullGalleries, int sectionCount, int sectionNum){
		try{			
			//Don't download special sections
			if(section.mSectionType == SectionType.SAVED || section.mSectionType == SectionType.ISAY || section.mSectionType == SectionType.SEARCH_RESULTS ||
					section.mSectionType == SectionType.WEBKIT || section.mSectionType == SectionType.BARON_WEATHER || section.mSectionType == SectionType.NATIVE_WEATHER ||
					section.mSectionType == SectionType.EXTERNAL)
				return;

			notifyProgress(section.mLabel, sectionCount, sectionNum);

			ArrayList<ContentTable.ContentItem> storyList;
			long time = new SectionTable().getLastUpdated(section.mSectionId);
			// Stale sections are refetched from the network whatever the image options are; fresh
			// ones reuse stored content and are skipped entirely when no images were requested,
			// since nothing would be fetched.
			if(Utils.isUpdateNeeded(time)){
				storyList = NetworkHelper.getSectionContents(context, section, false);
			}else{				
				if(!bMainArticleImg && !bFullGalleries )
					return;
				
				ContentTable contentTable = new ContentTable();
				storyList = contentTable.getAllContentList(section.mSectionId, false /*valid */);
			}
			
			if(storyList != null && storyList.size() > 0){
				// The first item's type decides the treatment of the whole list; video and audio
				// lists get no image downloads.
				String type = storyList.get(0).getType();
				if(type.equals("gallery")){
					if(bFullGalleries)
						downloadGallerySection(context, section, storyList);
				}else if(type.equals("video") || type.equals("audio")){
				}else if(bMainArticleImg)
					downloadStorySection(context, section, storyList);
					
					
			} 
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Progress restarts per item within the section and overwrites the section-level value: item
	 * index 3 of 10 shows 30%.
	 */
	private static void downloadStorySection(Context context, NewsSection section, ArrayList<ContentTable.ContentItem> storyList){			
		String label = section.mLabel;
		int itemCount = storyList.size();
		for(int i = 0; i < itemCount; i++){
			ContentTable.ContentItem item = storyList.get(i);
			
			notifyProgress(label, itemCount, i);
			downloadThumbnail(context, item, true);
		}		
	}
	
	/**
	 * Each gallery gets its cover thumbnail plus every photo it contains, so progress first tracks
	 * galleries and is then overwritten by the photo loop inside downloadGalleryPhotos.
	 */
	private static void downloadGallerySection(Context context, NewsSection section, ArrayList<ContentTable.ContentItem> galleryList){		
		String label = section.mLabel; 
		int itemCount = galleryList.size();
		for(int i = 0; i < itemCount; i++){
			ContentTable.ContentItem item = galleryList.get(i);
			
			notifyProgress(label, itemCount, i);
			downloadThumbnail(context, item, false);			
			downloadGalleryPhotos(context, section, item);
		}		
	}
	
	//Download image and thumbnails of all the photos in a photo gallery
	private static void downloadGalleryPhotos(Context context, NewsSection section, ContentTable.ContentItem item){
		try{			
			JSONArray mediaArray = null;			
			int itemCount = 0;
			
			String mediaList = item.getMediaList();
			if(mediaList != null && mediaList.length() > 0){
				mediaArray = new JSONArray(mediaList);
				itemCount = mediaArray.length();
			}					
						
			// A missing or empty media list leaves itemCount at 0, so mediaArray is used only when
			// it was parsed.
			if(itemCount > 0){
				String label = section.mLabel;
				for (int i = 0; i < itemCount; i++) {
					if (!mediaArray.isNull(i)) {					
						notifyProgress(label, itemCount, i);			 
						
						JSONObject media = mediaArray.getJSONObject(i);
						String url = media.optString("thumbnail");
						// submit() starts the fetch into Glide's cache and returns at once; the
						// result is not awaited, so downloads may still be running when the
						// completion notification appears.
						Glide.with(MFApp.getContext()).download(url).submit();
						
						url = media.optString("media");
						Glide.with(MFApp.getContext()).download(url).submit();
					}
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Uses the icon path when present; otherwise falls back to the first media entry, taking its
	 * thumbnail for video or audio and the media file itself for any other type.
	 */
	private static void downloadThumbnail(Context context, ContentTable.ContentItem item, boolean isStory) {
		try{			
			String url = item.getIconPath();
			// The literal text "null" is treated the same as a missing path.
			if(url == null || url.length() == 0 || url.equalsIgnoreCase("null")){				
				String mediaList = item.getMediaList();
				if (mediaList != null) {
					// A malformed media list is only logged, and Glide is still asked for whatever
					// url holds.
					try {
						JSONArray mediaArray = new JSONArray(mediaList);
						if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
							JSONObject media = mediaArray.getJSONObject(0);
							String type = media.optString("type");
							if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
								url = media.optString("thumbnail");
							} else
								url = media.optString("media");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}				    
			}
			Glide.with(MFApp.getContext()).download(url).submit();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	private static void notifyProgress(String sectionName, int sectionCount, int sectionNum){
		try{
			// Percentage of work done before the current step: sectionNum 2 of 8 gives round(0.25
			// * 100) = 25.
			int progress = (int)Math.round(((double)sectionNum / (double)sectionCount)*100);
			mBuilder.setContentText("Downloading: "+ sectionName);
			mBuilder.setProgress(100, progress, false);
			// Throws if called before downloadAllSections created the builder; the catch keeps
			// that from stopping a download.
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}
}
