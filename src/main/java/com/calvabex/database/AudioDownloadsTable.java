package com.calvabex.database;

import android.content.Context;
import android.net.Uri;

import com.calvabex.utils.SectionHandler;

import java.io.File;

/**
 * The downloaded audio: the files that DownloadsBroadcastReceiver keeps in the app's files
 * directory, one per download, named "section::title::file name of the audio URL" (at most 125
 * characters, so the file name may be cut short).
 */
public class AudioDownloadsTable {

	public static class AudioDownloadItem {
		private final String audioUrl;
		private final String title;
		private final String localFilePath;
		private final long sectionId;
		private final long downloadTimestamp;

		AudioDownloadItem(String audioUrl, File file, String[] nameParts) {
			this.audioUrl = audioUrl;
			this.localFilePath = file.getName();
			this.title = nameParts[1];
			SectionHandler.NewsSection section = SectionHandler.getSection(nameParts[0]);
			this.sectionId = section == null ? 0 : section.mSectionId;
			this.downloadTimestamp = file.lastModified();
		}

		public String getAudioUrl() {
			return audioUrl;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * Relative to the app's files directory.
		 */
		public String getLocalFilePath() {
			return localFilePath;
		}

		public long getSectionId() {
			return sectionId;
		}

		/**
		 * When the download was stored; above 0 once it is complete.
		 */
		public long getDownloadTimestamp() {
			return downloadTimestamp;
		}
	}

	/**
	 * The download of this audio URL, or null.
	 */
	public AudioDownloadItem find(Context context, String audioUrl) {
		String urlFileName = audioUrl == null ? null : Uri.parse(audioUrl).getLastPathSegment();
		File[] files = context.getFilesDir().listFiles();
		if (urlFileName == null || files == null) {
			return null;
		}
		for (File file : files) {
			String[] parts = file.getName().split("::", 3);
			if (parts.length == 3 && !parts[2].isEmpty() && urlFileName.startsWith(parts[2])) {
				return new AudioDownloadItem(audioUrl, file, parts);
			}
		}
		return null;
	}

	public void delete(Context context, String audioUrl) {
		AudioDownloadItem item = find(context, audioUrl);
		if (item != null) {
			new File(context.getFilesDir(), item.getLocalFilePath()).delete();
		}
	}
}
