/*
 * Loads image URLs into ImageViews with Glide and hides a progress view stored in each ImageView's
 * tag when the request ends, whether it succeeds or fails. It also holds an ImageWorkerAdapter,
 * set by callers, that maps page indexes to items and reports a count.
 */
package com.calvabex.imagepager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class PhotosWorker {
	protected Context     mContext;
	protected ImageWorkerAdapter mImageWorkerAdapter;

	public PhotosWorker(Context context) {
		mContext = context;
	}

	public void loadImage(String url, ImageView v) {
		try {
			// Glide.with(v) binds the request to the view's lifecycle; exceptions thrown while
			// setting up the request are printed, not rethrown.
			Glide.with(v)
					.load(url)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							// The tag is expected to be the spinner View or null; returning false
							// lets Glide carry on with its normal failure handling.
							View progressBar = (View) v.getTag();
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							View progressBar = (View) v.getTag();
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
							// Returning false lets Glide put the drawable into the view itself.
							return false;
						}

					})
					.into(v);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/**
	 * Index-based source of items; getItem takes indexes from 0 to getSize() - 1.
	 */
	public static abstract class ImageWorkerAdapter {

		public abstract Object getItem(int num);
		public abstract int getSize();
	}
}
