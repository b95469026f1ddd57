/*
 * Shows a dialog where the user writes a comment, can enter a name, phone and email, can attach
 * one photo or video, and sends it all by email. Media comes from the gallery picker or the
 * camera. A capture is first written to a timestamped file in the app's external pictures folder,
 * then copied on a worker thread into the shared media store. The remove button and the copy
 * threads share selectedMediaUri and newMediaPath under the fragment's own lock. Sending runs
 * validateUpload, then sendEmail's agreement box, then an email intent whose result can close the
 * dialog.
 */
package com.calvabex.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Create it through newInstance so the title travels in the arguments bundle and survives
 * recreation by the fragment manager.
 */
public class ISayFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * isShowing looks the dialog up by this tag, so it finds the dialog only if the dialog was
	 * added under this tag.
	 */
	public static final String TAG = "ISAY_DIALOG_FRAGMENT";
	private Context mContext;
	private View mParentView = null;
	private View progressBar = null;
	private ImageButton ivThumb = null;
	private ImageButton btnRemovePhoto = null;
	private TextView tvDesc1 = null;
	private TextView tvLinkGallery = null;
	private TextView tvLinkPhotoCamera = null;
	private TextView tvLinkVideoCamera = null;
	/**
	 * SELECT_MEDIA, CAPTURE_IMAGE and CAPTURE_VIDEO are each used both as a permission request
	 * code and as an activity request code. onActivityResult tells flows apart by the code alone.
	 */
	private final int REQUEST_CODE_SELECT_MEDIA = 201;
	private final int REQUEST_CODE_SEND_EMAIL = 202;
	private final int REQUEST_CODE_CAPTURE_IMAGE = 203;
	private final int REQUEST_CODE_CAPTURE_VIDEO = 204;
	private String iSayTitle;
	/**
	 * The attachment that sendEmail adds as EXTRA_STREAM; null means no media. It is set by the
	 * picker result, by the capture result, or by useStoredMedia, and cleared by the remove
	 * button.
	 */
	private Uri selectedMediaUri = null;
	/**
	 * Absolute path of the file the camera was told to write. It is non-null while a capture still
	 * waits for its copy into the media store. useStoredMedia compares against it to decide
	 * whether that copy is still wanted.
	 */
	private String newMediaPath = null;

	public ISayFragment() {
		// empty fragment constructor
	}

	/**
	 * The title is kept under SECTION_TITLE, which onCreate reads back into iSayTitle.
	 */
	public static ISayFragment newInstance(String title) {
		Bundle args = new Bundle();
		args.putString("SECTION_TITLE", title);

		ISayFragment fragment = new ISayFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments (the empty constructor used directly), iSayTitle stays null and the
		// title view gets null text.
		if (getArguments() != null) {
			iSayTitle = getArguments().getString("SECTION_TITLE");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The two layouts do not hold the same views. Lookups in setupUI and validateUpload check
		// for null wherever a view may be absent.
		if (RemoteConfig.useCustomISay())
			mParentView = inflater.inflate(R.layout.i_say_custom, container, false);
		else
			mParentView = inflater.inflate(R.layout.i_say, container, false);
		setupUI();
		return mParentView;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// mContext is used for permission checks, building the dialog and toasts. It is null again
		// after onDetach.
		this.mContext = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
	}

	private void setupUI() {
		ColorUtils.setAlphaComponent(AppConfig.getAppColorScheme(), 221);
		// Phones get a plain white background. On tablets with the standard layout, the messages
		// text is centred with a 70 px left margin and 22 sp text.
		if (MFApp.isPhone())
			mParentView.setBackgroundColor(Color.WHITE);
		else {
			if (!RemoteConfig.useCustomISay()) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(70, 5, 5, 5);
				lp.gravity = Gravity.CENTER;
				mParentView.findViewById(R.id.messages).setLayoutParams(lp);
				((TextView) mParentView.findViewById(R.id.messages)).setTextSize(22);
			}
		}

		ImageButton cancelBtn = mParentView.findViewById(R.id.cancelAction);
		cancelBtn.setOnClickListener(this);
		UIUtils.setAppColor(cancelBtn);

		ImageButton sendBtn = mParentView.findViewById(R.id.sendAction);
		// Send never emails directly. validateUpload checks the form and builds the body first.
		sendBtn.setOnClickListener(v -> validateUpload());
		UIUtils.setAppColor(sendBtn);

		TextView tvTitle = mParentView.findViewById(android.R.id.title);
		tvTitle.setText(iSayTitle);

		// This overlay is shown while a picker or camera is open and while a capture is being
		// copied. On the custom layout, validateUpload refuses to send while it is visible.
		progressBar = mParentView.findViewById(R.id.progress);
		ProgressBar spinner = mParentView.findViewById(R.id.progressBar);
		if (spinner != null)
			UIUtils.setAppColor(spinner);

		ivThumb = mParentView.findViewById(R.id.photo);
		btnRemovePhoto = mParentView.findViewById(R.id.btnRemovePhoto);
		tvDesc1 = mParentView.findViewById(R.id.tvDesc1);

		tvLinkGallery = mParentView.findViewById(R.id.tvLinkGallery);
		// From API 33 the media-specific read permissions are checked; older versions check
		// storage read and write. Selection starts from this listener only when both permissions
		// are already granted. Otherwise both are requested on the host activity.
		if (tvLinkGallery != null) {
			tvLinkGallery.setOnClickListener(view -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_VIDEO)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_CODE_SELECT_MEDIA);
					}
					else {
						startMediaSelection();
					}
				}
				else {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUEST_CODE_SELECT_MEDIA);
					} else {
						startMediaSelection();
					}
				}
			});
		}

		tvLinkPhotoCamera = mParentView.findViewById(R.id.tvLinkCamera);
		if (tvLinkPhotoCamera != null) {
			// A photo needs the camera permission plus image read on API 33 and up, or plus
			// storage write below it.
			tvLinkPhotoCamera.setOnClickListener(view -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA},
								REQUEST_CODE_CAPTURE_IMAGE);
					}
					else {
						startNewPhoto(false);
					}
				}
				else {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUEST_CODE_CAPTURE_IMAGE);
					}
					else {
						startNewPhoto(false);
					}
				}
			});
		}

		tvLinkVideoCamera = mParentView.findViewById(R.id.tvLinkVideoCamera);
		if (tvLinkVideoCamera != null) {
			// Same scheme as the photo link, with video read in place of image read, and
			// startNewPhoto is called with true.
			tvLinkVideoCamera.setOnClickListener(view -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_VIDEO)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA},
								REQUEST_CODE_CAPTURE_VIDEO);
					}
					else {
						startNewPhoto(true);
					}
				}
				else {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUEST_CODE_CAPTURE_VIDEO);
					}
					else {
						startNewPhoto(true);
					}
				}
			});
		}

		EditText etName = mParentView.findViewById(R.id.name);
		if (etName != null) {
			// Each field is prefilled from the saved preferences. validateUpload writes the
			// trimmed values back on every send attempt.
			etName.setTag("name");
			UIUtils.setEditTextClearButtonListener(etName);
			String userName = UserPrefs.getUserName();
			if (userName != null)
				etName.setText(userName);
		}

		EditText etPhone = mParentView.findViewById(R.id.phone);
		if (etPhone != null) {
			etPhone.setTag("phone");
			UIUtils.setEditTextClearButtonListener(etPhone);
			String phone = UserPrefs.getUserPhone();
			if (phone != null)
				etPhone.setText(phone);
		}

		EditText etEmail = mParentView.findViewById(R.id.email);
		if (etEmail != null) {
			etEmail.setTag("email");
			UIUtils.setEditTextClearButtonListener(etEmail);
			String email = UserPrefs.getUserEmail();
			if (email != null)
				etEmail.setText(email);
		}

		if (btnRemovePhoto != null) {
			// Clears the preview, shows the choices again and nulls both media fields under the
			// fragment's lock. Because newMediaPath is nulled, a copy thread still running will
			// find no match in useStoredMedia and will not reattach the media.
			btnRemovePhoto.setOnClickListener(view -> {
				ivThumb.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				showMediaOptions(true);
				synchronized (this) {
					selectedMediaUri = null;
					newMediaPath = null;
				}
			});
		}

		// Layouts without a photo camera link use the thumbnail itself as the gallery picker, with
		// the same permission checks.
		if (tvLinkPhotoCamera == null)
			ivThumb.setOnClickListener(view -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_VIDEO)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
								REQUEST_CODE_SELECT_MEDIA);

					}
					else {
						startMediaSelection();
					}
				}
				else {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUEST_CODE_SELECT_MEDIA);

					} else {
						startMediaSelection();
					}
				}
			});
	}

	private File createMediaFile(boolean isVideo) {
		// The name is the pattern yyyyMMdd_HHmmss plus mp4 or jpg. Two captures within the same
		// second get the same name.
		@SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String newFileName = timeStamp + "." + (isVideo ? "mp4" : "jpg");

		// The folder is app-specific external storage. FileProvider.getUriForFile throws if its
		// configured paths do not cover this folder; startNewPhoto catches that and hides the
		// overlay.
		File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
		if (!dir.exists()) {
			if (!dir.mkdirs())
				Log.d("MF", "failed to create directory");
		}
		File file = new File(dir.getPath() + File.separator + newFileName);
		// Setting newMediaPath here, before the camera starts, is what lets onActivityResult and
		// the processing threads find the file afterwards.
		newMediaPath = file.getAbsolutePath();
		return file;
	}

	private void startNewPhoto(boolean isVideo) {
		// The overlay is hidden again by onActivityResult on a non-OK result, or by the processing
		// thread when it finishes.
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		Intent captureIntent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// The intent is launched only if some activity can handle it.
			if (captureIntent.resolveActivity(getContext().getPackageManager()) != null) {
				File newMediaFile = createMediaFile(isVideo);
				Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider",
						newMediaFile);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				// The camera app is handed a content URI from FileProvider, so it needs both
				// grants to write the output file.
				captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				if (isVideo)
					captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

				// The request code picks the branch in onActivityResult that will process the
				// result.
				startActivityForResult(captureIntent, isVideo ? REQUEST_CODE_CAPTURE_VIDEO : REQUEST_CODE_CAPTURE_IMAGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int theme = getTheme();
		// setCancelable(false) stops outside touches from closing the dialog, but this override
		// still lets back press dismiss it.
		Dialog progressDialog = new Dialog(mContext, theme) {
			@Override
			public void onBackPressed() {
				dismiss();
			}
		};
		// A window feature must be requested before any content is set. DialogFragment sets the
		// content only after onCreateDialog returns.
		Objects.requireNonNull(progressDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	@Override
	public void onResume() {
		// The size is applied here because the dialog window exists by now. setCancelable(false)
		// keeps the fragment itself from being cancelled.
		setPageSize();
		setCancelable(false);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// The width and height are reapplied after rotation or another configuration change.
		setPageSize();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only delegates. The permission requests in setupUI are issued on the host activity, not
		// on this fragment.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * On phones the dialog fills the screen (MATCH_PARENT), while tablets use the fixed dialog
	 * dimensions. Called from onResume and on configuration changes so the window is
	 * resized after rotation.
	 */
	private void setPageSize() {
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		if (!MFApp.isPhone()) {
			width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
			height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
		}
		Objects.requireNonNull(getDialog()).getWindow().setLayout(width, height);
	}

	private void startMediaSelection() {
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
		String[] mimeTypes = new String[]{"image/*", "video/*"};
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_CODE_SELECT_MEDIA);
	}

	private Bitmap getVideoThumbnailBitmap(Uri videoUri) {
		// Used for the preview of picked videos below Android Q and for captured videos. It
		// returns null on any failure, and the retriever is released in every case.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(getContext(), videoUri);
			// With no time argument, the retriever chooses a representative frame.
			return retriever.getFrameAtTime();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// For every request code the overlay is hidden on a non-OK result. The email branch also
		// decides whether the dialog closes.
		if (requestCode == REQUEST_CODE_SELECT_MEDIA) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					ivThumb.setVisibility(View.VISIBLE);
					// If data is null, the dereference throws. The catch logs it and the finally
					// still hides the overlay.
					selectedMediaUri = data.getData();
					String mimeType = getContext().getContentResolver().getType(selectedMediaUri);
					// If the MIME type is null or neither image nor video, no preview is loaded,
					// but the media choices are still hidden.
					if (mimeType != null) {
						if (mimeType.contains("image")) {
							Glide.with(ivThumb).
									load(selectedMediaUri)
									.centerInside()
									.into(ivThumb);
						} else if (mimeType.contains("video")) {
							// ContentResolver.loadThumbnail exists only from API 29, so older
							// versions extract a frame with MediaMetadataRetriever.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
								Bitmap thumbNail = getVideoThumbnailBitmap(selectedMediaUri);
								ivThumb.setImageBitmap(thumbNail);
							} else {
								// The 250 by 250 size is a hint; the resolver may return a
								// different size that keeps the aspect ratio.
								Bitmap thumbnail = mContext.getContentResolver().loadThumbnail(
										selectedMediaUri, new Size(250, 250), null);
								ivThumb.setImageBitmap(thumbnail);
							}
						}
					}
					showMediaOptions(false);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			} else {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		} else if (requestCode == REQUEST_CODE_SEND_EMAIL) {
			// OK closes the dialog. CANCELED shows a toast and also closes it. Any other code
			// shows the error toast and leaves the dialog open so the user can retry.
			if (resultCode == Activity.RESULT_OK)
				dismiss();
			else if (resultCode == Activity.RESULT_CANCELED) {
				((MFFragmentActivity) mContext).showToast("Sending email!");
				dismiss();
			} else
				((MFFragmentActivity) mContext).showToast("Error sending email! Please try again...!!");
		} else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
			// We got the image captured. Now process it if needed.
			if (resultCode == Activity.RESULT_OK) {
				// Some camera apps return a small bitmap in "data". It is shown as a preview while
				// the full image at newMediaPath is still processed.
				if (data != null && data.hasExtra("data")) {
					Bundle extras = data.getExtras();
					Bitmap imageBitmap = (Bitmap) extras.get("data");
					if (imageBitmap != null)
						ivThumb.setImageBitmap(imageBitmap);
					// processCameraImage decodes and writes the full image, so it runs on its own
					// thread. It posts its UI changes back through ivThumb and progressBar. The
					// else branch starts the same work without a preview.
					new Thread(this::processCameraImage).start();
				}
				else {
					Runnable runnable = this::processCameraImage;
					new Thread(runnable).start();
				}
			} else {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_VIDEO) {
			// We got the video captured. Now process it if needed.
			if (resultCode == Activity.RESULT_OK) {
				// The URI returned by the camera app is preferred. Otherwise the file written to
				// newMediaPath is used. Either way, selectedMediaUri is set at once so the user
				// can send before the copy ends, and processCameraVideo later swaps it for the
				// media-store row.
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();
					if (uri != null) {
						Bitmap thumbnail = getVideoThumbnailBitmap(uri);
						if (thumbnail != null) {
							ivThumb.setImageBitmap(thumbnail);
							showMediaOptions(false);
						}
						selectedMediaUri = uri;
						Runnable runnable = this::processCameraVideo;
						new Thread(runnable).start();
					}
				} else {
					Uri uri = Uri.fromFile(new File(newMediaPath));
					if (uri != null) {
						Bitmap thumbnail = getVideoThumbnailBitmap(uri);
						if (thumbnail != null) {
							ivThumb.setImageBitmap(thumbnail);
							showMediaOptions(false);
						}
						selectedMediaUri = uri;
						Runnable runnable = this::processCameraVideo;
						new Thread(runnable).start();
					}
				}
			} else {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * true shows the choose-media state (description and the three links, no remove button). false
	 * shows the has-media state.
	 */
	private void showMediaOptions(boolean visible) {
		if (visible) {
			tvDesc1.setVisibility(View.VISIBLE);
			tvLinkGallery.setVisibility(View.VISIBLE);
			tvLinkPhotoCamera.setVisibility(View.VISIBLE);
			tvLinkVideoCamera.setVisibility(View.VISIBLE);
			btnRemovePhoto.setVisibility(View.GONE);
		}
		else {
			tvDesc1.setVisibility(View.GONE);
			tvLinkGallery.setVisibility(View.GONE);
			tvLinkPhotoCamera.setVisibility(View.GONE);
			tvLinkVideoCamera.setVisibility(View.GONE);
			btnRemovePhoto.setVisibility(View.VISIBLE);
		}
	}

	private void processCameraImage() {
		// Returns early when the remove button has cleared the path or no capture file was
		// created.
		if (newMediaPath == null)
			return;

		File file = null;
		try {
			file = new File(newMediaPath);
			Bitmap bitmap = null;
			try {
				Uri uri = Uri.fromFile(file);
				// This full-size decode only gates the rest. If the file is not a readable image,
				// nothing is stored and only the overlay is hidden.
				bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (bitmap != null) {
				// first scale bitmap, then rotate bitmap
				Bitmap scaledBitmap = scaleBitmap(newMediaPath);
				if (scaledBitmap != null)
					bitmap = scaledBitmap;
				// The orientation comes from the capture file's EXIF. A decoded bitmap carries
				// none, so without this step some cameras' photos would show sideways.
				Bitmap rotatedBitmap = rotateBitmapOrientation(newMediaPath, bitmap);
				// A view post runs the lambda on the main thread, since this method runs on a
				// worker.
				ivThumb.post(() -> {
					ivThumb.setImageBitmap(rotatedBitmap);
					showMediaOptions(false);
				});

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					ContentValues values = new ContentValues();
					// The row is declared as PNG because saveImageToStream writes PNG. The quality
					// value 100 does not change PNG output.
					values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

					// seconds
					values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
					// DATE_TAKEN is in milliseconds while DATE_ADDED is in seconds. For example,
					// 1,700,000,000,500 ms gives 1,700,000,000 for DATE_ADDED.
					values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
					String relatedPath = Environment.DIRECTORY_PICTURES + "/" + Utils.getAppName(getContext());
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, relatedPath);
					// A pending row is hidden from other apps until the update below clears the
					// flag after the bytes are written.
					values.put(MediaStore.Images.Media.IS_PENDING, true);
					Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					if (uri != null) {
						try {
							OutputStream stream = getContext().getContentResolver().openOutputStream(uri);
							// saveImageToStream closes the stream itself, and skips writing if
							// openOutputStream returned null.
							saveImageToStream(rotatedBitmap, stream);
							values.put(MediaStore.Images.Media.IS_PENDING, false);
							getContext().getContentResolver().update(uri, values, null, null);
							// newMediaPath is cleared and the temp file deleted only after the
							// copy succeeded, unless the media was removed meanwhile. On an
							// exception both stay as they were.
							useStoredMedia(file, uri);
							file.delete();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Below Q the legacy insertImage stores the bitmap and returns the new row as
					// a string. If it returns null, Uri.parse throws, the outer catch logs it, and
					// the temp file and newMediaPath stay as they were.
					Uri stored = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(), rotatedBitmap, file.getName(),
							""));
					useStoredMedia(file, stored);
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether storing succeeded or not. It is posted because a view may only be
			// changed on the main thread.
			if (progressBar != null)
				progressBar.post(() -> progressBar.setVisibility(View.GONE));
		}
	}

	/**
	 * Points selectedMediaUri at the stored copy of file and clears newMediaPath, unless the media
	 * was removed meanwhile. Holds the same lock as the remove button.
	 */
	private synchronized void useStoredMedia(File file, Uri stored) {
		// Matching the path lets the remove button win the race. A newer capture that replaced
		// newMediaPath also makes an older thread's result be ignored.
		if (file.getAbsolutePath().equals(newMediaPath)) {
			selectedMediaUri = stored;
			newMediaPath = null;
		}
	}

	/**
	 * Runs on a worker thread. Copies the file at newMediaPath into the video table in 4 KB
	 * chunks, then points selectedMediaUri at the new row unless the media was removed meanwhile.
	 */
	private void processCameraVideo() {
		// Returns early if the remove button already cleared the path before the thread ran.
		if (newMediaPath == null)
			return;

		File file = null;
		try {
			file = new File(newMediaPath);
			ContentValues values = new ContentValues();
			// DATE_ADDED is set on every version. DATE_TAKEN, RELATIVE_PATH and IS_PENDING are
			// added only from Q, where those columns are writable.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");

			// seconds
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
				String relatedPath = Environment.DIRECTORY_PICTURES + "/" + Utils.getAppName(getContext());
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, relatedPath);
				// The Images constant names the IS_PENDING column shared by all media tables, so
				// it applies to this video row too.
				values.put(MediaStore.Images.Media.IS_PENDING, true);
			}
			Uri uri = getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				try {
					InputStream inputStream = new FileInputStream(file);
					OutputStream outputStream = getContext().getContentResolver().openOutputStream(uri);
					// Copies in 4 KB steps until read returns -1. For example, a 10,000-byte file
					// is written as 4096, 4096 and 1808 bytes.
					byte[] buffer = new byte[4096];
					int len;
					while ((len = inputStream.read(buffer)) != -1)
						outputStream.write(buffer, 0, len);

					outputStream.flush();
					inputStream.close();
					outputStream.close();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						values.put(MediaStore.Images.Media.IS_PENDING, false);
					// Below Q the values are unchanged, so the update only rewrites the same
					// columns.
					getContext().getContentResolver().update(uri, values, null, null);
					useStoredMedia(file, uri);
					// The temp file is deleted only after the copy and update, so on a failed copy
					// the original capture stays on disk.
					file.delete();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (progressBar != null)
				progressBar.post(() -> progressBar.setVisibility(View.GONE));
		}
	}

	/**
	 * Returns a bitmap decoded with a sample size chosen to bring the image near 800 px, or null
	 * on failure. The first decode reads only the dimensions into options.
	 */
	private Bitmap scaleBitmap(String pathName) {
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, options);
			int actualHeight = options.outHeight;
			int actualWidth = options.outWidth;
			int reqHeight = 800;
			int reqWidth = 800;
			int sampleSize = 1;
			// The smaller ratio is used so neither side drops far below 800. A 4000 by 3000 photo
			// gives ratios 5 and 3, so sample size 3 is requested. A 900 by 500 photo gives 1 and
			// 0, and max keeps it at 1.
			if (actualWidth > reqWidth || actualHeight > reqHeight) {
				int widthRatio = actualWidth / reqWidth;
				int heightRatio = actualHeight / reqHeight;
				sampleSize = Math.max(1, Math.min(widthRatio, heightRatio));
			}
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;

			return BitmapFactory.decodeFile(pathName, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap rotateBitmapOrientation(String pathName, Bitmap bm) {
		// Read EXIF Data
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		options = new BitmapFactory.Options();
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(pathName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing orientation tag counts as normal. Only the 90, 180 and 270 tags rotate;
		// mirrored orientations leave the angle at 0.
		String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
		int rotationAngle = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

		// Rotate Bitmap
		Matrix matrix = new Matrix();
		// Rotating about the centre with createBitmap refits the output bounds, so a 90-degree
		// turn of an 800 by 600 bitmap yields 600 by 800.
		matrix.setRotate(rotationAngle, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/**
	 * Writes lossless PNG and always closes the stream it was given. Errors are only logged, so
	 * the caller still clears IS_PENDING afterwards.
	 */
	private void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
		if (outputStream != null) {
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Nothing is sent until the user accepts the agreement. Cancel only closes the alert and
	 * leaves the form and any attachment as they were.
	 */
	public void sendEmail(final String content) {
		final String appName = AppConfig.getPaperName();
		android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
		alertbox.setMessage("By uploading photos or videos, you certify that you have all rights to them and grant the " +
				appName  + " permission to use them in any form.")
				.setCancelable(true).setTitle("AGREEMENT")
				.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String subject = appName + " (" + iSayTitle + ")";
						// The subject is the paper name followed by the section title in
						// parentheses.
						Intent email = Utils.findEmailIntent(AppConfig.getISayEmail(), subject, content);
						boolean didResolve = false;
						if (email != null) {
							try {
								// The read grant lets the mail app open a content URI that belongs
								// to this app or the media store.
								if (selectedMediaUri != null) {
									email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									email.putExtra(Intent.EXTRA_STREAM, selectedMediaUri);
								}
								startActivityForResult(email, REQUEST_CODE_SEND_EMAIL);
								didResolve = true;
							} catch (android.content.ActivityNotFoundException e) {
								startActivityForResult(Intent.createChooser(email, "Send mail..."), REQUEST_CODE_SEND_EMAIL);
								didResolve = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Reached when findEmailIntent returns null or the launch fails other than
						// for a missing activity. Falls back to a mailto chooser with the same fields.
						if (!didResolve) {
							try {
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
								emailIntent.setData(Uri.parse("mailto:"));
								emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{AppConfig.getISayEmail()});
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " (" + iSayTitle + ")");
								emailIntent.putExtra(Intent.EXTRA_TEXT, content);
								// The fallback attaches the same media as the first attempt.
								if (selectedMediaUri != null) {
									emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									emailIntent.putExtra(Intent.EXTRA_STREAM, selectedMediaUri);
								}
								// Both paths report back under REQUEST_CODE_SEND_EMAIL, so
								// onActivityResult decides whether the dialog closes.
								startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), REQUEST_CODE_SEND_EMAIL);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertbox.create().show();
	}

	public void validateUpload() {
		// On the custom layout, sending waits while the overlay is visible, so a capture still
		// being copied is not attached by its temporary URI.
		if (RemoteConfig.useCustomISay() && progressBar.getVisibility() == View.VISIBLE) {
			Snackbar.make(mParentView, "Please wait while the media is processed...", Snackbar.LENGTH_LONG)
					.setBackgroundTint(Color.parseColor("#9E0303"))
					.setTextColor(Color.WHITE)
					.show();
			return;
		}

		String name = null;
		EditText etName = mParentView.findViewById(R.id.name);
		if (etName != null) {
			name = etName.getText().toString().trim();
			// Name, phone and email are saved before the comment check, so they are kept even when
			// that check stops the send.
			UserPrefs.setUserName(name);
		}

		String phone = null;
		EditText etPhone = mParentView.findViewById(R.id.phone);
		if (etPhone != null) {
			phone = etPhone.getText().toString().trim();
			UserPrefs.setUserPhone(phone);
		}
		String email = null;
		EditText etEmail = mParentView.findViewById(R.id.email);
		if (etEmail != null) {
			email = etEmail.getText().toString().trim();
			UserPrefs.setUserEmail(email);
		}

		EditText etComments = mParentView.findViewById(R.id.comments);
		String comments = etComments.getText().toString().trim();
		// Comments are required only on the standard layout; the custom layout may send with an
		// empty body.
		if (!RemoteConfig.useCustomISay() && comments.length() == 0) {
			etComments.requestFocus();
			((MFFragmentActivity) mContext).showToast("Please enter comments");
			return;
		}

		// Only non-empty fields become lines. With a name and a comment filled in, and phone and
		// email blank, the body is a Sender Name line followed by a Comments line, each ending in
		// a newline.
		StringBuilder content = new StringBuilder();
		if (name != null && name.trim().length() > 0) {
			content.append("Sender Name: ");
			content.append(name.trim());
			content.append("\n");
		}
		if (email != null && email.trim().length() > 0) {
			content.append("Email Id: ");
			content.append(email.trim());
			content.append("\n");
		}
		if (phone != null && phone.trim().length() > 0) {
			content.append("Phone: ");
			content.append(phone.trim());
			content.append("\n");
		}
		if (comments.length() > 0) {
			content.append("Comments: ");
			content.append(comments);
			content.append("\n");
		}
		sendEmail(content.toString());
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Only the cancel button is registered with this listener; send uses its own lambda.
		if (id == R.id.cancelAction) {
			dismiss();
		}
	}

	/**
	 * Any failure, including a context that is not a FragmentActivity, is logged and treated as
	 * not showing. A fragment that is added but not visible also counts as not showing.
	 */
	public static boolean isShowing(Context context) {
		try {
			FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
			Fragment fragment = manager.findFragmentByTag(TAG);
			return fragment != null && fragment.isVisible();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
