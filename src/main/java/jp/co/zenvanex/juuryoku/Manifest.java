package jp.co.zenvanex.juuryoku;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated constant. It must match the permission name declared in the app manifest.
         */
        public static final String C2D_MESSAGE="jp.co.zenvanex.juuryoku.permission.C2D_MESSAGE";
    }
}
