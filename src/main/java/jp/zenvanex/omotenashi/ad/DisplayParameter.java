/*
 * Returns the default display's size in pixels, using Display.getSize on API 13 and later and the
 * deprecated getWidth/getHeight before that.
 */
package jp.zenvanex.omotenashi.ad;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.WindowManager;

class DisplayParameter {
    @NonNull
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size;
        // HONEYCOMB_MR2 is API level 13, where getSize was added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point();
            display.getSize(size);
        } else {
            size = new Point(display.getWidth(), display.getHeight());
        }

        return size;
    }

    private DisplayParameter() {
    }
}
