/*
 * Reads an ad image's pixel bounds from its local file and scales them by a density factor. Later
 * it decodes the file into a Drawable of exactly that scaled size. The constructor reads only the
 * bounds, so no pixel data is loaded until createDrawable is called.
 */
package jp.zenvanex.omotenashi.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import jp.zenvanex.omotenashi.AdInfo;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.Omotenashi;

class AdImageInfo {

    //-- メンバ変数 --------------------------------------------------------------------------------
    private final int mImageWidthDp;  // 画像サイズ
    private final int mImageHeightDp;
    @NonNull
    private final Uri mImageUrl; // URL

    //-- コンストラクタ ----------------------------------------------------------------------------

    /**
     * コンストラクタ.
     *
     * @param info    広告情報
     * @param density 画像のリサイズ比率
     */
    public AdImageInfo(AdInfo info, float density) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header: outWidth and outHeight are filled in, but no bitmap is
        // allocated.
        options.inJustDecodeBounds = true;
        String fullPath = getFileFullPath(info.getUrl());
        BitmapFactory.decodeFile(fullPath, options);
        if (density == 1.f) {
            mImageWidthDp = options.outWidth;
            mImageHeightDp = options.outHeight;
        } else {
            // Truncating cast: a 101 px wide image at density 1.5 gives 151.5, stored as 151.
            mImageWidthDp = (int) (options.outWidth * density);
            mImageHeightDp = (int) (options.outHeight * density);
        }
        mImageUrl = Uri.fromFile(new File(fullPath));
        OmoteLog.v(
                "AdImageInfo [%d] Wx:%5d Hx:%5d  Wp:%5d Hp:%5d",
                info.getId(), options.outWidth, options.outHeight, mImageWidthDp, mImageHeightDp);
    }

    //-- メソッド ----------------------------------------------------------------------------------

    public int getResizedWidth() {
        return mImageWidthDp;
    }

    public int getResizedHeight() {
        return mImageHeightDp;
    }

    public boolean isValid() {
        // BitmapFactory reports -1 for bounds it could not read, so a missing or unreadable file
        // fails here, as does a scaled size that truncates to 0.
        return (mImageWidthDp > 0) && (mImageHeightDp > 0);
    }

    @Nullable
    public Drawable createDrawable(@NonNull Context context) {
        // 画像ファイルからbitmapを読み込む。
        Bitmap rawBitmap = BitmapFactory.decodeFile(mImageUrl.getPath());
        BitmapDrawable drawable;
        // A failed full decode yields null rather than an exception, so callers must handle a null
        // Drawable.
        if (rawBitmap == null) {
            drawable = null;
        } else {
            // Scales with filtering to the size fixed in the constructor, not the file's own size.
            Bitmap resizedBitmap =
                    Bitmap.createScaledBitmap(rawBitmap, mImageWidthDp, mImageHeightDp, true);
            drawable = new BitmapDrawable(context.getResources(), resizedBitmap);
        }

        return drawable;
    }

    private static String getFileFullPath(String url) {
        String fullPath = Omotenashi.getImageFileFullPath(url);
        OmoteLog.v("Image: %s -> %s", url, fullPath);
        return fullPath;
    }
}
