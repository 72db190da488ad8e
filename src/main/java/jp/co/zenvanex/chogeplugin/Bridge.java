/*
 * Shows native Android alert dialogs on behalf of a Unity script and lets it read the device
 * ringer mode. Each dialog method hops onto the UI thread of UnityPlayer.currentActivity, builds
 * an AlertDialog there, and reports a button press back to Unity through UnitySendMessage. Loading
 * the class runs a static block that creates the RingerModeManager singleton and registers a
 * callback to GameObject "SoundManager", method "OnRingerModeChanged". That singleton's
 * constructor reads UnityPlayer.currentActivity, so the class must first be touched while an
 * activity is set.
 */
package jp.co.zenvanex.chogeplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Bridge {
	/**
	 * Captions shared by every dialog. The Runnables read them when they run, so a change applies
	 * to dialogs shown after it.
	 */
	static String OKLabel = "OK";
	static String CancelLabel = "Cancel";
	static {
		// The first getInstance call constructs the manager, which registers the ringer-mode
		// broadcast receiver.
		RingerModeManager ringerMan =  RingerModeManager.getInstance();
		if(ringerMan != null)
			ringerMan.registerCallback(new UnityCallbackObject("SoundManager", "OnRingerModeChanged"));
		else
			log("Brigde static block error: RingerModeManager.getInstance() returned null pointer");
	}
	/**
	 * The OK press always sends "0" to DialogManager.OnSubmit, so the Unity side gets the same
	 * message from every dialog opened this way.
	 */
	public static void showDialog(String title, String text)
	{
		log("Call ShowDialog from Android native." + title + " " + text);
		
		// Java before version 8 only lets the anonymous classes below capture final locals, so the
		// parameters are copied into final locals.
		final String _title = title;
		final String _text = text; 
		final Activity a = UnityPlayer.currentActivity;
		// The dialog must be built and shown on the activity's UI thread. runOnUiThread posts it
		// there, or runs it at once if the caller is already on that thread.
		a.runOnUiThread(new Runnable(){
			public void run(){
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log("submit :" + _title);
						UnityPlayer.UnitySendMessage("DialogManager", "OnSubmit", String.valueOf(0));
					}
				};
				new AlertDialog.Builder(a)
						.setTitle(_title)
						.setMessage(_text)
						.setPositiveButton(OKLabel, positiveListener)
						.show();
			} 
		});
	}
	/**
	 * The caller names the callback target, and an OK press sends it "1". This overload logs
	 * through Log.d directly, so it logs even when BuildConfig.DEBUG is false.
	 */
	public static void showDialog(
			final String title, 
			final String text, 
			final String callbackTargetGameObjectName, 
			final String callbackMethod)
	{
		Log.d("Unity", "Call ShowDialog from Android native." + title + " " + text + " "+callbackTargetGameObjectName + " "+callbackMethod);
		
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable(){
			public void run(){
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log("submit :" + title);
						UnityPlayer.UnitySendMessage(callbackTargetGameObjectName, callbackMethod, "1");
					}
				};
				// An empty text leaves out the message, so only the title shows. The text must not
				// be null, because length() is called on it.
				if(text.length()==0)
				{
					new AlertDialog.Builder(a)
					.setTitle(title)
					.setPositiveButton(OKLabel, positiveListener)
					.show();
				}else
				{
					new AlertDialog.Builder(a)
					.setTitle(title)
					.setMessage(text)
					.setPositiveButton(OKLabel, positiveListener)
					.show();
				}
			}
		});
	}
	/**
	 * OK sends "1" and Cancel sends "0" to the same Unity method, so a single handler tells the
	 * answer apart by its argument. Dismissing the dialog without a button, for example with the
	 * back key, calls neither listener.
	 */
	public static void showDialogWithOKCacel(
			final String title, 
			final String text, 
			final String callbackTargetGameObjectName, 
			final String callbackMethod)
	{
		Log.d("Unity", "Call ShowDialog from Android native." + title + " " + text + " "+callbackTargetGameObjectName + " "+callbackMethod);
		
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable(){
			public void run(){
				DialogInterface.OnClickListener OKListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log("submit :" + title);
						UnityPlayer.UnitySendMessage(callbackTargetGameObjectName, callbackMethod, "1");
					}
				};
				DialogInterface.OnClickListener CancelListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log("submit :" + title);
						UnityPlayer.UnitySendMessage(callbackTargetGameObjectName, callbackMethod, "0");
					}
				};
				if(text.length()==0)
				{
					new AlertDialog.Builder(a)
					.setTitle(title)
					.setPositiveButton(OKLabel, OKListener)
					.setNegativeButton(CancelLabel, CancelListener)
					.show();
				}else
				{
					new AlertDialog.Builder(a)
					.setTitle(title)
					.setMessage(text)
					.setPositiveButton(OKLabel, OKListener)
					.setNegativeButton(CancelLabel, CancelListener)
					.show();
				}
			}
		});
	}
	/**
	 * Returns the mode last cached from a ringer-mode broadcast. This is -1 (RINGER_MODE_ERROR)
	 * until the receiver has received one.
	 */
	public static int GetRingerMode(Activity activity)
	{
		int mode = RingerModeManager.getInstance().getCurrentRingerMode(); 
		return mode;
	}
	
	/**
	 * Writes under the tag "Unity", and only while BuildConfig.DEBUG is true.
	 */
	static void log(String msg)
	{
		if(BuildConfig.DEBUG)
			Log.d("Unity", msg);
	}
}
