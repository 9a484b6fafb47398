/*
 * Wraps a preview file id and fetches its bitmap through a new ImageFetcher on the web relay each
 * time loadBitmap runs; any exception it throws propagates.
 */
package app.cloud.sdk.api.request;

import android.graphics.Bitmap;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.ImageFetcher;
import app.cloud.xml.PreviewFileId;

/**
 * 加载图片类
 * */

public class ImageLoader {

    private PreviewFileId loader;

    public ImageLoader(long fileId, boolean big) {
	loader = new PreviewFileId(fileId, big);
    }

    public Bitmap loadBitmap(ApiConstants constants) throws Exception {
	ImageFetcher fetcher = new ImageFetcher(constants.webRelay);
	return fetcher.fetchPreview(loader, constants);
    }
}
