/*
 * Ad drawer for Unity. For a banner whose first AdInfo is not an Omotenashi URL, it sends that URL
 * to a Unity game object by UnitySendMessage and returns false from onPreShowAd. All other cases
 * return true. It passes null as the second constructor argument of AdDrawer.
 */
package jp.zenvanex.omotenashi.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.zenvanex.omotenashi.AdInfo;
import jp.zenvanex.omotenashi.ad.AdDrawer;
import jp.zenvanex.omotenashi.ad.AdParameter;
import jp.zenvanex.omotenashi.ad.AdViewPromise;

/**
 * Unity用広告表示クラス.
 */
final class UnityAdDrawer extends AdDrawer {

    /**
     * Game object that receives the message, with the method name on the next line.
     */
    private static final String UNITY_GAME_OBJECT_NAME = "OmotePlugin";
    private static final String UNITY_SHOW_EXTERNAL_AD_METHOD = "showExternalAd";

    public UnityAdDrawer(Activity activity, AdViewPromise record, String position,
                         float screenScale) {
        super(activity, null, record, position, screenScale);
    }

    @Override
    protected boolean onPreShowAd(AdInfo[] info, String type) {

        boolean result = true;

        // バナーのときは処理を変更
        if (type.equals(AdParameter.TYPE_BANNER)) {

            // Only the first entry is checked, so the array must not be empty for banners.
            if (!info[0].isUrlOmotenashi()) {
                // SDK経由でない表示の場合はUnityからの呼び出し
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_SHOW_EXTERNAL_AD_METHOD,
                        info[0].getUrl());
                // Only this branch returns false.
                result = false;
            }
        }
        return result;
    }
}
