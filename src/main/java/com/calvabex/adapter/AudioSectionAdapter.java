/*
 * Backs an audio section list where each row holds one to three grid cells, each showing a content
 * item either as a single episode or, when the useSegmentsUIForPodCasts flag is set, as caption
 * segments read from the item's JSON media list. Tapping a cell or segment first passes the
 * paywall check in isSubscribed, then hands a remote URL, or a file URI when a matching file
 * exists in the app files directory, to the shared AudioPlayerFragment. The fragment reports
 * playback completion back so the next segment can play. The selected item and segment indexes are
 * the shared state that decides which icon shows the play symbol. Downloads run through
 * DownloadManager and are tracked in a queue kept in UserPrefs as JSON strings, keyed by names
 * from generateFileName so that lookups, cancelling and playback agree on one name.
 */
package com.calvabex.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.RequestCode;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.fragments.AudioPlayerFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DownloadUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioSectionAdapter extends SectionFrontBaseAdapter implements AudioPlayerFragment.AudioPlayerEventListener, View.OnClickListener {
	/**
	 * Both start at -1, meaning nothing selected; selectedSegmentIndex also stays -1 for
	 * single-audio rows because onClick plays them with position -1.
	 */
	private int selectedAudioIndex = -1, selectedSegmentIndex = -1;
	private final AudioPlayerFragment audioPlayerFragment;
	/**
	 * Both flags are read once in the constructor; only when both are true do titles, the download
	 * icon and the placeholder mic switch to white.
	 */
	private final boolean mUseBGimage;
	private final boolean bgIsDark;

	public AudioSectionAdapter(Context context, NewsSection section, ArrayList<ContentItem> contentList, ListView listView, AudioPlayerFragment audioPlayerFragment) {
		super(context, section, contentList, listView, -1, -1);
		if (mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
			super.setRowLayoutResource(R.layout.section_front_audio_segment_row);
		} else {
			super.setRowLayoutResource(R.layout.section_front_audio_row);
		}

		this.audioPlayerFragment = audioPlayerFragment;
		// Registering here means completion callbacks reach this adapter from the moment it is
		// built.
		this.audioPlayerFragment.setPlayerEventListener(this);
		// Matching the player's current URL against the list lets a list built while audio is
		// loaded mark that row as playing.
		String URL = audioPlayerFragment.getAudioUrl();
		boolean islocalURI = false;
		if (!TextUtils.isEmpty(URL)) {
			islocalURI = URL.startsWith("file:");
			if (islocalURI) {
				try {
					// Local file URIs are percent-decoded so the escaped characters match the
					// plain generated file name in the contains() checks below.
					URL = URLDecoder.decode(URL, "UTF-8");
				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
			}
		}

		if (!TextUtils.isEmpty(URL)) {
			for (int i = 0; i < contentList.size(); i++) {
				ContentItem item = contentList.get(i);
				if (mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
					try {
						JSONArray mediaArray = new JSONArray(item.getMediaList());
						for (int j = 0; j < mediaArray.length(); j++) {
							JSONObject obj = mediaArray.getJSONObject(j);
							if (obj != null) {
								String media = obj.optString("media");
								if (islocalURI) {
									String fileName = generateFileName(obj.optString("caption"), media);
									// For local URIs the match is a substring test against the
									// generated name, and the file must still be in the files
									// directory; this break leaves only the segment loop, so later
									// items are still checked and the last match wins.
									if ((isFileDownloaded(mContext, fileName) && URL.contains(fileName))) {
										selectedAudioIndex = i;
										selectedSegmentIndex = j;
										break;
									}
								} else if (URL.equals(media)) {
									selectedAudioIndex = i;
									selectedSegmentIndex = j;
									break;
								}
							}
						}
					} catch (JSONException e) { e.printStackTrace(); }
				} else {
					if (islocalURI) {
						String fileName = generateFileName(item.getTitle(), item.getUri());
						if (isFileDownloaded(mContext, fileName) && URL.contains(fileName)) {
							selectedAudioIndex = i;
							// In single-audio mode this break ends the outer loop, so the first
							// matching item wins.
							break;
						}
					} else if (URL.equals(item.getUri())) {
						selectedAudioIndex = i;
						break;
					}
				}
			}
		}

		mUseBGimage = mContext.getResources().getBoolean(R.bool.use_section_front_background_image);
		bgIsDark = mContext.getResources().getBoolean(R.bool.section_front_background_image_is_dark);
	}

	/**
	 * Maps a list row and column to a content index: with 3 columns, row 2 and column 1 give 2*3+1
	 * = 7. Past the end, a single-column cell becomes GONE and the method returns false so getView
	 * drops the row; in a grid it becomes INVISIBLE so the remaining columns keep their widths.
	 */
	private boolean createCell(int row, int index, View view, ViewHolder holder) {
		int columnCount = super.getListColumnCount();
		int ROW_INDEX = ((row * columnCount) + index);
		if (ROW_INDEX >= mContentList.size()) {
			if (columnCount == 1)
				view.setVisibility(View.GONE);
			else {
				view.setVisibility(View.INVISIBLE);
			}
			return false;
		}

		view.setVisibility(View.VISIBLE);
		// The tag carries the content index that the click handlers read back.
		view.setTag(Integer.valueOf(ROW_INDEX));

		if (mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
			createAudioSegmentsCell(view, holder, ROW_INDEX);
		} else {
			createAudioCell(view, holder, ROW_INDEX);
		}
		return true;
	}

	/**
	 * Rebuilds the segment rows on every bind, inflating one audio_segment_item per media entry
	 * into the cell's LinearLayout.
	 */
	private void createAudioSegmentsCell(View view, ViewHolder holder, final int ROW_INDEX) {
		holder.contentType = (ImageView) view.findViewById(R.id.thumbnail2);
		ContentItem item = mContentList.get(ROW_INDEX);

		holder.title = (TextView) view.findViewById(R.id.title);
		// The title is not clickable in this layout; playback starts only from the segment title
		// or its play icon.
		holder.title.setOnClickListener(null);
		holder.pubDate = (TextView) view.findViewById(R.id.pubDate);
		holder.desc = (TextView) view.findViewById(R.id.txtDuration);

		NewsSection section = SectionHandler.getSection(item.getSectionID());

		if (item.getTitle() != null) {
			String str = item.getTitle();
			if (super.canShowLockIcon(section) && item.isPaid()) {
				ImageSpan imageSpan;
				// The ALIGN_CENTER constructor exists only from API 29; older versions fall back
				// to the default bottom-aligned span.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER);
				} else {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
				}
				// The first of the two leading spaces is covered by the lock image span, the
				// second separates the icon from the title.
				SpannableString ss = new SpannableString("  " + str);
				ss.setSpan(imageSpan, 0, 1, 0);
				holder.title.setText(ss);
			} else {
				holder.title.setText(str);
			}
		}

		holder.linearLayout = (LinearLayout) view.findViewById(R.id.audio_segments_layout);
		holder.linearLayout.setOrientation(LinearLayout.VERTICAL);
		if (holder.linearLayout.getChildCount() > 0) {
			// Old segment rows are cleared first, otherwise a recycled cell would show the
			// previous item's segments plus the new ones.
			holder.linearLayout.removeAllViews();
		}

		int mediaCount = item.getMediaCount();
		for (int j = 0; j < mediaCount; j++) {
			holder.view = LayoutInflater.from(mContext).inflate(R.layout.audio_segment_item, holder.linearLayout, false);
			holder.segmentTitle = (TextView) holder.view.findViewById(R.id.content_title);
			// The tag carries the segment index to the shared lambda, while ROW_INDEX is captured
			// per cell.
			holder.segmentTitle.setTag(j);
			holder.segmentTitle.setOnClickListener(v-> {
				if (isSubscribed(ROW_INDEX, mContext)) {
					playSegmentAudio(ROW_INDEX, (int) v.getTag());
				}
			});

			try {
				JSONArray mediaArray = new JSONArray(item.getMediaList());
				// Only element 0 is checked; if the media list is shorter than mediaCount,
				// getJSONObject(j) throws and the catch below skips adding that segment row.
				if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
					JSONObject obj = mediaArray.getJSONObject(j);
					holder.segmentTitle.setText(obj.optString("caption"));
				}

				// Only the last segment hides its divider.
				if (mediaCount != 0 && j == mediaCount-1) {
					holder.view.findViewById(R.id.divider).setVisibility(View.GONE);
				} else {
					holder.view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
				}
				holder.linearLayout.addView(holder.view, j);

				holder.playSegmentIcon = (ImageView) holder.view.findViewById(R.id.play_icon);
				holder.playSegmentIcon.setVisibility(View.VISIBLE);
				holder.playSegmentIcon.setTag(j);
				// The play icon shows only where both indexes match, e.g. row 3 segment 1; every
				// other segment shows the mic.
				if (selectedAudioIndex == ROW_INDEX && selectedSegmentIndex == j) {
					holder.playSegmentIcon.setImageResource(android.R.drawable.ic_media_play);
				} else {
					holder.playSegmentIcon.setImageResource(R.drawable.mic);
				}
				holder.playSegmentIcon.setOnClickListener(v -> {
					if (isSubscribed(ROW_INDEX, mContext)) {
						playSegmentAudio(ROW_INDEX, (int) v.getTag());
					}
				});

				holder.downloadIcon = (ImageView) holder.view.findViewById(R.id.download_icon);
				holder.downloadIcon.setVisibility(View.VISIBLE);
				holder.downloadIcon.setTag(j);
				String media = "", caption = "";
				if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
					JSONObject obj = mediaArray.getJSONObject(j);
					caption = obj.optString("caption");
					media = obj.optString("media");
				}
				// Built from caption and media exactly as the click listener and playSegmentAudio
				// build it, so the icon state, downloads and playback refer to the same file.
				String fileName = generateFileName(caption, media);

				// Three states: file present shows the check, name present in the stored queue
				// shows cancel, otherwise the download icon.
				if (!isFileDownloaded(mContext, fileName)) {
					if (checkIfDownloadInProgress(fileName)) {
						holder.downloadIcon.setImageResource(R.drawable.ic_action_cancel_download);
					} else {
						holder.downloadIcon.setImageResource(R.drawable.ic_action_download);
					}
				} else {
					holder.downloadIcon.setImageResource(R.drawable.ic_action_check);
				}
				holder.downloadIcon.setOnClickListener(v -> {
					// The media list is parsed again at click time so the segment is read from the
					// current item at that row.
					int position = (int) v.getTag();
					if (position != -1) {
						ContentItem it = mContentList.get(ROW_INDEX);
						try {
							JSONArray mediaArray2 = new JSONArray(it.getMediaList());
							String media2 = "", caption2 = "";
							if (mediaArray2.length() > 0 && !mediaArray2.isNull(0)) {
								JSONObject obj = mediaArray2.getJSONObject(position);
								media2 = obj.optString("media");
								caption2 = obj.optString("caption");
								String fileName2 = generateFileName(caption2, media2);

								// Nothing happens when access is denied (isSubscribed has already
								// shown an overlay or dialog) or the file already exists.
								if ((isSubscribed(ROW_INDEX, mContext) && !isFileDownloaded(mContext, fileName2))) {
									if (checkIfDownloadInProgress(fileName2)) {
										cancelDownload(media2, fileName2);
										((ImageView) v).setImageResource(R.drawable.ic_action_download);
									} else {
										if (NetworkHelper.isNetworkConnected(mContext, true)) {
											if (!TextUtils.isEmpty(media2)) {
												// The DownloadManager title reads as the caption, "
												// from ", then the item title.
												if (downloadAudioSegment(media2, fileName2, (caption2 + " from " + it.getTitle()))) {
													((ImageView) v).setImageResource(R.drawable.ic_action_cancel_download);
												}
											} else {
												Toast.makeText(mContext, R.string.invalid_file_format, Toast.LENGTH_SHORT).show();
											}
										}
									}
								}
							}
						} catch (JSONException e) { e.printStackTrace(); }
					}
				});
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Binds a single-episode cell; the cell, thumbnail and download icon all route to onClick,
	 * which tells them apart by view id.
	 */
	private void createAudioCell(View convertView, ViewHolder holder, final int ROW_INDEX) {
		convertView.setOnClickListener(this);
		convertView.setTag(Integer.valueOf(ROW_INDEX));
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.pubDate = (TextView) convertView.findViewById(R.id.pubDate);
		holder.desc = (TextView) convertView.findViewById(R.id.txtDuration);
		holder.contentType = (ImageView) convertView.findViewById(R.id.thumbnail2);
		holder.downloadIcon = (ImageView) convertView.findViewById(R.id.downloadIcon);

		if (mUseBGimage && bgIsDark) {
			holder.title.setTextColor(Color.WHITE);
			holder.downloadIcon.setColorFilter(Color.WHITE);
		}

		ContentItem item = mContentList.get(ROW_INDEX);
		// Only the selected row shows the play symbol instead of the mic placeholder.
		if (selectedAudioIndex == ROW_INDEX) {
			holder.contentType.setImageResource(android.R.drawable.ic_media_play);
		} else {
			// check if dark bg then set whiteicon
			if (mUseBGimage && bgIsDark) {
				holder.contentType.setImageResource(R.drawable.audio_thumb_placeholder_mic_white);
			} else {
				holder.contentType.setImageResource(R.drawable.audio_thumb_placeholder_mic_black);
			}
		}

		holder.contentType.setTag(Integer.valueOf(ROW_INDEX));
		holder.contentType.setOnClickListener(this);

		String fileName = generateFileName(item.getTitle(), item.getUri());
		if (!isFileDownloaded(mContext, fileName)) {
			if (checkIfDownloadInProgress(fileName)) {
				holder.downloadIcon.setImageResource(R.drawable.ic_action_cancel_download);
			} else {
				holder.downloadIcon.setImageResource(R.drawable.ic_action_download);
			}
		} else {
			holder.downloadIcon.setImageResource(R.drawable.ic_action_check);
		}
		holder.downloadIcon.setTag(Integer.valueOf(ROW_INDEX));
		holder.downloadIcon.setOnClickListener(this);

		NewsSection section = SectionHandler.getSection(item.getSectionID());
		if (item.getTitle() != null) {
			String str = item.getTitle();
			if (super.canShowLockIcon(section) && item.isPaid()) {
				ImageSpan imageSpan;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER);
				} else {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
				}
				SpannableString ss = new SpannableString("  " + str);
				ss.setSpan(imageSpan, 0, 1, 0);
				holder.title.setText(ss);
			} else {
				holder.title.setText(str);
			}
		}
		// The duration comes from the first entry of the media list.
		setDuration(item.getMediaList(), holder.desc);
		// The modified publication date takes precedence, and the original date is the fallback.
		Timestamp pubDate = item.getModifiedPubDate();
		if (pubDate == null) {
			pubDate = item.getPubDate();
		}
		if (pubDate != null) {
			String tz = super.getTimeZone();
			// Conversion to the publication time zone happens only when the section has no URL and
			// a time zone is set.
			if (section.mUrl == null) {
				if (tz != null && tz.length() > 0) {
					// convert to the publication time zone
					pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, tz);
				}
			}
			String formattedTime = ArticleTimeStamp.getTimeStamp(mContext, pubDate, false);
			holder.pubDate.setText(formattedTime);
		} else {
			holder.pubDate.setText("");
		}
	}

	/**
	 * Does nothing when this row and segment are already selected, so tapping the playing entry
	 * again does not restart it; position is -1 for single-audio rows.
	 */
	private void playSegmentAudio(int ROW_INDEX, int position) {
		if (this.selectedAudioIndex != ROW_INDEX || this.selectedSegmentIndex != position)
		{
			String duration = null, caption = null;

			ContentItem item = mContentList.get(ROW_INDEX);
			String title = null, media = null;
			if (MFApp.getContext().getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
				try {
					JSONArray mediaArray = new JSONArray(item.getMediaList());
					if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
						JSONObject obj = mediaArray.getJSONObject(position);
						if (obj != null) {
							caption = obj.optString("caption");
							if (TextUtils.isEmpty(caption)) caption = "";
							title = item.getTitle();
							media = obj.optString("media");
							// Duration is passed only in segment mode and stays null for single
							// episodes.
							duration = obj.optString("duration");
						}
					}
				} catch (JSONException e) { e.printStackTrace(); }
			} else {
				title = item.getTitle();
				media = item.getUri();
			}

			boolean isNetworkAvailable = NetworkHelper.isNetworkConnected(getContext(), false);

			// Without a caption (single-audio mode) the title is used instead. This gives the same
			// name as createAudioCell's generateFileName(title, uri), and segments use their caption
			// as when downloading, so the downloaded file is found in both layouts.
			String fileName = generateFileName(caption == null ? title : caption, media);
			boolean isFileDownloaded = isFileDownloaded(mContext, fileName);
			if (isFileDownloaded) {
				// A downloaded file is played from the app files directory through its file URI,
				// which the constructor later percent-decodes to match it.
				media = new File(MFApp.getContext().getFilesDir().getAbsolutePath() + File.separator, fileName).toURI().toString();
			}

			// Offline with no local copy shows a snackbar and leaves the selection unchanged, but
			// the list is still refreshed.
			if (!isNetworkAvailable && !isFileDownloaded) {
				Snackbar.make(getParentView(), getContext().getString(R.string.errOffline), Snackbar.LENGTH_LONG).show();
			} else {
				// Selection is updated before setData so the notifyDataSetChanged below redraws
				// the play icon on the new entry.
				this.selectedAudioIndex = ROW_INDEX;
				this.selectedSegmentIndex = position;
				audioPlayerFragment.setData(media, title, caption, duration);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes the first queue entry with this file name and a non-zero id, both from
	 * DownloadManager and from the stored queue. The queue is written back afterwards, even when
	 * it is empty.
	 */
	private void cancelDownload(String mediaURL, String fileName) {
		ArrayList<DownloadUtils> downloadsList = getDownloadsList();

		for (int i = 0; i < downloadsList.size(); i++) {
			if (downloadsList.get(i).getFileName().equals(fileName)) {
				long downloadId = downloadsList.get(i).getDownloadId();
				// Entries with an id of 0 are skipped and stay in the queue.
				if (downloadId != 0) {
					DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
					downloadManager.remove(downloadId);

					// Removing and then breaking at once avoids the index shift that removing
					// inside a running loop would cause.
					downloadsList.remove(i);
					break;
				}
			}
		}

		UserPrefs prefs = new UserPrefs(mContext);
		HashSet<String> set = new HashSet<>();

		// The whole queue is rebuilt from the remaining entries and stored again.
		for (int i = 0; i < downloadsList.size(); i++) {
			set.add(downloadsList.get(i).toJSON());
		}

		prefs.setDownloadQueue(set);
	}

	/**
	 * Parses each stored JSON string into a DownloadUtils; both fileName and downloadId are
	 * required. Because the catch is outside the loop, a malformed entry stops parsing and only
	 * the entries read so far are returned. HashSet order is unspecified, so the list order is not
	 * stable.
	 */
	private ArrayList<DownloadUtils> getDownloadsList() {
		UserPrefs prefs = new UserPrefs(mContext);
		ArrayList<DownloadUtils> downloadsList = new ArrayList<>();
		Set<String> set = prefs.getDownloadQueue();
		if (set != null) {
			try {
				for (String str : set) {
					JSONObject obj = new JSONObject(str);
					String fileName = obj.getString("fileName");
					long id = obj.getLong("downloadId");
					DownloadUtils downloadUtil = new DownloadUtils();
					downloadUtil.setDownloadId(id);
					downloadUtil.setFileName(fileName);
					downloadsList.add(downloadUtil);
				}
			} catch (JSONException e) { e.printStackTrace(); }
		}

		return downloadsList;
	}

	/**
	 * A name counts as in progress whenever it is in the stored queue, whatever DownloadManager
	 * reports about it.
	 */
	private boolean checkIfDownloadInProgress(String fileName) {
		ArrayList<DownloadUtils> downloadsList = getDownloadsList();

		for (int i = 0; i < downloadsList.size(); i++) {
			if (downloadsList.get(i).getFileName().equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	private boolean isSubscribed(int ROW_INDEX, Context context) {
		// status 2 means the content may be accessed
		int status = !PayMeterFragment.isPayMeterEnabled(context) ? 2 : Subscription.getStatus(context, mContentList.get(ROW_INDEX));
		if (status == 2) return true;
		else {
			// When no pay-meter overlay is shown, a locked-content dialog appears whose login
			// button opens LoginDialogFragment; this relies on the context being an
			// MFFragmentActivity and a SectionFrontActivity.
			if (!PayMeterFragment.showOverlayIfRequired((MFFragmentActivity) context, mContentList.get(ROW_INDEX))) {
				Runnable runnableResolve = () -> {
					LoginDialogFragment login = new LoginDialogFragment();
					login.show(((SectionFrontActivity)context).getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
				};
				Utils.showDialog((Activity) context, R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, runnableResolve, null);
			}
			return false;
		}
	}

	/**
	 * Returns true once the worker thread is started, not once the download is enqueued. The queue
	 * entry is written later on that thread, so a check right after the call may not find it.
	 */
	public boolean downloadAudioSegment(final String mediaURL, final String fileName, final String title) {
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Without storage permission it only asks for it and returns false; nothing here
			// resumes the download after the permission result.
			ActivityCompat.requestPermissions((SectionFrontActivity) mContext, new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
					RequestCode.STORAGE_PERMISSION);
			return false;
		}

		// More than 200 MB must be free on the data partition, as measured by
		// getAvailableInternalMemorySize.
		if (getAvailableInternalMemorySize() > 200) {
			new Thread("downloadAudioSegment") {
				@Override
				public void run() {
					try {
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaURL));
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
						request.setTitle("[" + mContext.getString(R.string.launcher_app_label) + "] " + title);
						request.setDescription(Utils.getAppName(mContext));
						// The file is written to the app's external Downloads directory under the
						// generated name.
						request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
						request.setVisibleInDownloadsUi(true);

						DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
						long downloadId = downloadManager.enqueue(request);
						// The queue entry is added from the worker thread after a successful
						// enqueue; if enqueue throws, nothing is stored.
						saveDownloadQueue(downloadId, fileName);
					} catch (Exception ex) { ex.printStackTrace(); }
				}
			}.start();
			Toast.makeText(mContext, R.string.download_started_text, Toast.LENGTH_LONG).show();
			return true;
		} else {
			Utils.showDialog((Activity) mContext, mContext.getString(R.string.low_memory_title), mContext.getString(R.string.low_memory_text),
					null, mContext.getString(android.R.string.ok), null, null);
			return false;
		}
	}

	/**
	 * Free bytes are available blocks times block size, integer-divided to MB: 300,000 blocks of
	 * 4096 bytes give 1,228,800,000 bytes, which becomes 1171.
	 */
	private long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong(); // Divide it by 1024*1024 to get the result in MB (For KB 1024)
		long availableBlocks = stat.getAvailableBlocksLong();
		long availableMemoryInBytes = availableBlocks * blockSize;
		Utils.log("Available Memory=" + availableMemoryInBytes);
		return (availableMemoryInBytes/(1024*1024));
	}

	/**
	 * Rewrites the whole stored set after appending one entry; two entries collapse into one only
	 * when their JSON strings are identical.
	 */
	private void saveDownloadQueue(long downloadId, String fileName) {
		UserPrefs prefs = new UserPrefs(mContext);
		ArrayList<DownloadUtils> downloadsList = getDownloadsList();

		DownloadUtils downloadUtils = new DownloadUtils();
		downloadUtils.setDownloadId(downloadId);
		downloadUtils.setFileName(fileName);
		downloadsList.add(downloadUtils);

		HashSet<String> set = new HashSet<>();

		for (int i = 0; i < downloadsList.size(); i++) {
			set.add(downloadsList.get(i).toJSON());
		}

		prefs.setDownloadQueue(set);
	}

	/**
	 * Scans the app files directory for an exact name match; listFiles returns null when the
	 * directory cannot be listed, which gives false. It runs once per bound cell or segment.
	 */
	private boolean isFileDownloaded(Context context, String fileName) {
		final File mediaDir = new File(context.getFilesDir() + File.separator);
		File[] files = null;
		try {
			files = mediaDir.listFiles();
			if (files != null) {
                for (File file : files) {
                	Utils.log("++"+file.getName());
                    if (file.getName().equals(fileName)) {
                        return true;
                    }
                }
            }
		} catch (Exception e) { e.printStackTrace(); }

		return false;
	}

	/**
	 * Shows the duration of the first media entry, or hides the view when there is none, including
	 * when the JSON cannot be parsed.
	 */
	private void setDuration(String mediaUrl, TextView duration) {
		String length = "";
		if (mediaUrl != null) {
			try {
				JSONObject first = new JSONArray(mediaUrl).optJSONObject(0);
				if (first != null) length = first.optString("duration");
			} catch (JSONException e) { e.printStackTrace(); }
		}
		if (TextUtils.isEmpty(length)) {
			duration.setVisibility(View.GONE);
		} else {
			// remove hours for mm:ss
			if (length.length() == 8 && length.startsWith("00:")) {
				length = length.substring(3);
			}
			duration.setVisibility(View.VISIBLE);
			duration.setText(length);
		}
	}

	/**
	 * Lays out up to three column cells in the row view from the base adapter. The row's single
	 * ViewHolder is reused for each column, so after the loop its fields point at the last bound
	 * cell.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) v.getTag();

		try {
			int columnCount = super.getListColumnCount();
			((LinearLayout) v).setWeightSum(columnCount);
			if (columnCount == 1) {
				v.findViewById(R.id.col2).setVisibility(View.GONE);
				v.findViewById(R.id.col3).setVisibility(View.GONE);
			} else if (columnCount == 2) {
				v.findViewById(R.id.col3).setVisibility(View.GONE);
			}
			for (int i = 0; i < columnCount; i++) {
				View itemView = null;
				if (i == 0) itemView = v.findViewById(R.id.col1);
				else if (i == 1) itemView = v.findViewById(R.id.col2);
				else if (i == 2) itemView = v.findViewById(R.id.col3);
				boolean result = createCell(position, i, itemView, holder);
				// In a single-column list, a position past the content ends the row; in grids,
				// empty trailing cells stay invisible instead.
				if (!result && columnCount == 1) // no more cells
				{
					v = null;
					break;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

		// An empty View is returned instead of null for rows with no content.
		if (v == null) v = new View(mContext);
		return v;
	}

	/**
	 * Auto-advance works only in segment mode (segment index not -1): when segment 1 of 3 ends,
	 * segment 2 plays; after the last one nothing happens. The uri argument is not used.
	 */
	public void onPlaybackComplete(String uri) {
		int nextSegmentIndex = this.selectedSegmentIndex;
		if (nextSegmentIndex != -1) {
			nextSegmentIndex += 1;
			try {
				ContentItem item = mContentList.get(selectedAudioIndex);
				JSONArray mediaArray = new JSONArray(item.getMediaList());
				if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
					if (mediaArray.length() > nextSegmentIndex) {
						JSONObject obj = mediaArray.getJSONObject(nextSegmentIndex);
						if (obj != null) {
							playSegmentAudio(selectedAudioIndex, nextSegmentIndex);
						}
					}
				}
			} catch (JSONException e) { e.printStackTrace(); }
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Tags on the cell, thumbnail and download icon hold Integer content indexes; a tag of
			// another type throws and the catch below ignores the click.
			int ROW_INDEX = (int) v.getTag();
			if (ROW_INDEX < 0) { return; }
			if (v.getId() == R.id.downloadIcon) {
				ContentItem item = mContentList.get(ROW_INDEX);
				String title = item.getTitle(), mediaURL = item.getUri();
				String fileName = generateFileName(title, mediaURL);
				if ((isSubscribed(ROW_INDEX, mContext) && !isFileDownloaded(mContext, fileName))) {
					if (checkIfDownloadInProgress(fileName)) {
						cancelDownload(mediaURL, fileName);
						((ImageView) v).setImageResource(R.drawable.ic_action_download);
					} else {
						if (NetworkHelper.isNetworkConnected(mContext, true)) {
							if (!TextUtils.isEmpty(mediaURL)) {
								if (downloadAudioSegment(mediaURL, fileName, title)) {
									((ImageView) v).setImageResource(R.drawable.ic_action_cancel_download);
								}
							} else {
								Toast.makeText(mContext, R.string.invalid_file_format, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			} else {
				if (isSubscribed(ROW_INDEX, mContext)) {
					// Single-audio rows play with segment index -1, which also turns off
					// auto-advance in onPlaybackComplete.
					playSegmentAudio(ROW_INDEX, -1);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Builds the shared name for queue, download and lookup: the title is cut to 25 characters and
	 * joined with "::" to the current section value and the URL's last path segment. A title
	 * "Morning Briefing" with a last segment "ep12.mp3" gives the section, then "::Morning
	 * Briefing::ep12.mp3".
	 */
	private String generateFileName(String title, String mediaURL) {
		if (!TextUtils.isEmpty(title) && title.length() > 25) {
			title = title.substring(0, 25);
		}

		String fileName = Uri.parse(mediaURL).getLastPathSegment();

		// file name format: <section_name>::<podcast_title>::<original_file_name_with_extension>
		fileName = SectionHandler.getCurrentSection() + "::" + title + "::" + fileName;
		if (fileName.length() > 125) {
			// Names over 125 characters are cut, which can drop the file extension.
			fileName = fileName.substring(0, 125);
		}
		Log.d("MF", "audio-download: " + fileName.length() + ", " + fileName);

		return fileName;
	}
}
