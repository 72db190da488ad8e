package jp.zenvanex.omotenashi;

/**
 * オモテナシSDKのバージョン管理を行います。
 */
class SdkVersion {
	
	/** SDK のバージョン */
	private static final String VERSION = "2.6.3";
	
	/** SDK のエディション */
	private static final String EDITION ="";
	
	/** SDK バージョン表記を返します */
	public static String getSdkVersion () {
		// Both values are fixed constants, so changing them means rebuilding the SDK.
		return VERSION;
	}
	
	/** SDK のエディション表記を返します */
	public static String getSdkEdition(){
	    return EDITION;
	}
}
