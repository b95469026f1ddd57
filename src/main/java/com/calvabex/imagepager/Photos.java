/*
 * Supplies PhotosWorker with an adapter over PhotoViewerActivity's static photo list, returning
 * each photo's URI and the list size.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.PhotoViewerActivity;

public class Photos {
	public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return PhotoViewerActivity.mPhotoList.get(num).getUri();
		}

		@Override
		public int getSize() {
			return PhotoViewerActivity.mPhotoList.size();
		}
	};

}
