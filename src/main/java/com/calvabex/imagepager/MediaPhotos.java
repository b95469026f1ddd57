/*
 * Provides a PhotosWorker adapter over MediaViewerActivity's static media list, which maps each
 * index to the image to show.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.MediaViewerActivity;

public class MediaPhotos {

    public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            // A null list yields null. Otherwise video and audio items (type compared
            // case-insensitively) yield their thumbnail, and all other items yield their url.
            if (MediaViewerActivity.getMediaList() == null) return null;

            String type = MediaViewerActivity.getMediaList().get(num).type;
            if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio"))
                return MediaViewerActivity.getMediaList().get(num).thumbnail;
            else
                return MediaViewerActivity.getMediaList().get(num).url;
        }

        @Override
        public int getSize() {
            // A null list counts as empty.
            return MediaViewerActivity.getMediaList() == null ? 0 : MediaViewerActivity.getMediaList().size();
        }
    };
}
