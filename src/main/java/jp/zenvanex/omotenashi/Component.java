/*
 * Holds the application Context as a process-wide singleton that other classes reach through
 * getInstance. setUp stores it once, and tearDown clears it so setUp may run again. getInstance
 * throws IllegalStateException until setUp has run.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;

/**
 * OmoteクラスのAPIを呼び出す上で必要となる変数群を管理します。
 * setUpメソッドをOmoteアプリ起動時に呼び出して下さい。
 */
class Component {
    private Context mContext;


    private Component() {
    }

    public static boolean isInitialized() {
        // Unlike getInstance this never throws, so it can guard calls made before setUp.
        return (Holder.sInstance.mContext != null);
    }

    public static synchronized void setUp(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context が null です。");
        }
        if (Holder.sInstance.mContext != null) {
            throw new IllegalStateException("Component は既に初期化されています。");
        }
        Holder.sInstance.mContext = context;
    }

    public static synchronized void tearDown() {
        Holder.sInstance.mContext = null;
    }

    public static Component getInstance() {
        if (Holder.sInstance.mContext == null) {
            throw new IllegalStateException("Component.setUp が呼ばれていません。");
        }
        return Holder.sInstance;
    }

    public Context getContext() {
        return this.mContext;
    }

    /**
     * シングルトンパターンでのインスタンス生成
     */
    private static class Holder {
        /**
         * The holder class is loaded on first use, which creates the one instance lazily and
         * thread-safely without locking.
         */
        private static final Component sInstance = new Component();

        private Holder() {

        }
    }
}
