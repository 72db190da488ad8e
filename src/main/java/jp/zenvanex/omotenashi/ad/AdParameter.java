/*
 * String constants for ad types and positions, plus pure conversions from them to the server
 * request type and to android.view.Gravity flags. Banner and icon position constants share values
 * such as "TOP_LEFT", so the ad type decides which table a string goes through. Unrecognized
 * positions fall back to a default rather than failing.
 */
package jp.zenvanex.omotenashi.ad;

import android.view.Gravity;

public final class AdParameter {
    // --------------------------------------------------------
    public static final String TYPE_BANNER = "BANNER";
    public static final String TYPE_ICON = "ICON";
    public static final String TYPE_POPUP = "POPUP";
    public static final String TYPE_VSCROLL_ICON = "VSCROLL_ICON";

    // --------------------------------------------------------
    public static final String BANNER_CENTER = "CENTER";
    public static final String BANNER_TOP = "TOP";
    public static final String BANNER_LEFT = "LEFT";
    public static final String BANNER_RIGHT = "RIGHT";
    public static final String BANNER_BOTTOM = "BOTTOM";
    public static final String BANNER_TOP_LEFT = "TOP_LEFT";
    public static final String BANNER_TOP_RIGHT = "TOP_RIGHT";
    public static final String BANNER_BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String BANNER_BOTTOM_RIGHT = "BOTTOM_RIGHT";

    /**
     * Only the four corners exist for icons, so a banner-only value such as "TOP" or "CENTER"
     * falls to the bottom-left default.
     */
    public static final String ICON_TOP_LEFT = "TOP_LEFT";
    public static final String ICON_TOP_RIGHT = "TOP_RIGHT";
    public static final String ICON_BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String ICON_BOTTOM_RIGHT = "BOTTOM_RIGHT";

    // VSCROLL_ICON はサーバへは ICON として要求する
    public static String getServerAdTypeFromAdType(String type) {
        String result;
        // A null type throws NullPointerException, since equals is called on it.
        if (type.equals(TYPE_VSCROLL_ICON)) {
            result = TYPE_ICON;
        } else {
            result = type;
        }
        return result;
    }

    // バナーの表示位置文字列を Gravity に変換する (既定は下中央)
    public static int getBannerGravityFromPosition(String strPosition) {
        // Checked in order and the first match wins: "TOP_RIGHT" gives TOP|RIGHT, while "BOTTOM"
        // and any unknown or lower-case string reach the final BOTTOM|CENTER_HORIZONTAL. A null
        // position throws.
        return strPosition.equals(BANNER_TOP_LEFT)
                ? Gravity.TOP | Gravity.LEFT
                : strPosition.equals(BANNER_TOP)
                ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                : strPosition.equals(BANNER_TOP_RIGHT)
                ? Gravity.TOP | Gravity.RIGHT
                : strPosition.equals(BANNER_LEFT)
                ? Gravity.CENTER_VERTICAL | Gravity.LEFT
                : strPosition.equals(BANNER_CENTER)
                ? Gravity.CENTER
                : strPosition.equals(BANNER_RIGHT)
                ? Gravity.CENTER_VERTICAL | Gravity.RIGHT
                : strPosition.equals(BANNER_BOTTOM_LEFT)
                ? Gravity.BOTTOM | Gravity.LEFT
                : strPosition.equals(BANNER_BOTTOM_RIGHT)
                ? Gravity.BOTTOM | Gravity.RIGHT
                : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    // アイコンの表示位置文字列を Gravity に変換する (既定は左下)
    public static int getIconGravityFromPosition(String strPosition) {
        // "TOP_RIGHT" gives TOP|RIGHT; "BOTTOM_LEFT" and every unlisted string share BOTTOM|LEFT.
        return strPosition.equals(ICON_BOTTOM_LEFT)
                ? Gravity.BOTTOM | Gravity.LEFT
                : strPosition.equals(ICON_BOTTOM_RIGHT)
                ? Gravity.BOTTOM | Gravity.RIGHT
                : strPosition.equals(ICON_TOP_LEFT)
                ? Gravity.TOP | Gravity.LEFT
                : strPosition.equals(ICON_TOP_RIGHT)
                ? Gravity.TOP | Gravity.RIGHT
                : Gravity.BOTTOM | Gravity.LEFT;
    }

    // 広告タイプと表示位置から Gravity を求める
    public static int getGravityFromPosition(String strType, String strPosition) {
        int result;
        switch (strType) {
            // Popups ignore the position and are always centered.
            case TYPE_POPUP:
                result = Gravity.CENTER;
                break;
            case TYPE_BANNER:
                result = getBannerGravityFromPosition(strPosition);
                break;
            case TYPE_ICON:
            // The vertical scroll variant uses the icon position table.
            case TYPE_VSCROLL_ICON:
                result = getIconGravityFromPosition(strPosition);
                break;
            default:
                // An unknown type fails the assert only when assertions are enabled; otherwise
                // CENTER is returned.
                assert (false); // 想定外は例外をthrow
                result = Gravity.CENTER;
                break;
        }

        return result;
    }
    private AdParameter() {
    }



}
