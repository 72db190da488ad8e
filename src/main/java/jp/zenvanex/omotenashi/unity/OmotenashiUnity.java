package jp.zenvanex.omotenashi.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.ad.AdDrawer;
import jp.zenvanex.omotenashi.ad.AdViewPromise;
import jp.zenvanex.omotenashi.ad.AdViewPromiseList;

import org.json.JSONObject;

/**
 * Omotenashi public methods for unity.
 * 
 */
public class OmotenashiUnity {

    /**
     * Initializes Omotenashi.
     *
     * @param activity Activity from which this method is called.
     *
     */
    public synchronized static void initialize(Activity activity) {

        // set up Omotenashi
        Omotenashi.setUp(activity.getApplicationContext());
    }

    /**
     * Clean up Omotenashi
     */
    public static void tearDown() {
        // Runs directly on the calling thread, unlike the send methods, which are posted.
        Omotenashi.tearDown();
    }

    /**
     * Sends conversion event.
     *
     * @param appViewerId App Viewer ID.
     */
    public static void sendConversion(final String appViewerId) {

        // resume in mainloop
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so the call runs on the UI thread whatever thread it comes
        // from. This method returns before the call runs. Calls posted this way from one thread
        // run in posting order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendConversion(appViewerId);
            }
        });
    }

    /**
     * Sends any of resume, or launch, or install event. <p> This method send resume or launch or
     * install event depending on the situation <p> This method should be called in every onResume()
     * method.
     *
     */
    public static void sendSession() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendSession();
            }
        });
    }

    /**
     * Sends LTV data.
     *
     * @param cvPoint cv point
     */
    public static void sendLtv(final int cvPoint) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendLtv(cvPoint);
            }
        });
    }

    /**
     * Adds custom parameters.
     *
     * @param key   String of key.
     * @param value String of value.
     */
    public static void addParameter(final String key, final String value) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A parameter added here is applied before any send call posted after it from the
                // same thread.
                Omotenashi.addParameter(key, value);
            }
        });
    }

    /**
     * Sends event data.
     *
     * @param  eventAction event action.
     * @param  category    event category. Optional.
     * @param  label       event label. Optional.
     * @param  iapId       apple iap id. Optional.
     * @param  skuId       android sku id. Optional.
     * @param  itemName    item name. Recommended.
     * @param  itemPrice   item price. Recommended
     * @param  quantity    item quantity.
     * @param  currency    currency. Recommended.
     */
    public static void sendEvent(final int eventAction, final String category, final String label,
                                 final String iapId, final String skuId, final String itemName, final double itemPrice, final int quantity,
                                 final String currency) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Omotenashi
                        .sendEvent(eventAction, category, label, iapId, skuId, itemName, itemPrice,
                                quantity, currency);
            }
        });
    }

    /**
     * Returns banner height.
     *
     * @return banner view height
     */
    public static int getAdHeight() {
        // Runs on the calling thread and returns the value synchronously.
        int bannerHeight = Omotenashi.getAdHeight(100);
        OmoteLog.v("bannerHeight: %d", bannerHeight);
        return bannerHeight;
    }

    /**
     * Shows ad.
     *
     * @param activity Activity
     * @param type     Ad type. AdInfo.BANNER or AdInfo.INTER_SITIAL
     * @param position Banner display position. E.g. "LEFT TOP" or "CENTER CENTER"
     * @param showId   Show ID, sent to the server.
     * @param sizeType Size type: the number of icons a scrolling icon column shows.
     * @return Banner identifier.
     */
    public static int showAd(Activity activity, String type, String position, int showId,
                             int sizeType) {
        // A scale of 1.0 leaves sizes unscaled. showAdAutoSize passes the display density instead.
        return showAdImpl(activity, type, position, showId, sizeType, 1.0f);
    }

    /**
     * Shows ad with consider display density.
     *
     * @param activity Activity
     * @param type     Ad type. Should be AdInfo.BANNER.
     * @param position Banner display position. E.g. "LEFT TOP" or "CENTER CENTER"
     * @param showId   Show ID, sent to the server.
     * @param sizeType Size type: the number of icons a scrolling icon column shows.
     * @return Banner identifier.
     */
    public static int showAdAutoSize(Activity activity, String type, String position, int showId,
                                     int sizeType) {
        // Density is read once per call and fixed for this drawer.
        float density = Omotenashi.getDensity();
        return showAdImpl(activity, type, position, showId, sizeType, density);
    }

    /**
     * Controls network access.
     *
     * @param enable True for network access, while false for no access.
     */
    public static void setRequestEnabled(boolean enable) {
        // Not posted, so it takes effect on the calling thread at once.
        Omotenashi.setRequestEnabled(enable);
    }

    /**
     * Returns current request state.
     *
     * @return enabled state.
     */
    public static boolean isRequestEnabled() {
        return Omotenashi.isRequestEnabled();
    }

    /**
     * Show ad.
     *
     * @param activity    Activity
     * @param type        Ad type. Should be AdInfo.BANNER.
     * @param position    Banner display position. E.g. "LEFT TOP" or "CENTER CENTER"
     * @param showId      Show ID, sent to the server.
     * @param sizeType    Size type: the number of icons a scrolling icon column shows.
     * @param screenScale Display density scale.
     * @return Banner identifier.
     */
    private static int showAdImpl(Activity activity, String type, String position, int showId,
                                  int sizeType, float screenScale) {
        // make record
        AdViewPromise record = new AdViewPromise(type, showId, sizeType);

        // add this record to ad record list
        AdViewPromiseList recordList = AdViewPromiseList.getInstance();
        // The record is listed before drawing is requested, so the returned handle id can go to
        // removeAd right away.
        recordList.recordAd(record);

        // new drawer
        AdDrawer drawer = new UnityAdDrawer(activity, record, position, screenScale);

        // draw
        AdDrawer.showAdInMainLoop(drawer);

        // The handle id comes from the record, which stays in the shared list until removeAd or
        // removeAdAll.
        return record.getHandleId();
    }

    /**
     * Remove ad of handle id.
     *
     * @param handleId ad handle id.
     */
    public static void removeAd(int handleId) {
        // remove record
        AdViewPromiseList recordList = AdViewPromiseList.getInstance();
        // Removal goes through the shared record list only, on the calling thread.
        recordList.removeAd(handleId);
    }

    /**
     * All ads removed.
     */
    public static void removeAdAll() {
        // remove all record
        AdViewPromiseList recordList = AdViewPromiseList.getInstance();
        recordList.removeAdAll();
    }

    /**
     * sendLaunchFromNotification.
     *
     * @param notifiId         UserNotification Id.
     * @param origin           String representing how the notification was generated.
     * @param additionalParams JSONObject
     */
    public static void sendLaunchFromNotification(String notifiId, String origin,
                                                  JSONObject additionalParams) {
        // Runs on the calling thread and is not posted to the main looper like the other send
        // methods.
        Omotenashi.sendLaunchFromNotification(notifiId, origin, additionalParams);
    }

    /**
     * sendUidAndToken.
     *
     * @param registrationId Device registerd registration id.
     */
    public static void sendUidAndToken(final String registrationId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The registration id is captured in the runnable and sent later on the main
                // thread.
                Omotenashi.sendUidAndToken(registrationId);
            }
        });
    }

    /**
     * sendIsEnablePush.
     *
     * @param isEnableFlag Enable/Disable push flag.
     */
    public static void sendIsEnablePush(final boolean isEnableFlag) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendIsEnablePush(isEnableFlag);
            }
        });
    }

    /**
     * setDebugMode.
     *
     * @param isDebugFlag Enable/Disable debug mode.
     */
    public static void setDebugMode(boolean isDebugFlag) {
        Omotenashi.setDebugMode(isDebugFlag);
    }

    /**
     * setDebugLogEnabled.
     *
     * @param isEnableFlag Enable/Disable log mode.
     */
    public static void setDebugLogEnabled(boolean isEnableFlag) {
        Omotenashi.setDebugLogEnabled(isEnableFlag);
    }

    /**
     * getInstallId.
     *
     * @return InstallId
     */
    public static String getInstallId() {
        return Omotenashi.getInstallId();
    }

    /**
     * getInstallIdLocal.
     *
     * @return install id local in Omotenashi.
     */
    public static String getInstallIdLocal() {
        return Omotenashi.getInstallIdLocal();
    }

    /**
     * getSdkVersion.
     *
     * @return version.
     */
    public static String getSdkVersion() {
        return Omotenashi.getSdkVersion();
    }

    public static String getSdkEdition() {
        return Omotenashi.getSdkEdition();
    }

    /**
     * deleteInstallId deletes local install id.
     */
    public static void deleteInstallId() {
        Omotenashi.deleteInstallId();
    }

    public static void deleteAppViewerId() {
        Omotenashi.deleteAppViewerId();
    }
}
