/*
 * Process-wide registry of AdViewPromise objects keyed by handle id, through which ads are removed
 * by id or all at once.
 */
package jp.zenvanex.omotenashi.ad;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.OmoteLog;

public final class AdViewPromiseList {

    /**
     * Hands out 0, 1, 2 ... in call order; ids are not reused after removal.
     */
    private int mHandleCounter = 0;
    private final Map<Integer, AdViewPromise> mPromises = new ConcurrentHashMap<>();

    private AdViewPromiseList() {
    }

    public static AdViewPromiseList getInstance() {
        return Holder.sInstance;
    }

    public int generateHandleId() {
        return mHandleCounter++;
    }

    public void recordAd(AdViewPromise promise) {
        // Recording a promise with an existing id replaces the earlier entry.
        mPromises.put(promise.getHandleId(), promise);
    }

    public void removeAd(int handleId) {
        AdViewPromise promise = mPromises.get(handleId);
        if (promise == null) {
            OmoteLog.i("Handle ID: %d の広告は登録されていません。", handleId);
        } else {
            OmoteLog.i("Handle ID: %d の広告 [Type:%s ShowID:%d] を削除します。",
                    handleId, promise.getType(), promise.getShowId());
            // Unregistered before remove(), so a removed promise can no longer be found by this
            // id.
            mPromises.remove(handleId);
            promise.remove();
        }
    }

    public void removeAdAll() {
        Set<Integer> handles = mPromises.keySet();
        for (int handle : handles) {
            removeAd(handle);
        }
    }

    private static final class Holder {
        private static final AdViewPromiseList sInstance = new AdViewPromiseList();
    }
}
