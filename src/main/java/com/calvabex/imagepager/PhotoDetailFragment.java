/*
 * Shows one image page of a photo or media viewer in a PhotoView. The image index comes from the
 * arguments, and the view keeps its progress spinner as a tag so that PhotosWorker can hide it
 * when loading ends. Once the activity exists, the host's shared image worker loads the URL picked
 * from that host's static list. cancelWork clears the image and drops the view reference.
 */
package com.calvabex.imagepager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

/**
 * This fragment will populate the children of the ViewPager from {@link PhotoViewerActivity}.
 */
public class PhotoDetailFragment extends Fragment {
    /**
     * Argument key under which the image index is stored.
     */
    private static final String IMAGE_DATA_EXTRA = "resId";
    /**
     * Index into the host's static list; it is -1 when the fragment had no arguments.
     */
    private int mImageNum;
    private PhotoView mImageView;
    private PhotosWorker mImageWorker;

    /**
     * Factory method to generate a new instance of the fragment given an image number.
     *
     * @return A new instance of PhotoDetailFragment with imageNum extras
     */
    public static PhotoDetailFragment newInstance(int imageNum) {
        final PhotoDetailFragment f = new PhotoDetailFragment();

        final Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, imageNum);
        f.setArguments(args);

        return f;
    }

    /**
     * Empty constructor as per the Fragment documentation
     */
    public PhotoDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.photo_detail_fragment, container, false);
        mImageView = v.findViewById(R.id.imageView);
        final View progressBar = v.findViewById(android.R.id.progress);
        UIUtils.setAppColor((ProgressBar)progressBar);
        // PhotosWorker.loadImage reads this tag back and hides the spinner when the load succeeds
        // or fails.
        mImageView.setTag(progressBar);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mImageView.setBackgroundColor(Color.BLACK);

            // The host decides the source. PhotoViewerActivity gives the photo's URI;
            // MediaViewerActivity gives the thumbnail for video or audio items and the url
            // otherwise, the same way MediaPhotos does.
            if (getActivity() instanceof PhotoViewerActivity) {
                mImageWorker = ((PhotoViewerActivity) getActivity()).getImageWorker();
                String url = PhotoViewerActivity.mPhotoList.get(mImageNum).getUri();
                mImageWorker.loadImage(url, mImageView);
            } else if (getActivity() instanceof MediaViewerActivity) {
                mImageWorker = ((MediaViewerActivity) getActivity()).getImageWorker();
                String type = MediaViewerActivity.getMediaList().get(mImageNum).type;
                String url = type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio") ?
                        MediaViewerActivity.getMediaList().get(mImageNum).thumbnail : MediaViewerActivity.getMediaList().get(mImageNum).url;
                mImageWorker.loadImage(url, mImageView);

                // Only media pages toggle the viewer's full screen when tapped.
                mImageView.setOnClickListener(view -> {
                    ((MediaViewerActivity) getActivity()).toggleFullScreen();
                });
            }
        }catch (Exception e){
            // A bad index such as -1, or a missing list, ends up here; it is printed and no image
            // is loaded.
            e.printStackTrace();
        }
    }

    /**
     * Clears the drawable and drops the view reference; a second call throws inside the try and
     * the exception is only printed.
     */
    public void cancelWork() {
        try {
            mImageView.setImageDrawable(null);
            mImageView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
