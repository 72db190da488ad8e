/*
 * Scales ad sizes by the screen's densityDpi divided by a 320 dpi base.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;

class DisplayUtil {
	private static final float AD_DENSITY_BASE = 320.0f;

    public static float getDensity() {
        Context context = Component.getInstance().getContext();
        return context.getResources().getDisplayMetrics().densityDpi / AD_DENSITY_BASE;
    }

    public static int getAdHeight(final int height) {
        Context context = Component.getInstance().getContext();
        float density = context.getResources().getDisplayMetrics().densityDpi / AD_DENSITY_BASE;
        // Example: at 480 dpi the density is 1.5, so 50 gives 75. At 213 dpi, 50 × 0.665625 =
        // 33.28 is truncated to 33.
        return (int) (height * density);
    }
}
