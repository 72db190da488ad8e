/*
 * Decides whether an incoming notification should be suppressed because the app is in use.
 * isAppInForeground answers false when the screen is off or locked. Otherwise it requires a
 * foreground process listing the app's package and no resumed CyPushNotificationDialogActivity.
 * Below API level 21 it also requires that the top task's top activity belongs to the app and is
 * not that dialog activity; from API level 21 the process check alone decides.
 */
package jp.co.zenvanex.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

final class ForegroundDetector {

    public static boolean isAppInForeground(Context context) {

        boolean isActive = false;

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked screen, like an off screen, always counts as background.
        boolean isLocked = km.inKeyguardRestrictedInputMode();

        // 画面消灯中またはロック画面中の場合は明らかにバックグランド扱い
        if (!isLocked && !isScreenOff(context)) {

            boolean isAppForegroundByProcess = isAppProcessForeground(context);

            if (isAppForegroundByProcess) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isActive = true;
                } else {
                    isActive = isTopActivityOwnApp(context);
                }
            }
        }

        return isActive;
    }

    private static boolean isScreenOff(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final boolean isScreenOff;

        // isInteractive is used from API level 20, isScreenOn below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOff = !powerManager.isInteractive();
        } else {
            isScreenOff = !powerManager.isScreenOn();
        }

        return isScreenOff;
    }

    private static boolean isTopActivityOwnApp(Context context) {
        boolean foreground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Asks only for the top task; a SecurityException leaves the answer false.
            List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
            if (taskInfoList.size() != 0) {
                final ComponentName ca = taskInfoList.get(0).topActivity;

                // トップActivityがAndroid側からモーダル表示されているDialogActivityのとき、ステルス動作させる
                final String activityPackageName = ca.getPackageName();
                final String activityClassName = ca.getClassName();
                final String myPackageName = context.getPackageName();
                if (activityPackageName.equals(myPackageName)) {
                    // With the dialog activity on top the app counts as background, so the
                    // notification is still shown.
                    foreground = !activityClassName.equals(CyPushNotificationDialogActivity.class.getName());
                }
            }

        } catch (SecurityException e) {
            // ignore
        }

        return foreground;
    }

    private static boolean isAppProcessForeground(Context context) {

        boolean result = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Stops at the first foreground process whose package list contains this app's package.
        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                String[] activeProcesses = appProcess.pkgList;

                for (String activeProcess : activeProcesses) {
                    if (activeProcess.equals(context.getPackageName())) {
                        // A resumed dialog activity makes the answer false even when the process
                        // is in the foreground.
                        result = !CyPushNotificationDialogActivity.isThisActivityActive();
                        return result;
                    }
                }
            }
        }

        return result;
    }
}
