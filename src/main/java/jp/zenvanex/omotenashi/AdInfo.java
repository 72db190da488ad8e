/*
 * Holds one ad's id and image URL, and compares the URL's host with the host of
 * OmoteServerUrl.getUrl().
 */
package jp.zenvanex.omotenashi;

import android.net.Uri;

/**
 * AdLink API が返す広告一件の情報。
 */
public final class AdInfo {
    private final int mId;
    private final String mUrl;

    AdInfo(int id, String url) {
        mId = id;
        mUrl = url;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return 広告画像の URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @return 広告画像がオモテナシのサーバー上にある場合 true
     */
    public boolean isUrlOmotenashi() {
        String host = Uri.parse(mUrl).getHost();
        // A URL that has no host, such as a relative one, yields false rather than a comparison
        // with null.
        return host != null && host.equals(Uri.parse(OmoteServerUrl.getUrl()).getHost());
    }
}
