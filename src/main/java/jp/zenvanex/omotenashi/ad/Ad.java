/*
 * UI-thread contract for ad views: build from an Activity, tear down on removal.
 */
package jp.zenvanex.omotenashi.ad;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

interface Ad {
    @UiThread
    void buildOnMainLooper(@NonNull Activity activity);

    @UiThread
    void onRemove();
}
