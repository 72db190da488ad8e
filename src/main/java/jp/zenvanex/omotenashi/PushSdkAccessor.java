/*
 * Calls static methods of the CyPush SDK class through reflection, so there is no compile-time
 * dependency on that SDK. Each public method passes a method name and argument types to
 * invokeMethod, which returns null on any lookup or invocation failure. Callers map that null to a
 * default: an empty version name, no effect for the setter, or true for connection enabled.
 */
package jp.zenvanex.omotenashi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * CyPush SDK のメソッドをリフレクションで呼び出し、コンパイル時の依存を避けるクラス。
 */
final class PushSdkAccessor {

    public static final String PUSH_SDK_VERSION_HEADER_KEY = "Push-sdk-version";
    public static final String PUSH_SDK_VERSION_QUERY_KEY  = "PUSH_SDK_VERSION";

    private static final String PUSH_SDK_CLASS_NAME = "jp.co.zenvanex.sdk.CyPushAPI";

    /**
     * コンストラクタ。
     */
    private PushSdkAccessor() {
    }

    /**
     * CyPush SDK のバージョン名を返す。
     * 取得できない場合は空文字を返す。
     *
     * @return The version of CyPush-Android.
     */
    public static String getPushSdkVersionName() {
        Object returnedValue = invokeMethod("getSdkVersionName", null, null);
        return returnedValue != null ? (String) returnedValue : "";
    }

    /**
     * CyPush SDK の通信の有効/無効を設定する。
     *
     * @param isEnabled true: 通信を有効にする
     */
    public static void setPushSdkConnectionEnabled(boolean isEnabled) {
        // getMethod needs the primitive boolean.class to match the SDK's parameter. invoke unboxes
        // the boxed argument.
        Class<?>[] parameterTypes = new Class<?>[]{boolean.class};
        Object[] args = new Object[]{isEnabled};
        invokeMethod("setConnectionEnabled", parameterTypes, args);
    }

    /**
     * CyPush SDK の通信が有効かどうかを返す。取得できない場合は true。
     *
     * @return true: 通信が有効
     */
    public static boolean isPushSdkConnectionEnabled() {
        Object returnedValue = invokeMethod("isConnectionEnabled", null, null);
        // The cast unboxes a Boolean result; a null from a failed call yields true.
        return returnedValue != null ? (boolean) returnedValue : true;
    }

    /**
     * CyPush SDK のメソッドをリフレクションで呼び出す。
     *
     * @param methodName 呼び出し先のメソッド名
     * @param types      メソッド引数のクラス（プリミティブ含む）
     * @param args       引数オブジェクト
     * @return リフレクション先の返り値。void の場合や呼び出せなかった場合は null
     */
    private static Object invokeMethod(String methodName, Class<?>[] types, Object[] args) {

        Class<?> clazz;
        Method method;
        Object returnedValue = null;

        try {
            clazz = Class.forName(PUSH_SDK_CLASS_NAME);
            // getMethod treats null parameter types as a no-argument lookup, which the two getters
            // rely on.
            method = clazz.getMethod(methodName, types);
        } catch (SecurityException e) {
            OmoteLog.w("%s", e.getMessage());
            return returnedValue;
        } catch (ClassNotFoundException e) {
            OmoteLog.i("Class %s was not found.", PUSH_SDK_CLASS_NAME);
            return returnedValue;
        } catch (NoSuchMethodException e) {
            OmoteLog.i("Method %s was not found.", methodName);
            return returnedValue;
        }

        try {
            // The receiver is null because the target is called as a static method. An exception
            // thrown inside it arrives as InvocationTargetException and is logged, so the method
            // returns null.
            returnedValue = method.invoke(null, args);
        } catch (IllegalArgumentException e) {
            OmoteLog.w("%s", e.getMessage());
        } catch (IllegalAccessException e) {
            OmoteLog.w("%s", e.getMessage());
        } catch (InvocationTargetException e) {
            OmoteLog.w("%s", e.getMessage());
        }

        return returnedValue;
    }
}
