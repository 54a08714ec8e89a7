/*
 * Loads network images into views by handing each view its URL together with the one ImageLoader
 * held by RequestManager, so every request goes through the same loader.
 */
package com.velvovex.net;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.util.RoundRectImageView;

public class ImageLoaderUtil {
    /**
     * 请求加载图片(圆角矩形)
     */

    public static void circleImageLoader(RoundRectImageView view, String url) {
        view.setImageUrl(url, RequestManager.getInstance().getImageLoader());

    }

    public static void imageloader(NetworkImageView view, String url) {
        view.setImageUrl(url, RequestManager.getInstance().getImageLoader());
    }


}
