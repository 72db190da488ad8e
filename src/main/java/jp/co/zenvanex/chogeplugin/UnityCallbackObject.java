/*
 * Binds a Unity GameObject name and method name to UnitySendMessage. call() sends the argument
 * stored at construction, while call(String) overrides it per call, which is how RingerModeManager
 * passes each ringer mode.
 */
package jp.co.zenvanex.chogeplugin;

import com.unity3d.player.UnityPlayer;

/**
 *  UnityPlayer.UnitySendMessageにより、UnityScriptのメソッドを呼ぶクラス。
 *
 */
public class UnityCallbackObject {
	private String unityObjName;
	private String objMethodName;
	private String arg;
	public UnityCallbackObject(String unityObjName, String objMethodName, String arg){
		this.unityObjName = unityObjName;
		this.objMethodName = objMethodName;
		this.arg = arg;
	}
	/**
	 * The stored default argument is the empty string.
	 */
	public UnityCallbackObject(String unityObjName, String objMethodName){
		this(unityObjName, objMethodName, "");
	}
	public void call() {
		UnityPlayer.UnitySendMessage(unityObjName, objMethodName, arg);
	}
	public void call(String argStr) {
		UnityPlayer.UnitySendMessage(unityObjName, objMethodName, argStr);
	}
}
