/*
 * Shows a pushed notification as a full-screen, untitled dialog whose layout and views are looked
 * up by resource name through CyPushManager. Message, title, icon URL and default icon come from
 * the fragment's arguments. The positive button opens the app with the nested launch bundle and
 * finishes the host activity; the negative button and the Back key only finish it.
 */
package jp.co.zenvanex.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationDialogFragment extends DialogFragment {

	
	/**
	 * Kept as a field so the asynchronous icon callback still reaches the dialog's ImageView after
	 * onCreateDialog returns.
	 */
	private final IconViewHolder iconHolder = new IconViewHolder();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog  = new Dialog(getActivity());
		
		// requestFeature has to run before setContentView, or the window rejects it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

        int resource = CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup", "layout");
		
        dialog.setContentView(resource);
        // A color of 0 is fully transparent, so only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
		setupMessage(dialog);
		
		setupTitle(dialog);
		
		setupIcon(dialog);
		
		int buttonPositive = CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_positive", "id");
	
        dialog.findViewById(buttonPositive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arguments must hold the launch Bundle under this key; its five strings are
				// copied into the Intent's extras.
				Intent intent = LaunchIntentFactory.createLaunchIntent(
						getActivity().getApplicationContext(), 
						getArguments().getBundle("dialog_launch_extra_bundle"));

				startActivity(intent);
				
				getActivity().finish();
			}
		});
		
		int buttonNegative = CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_negative", "id");
        
        dialog.findViewById(buttonNegative).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				getActivity().finish();
				
			}
		});

        // With outside touches ignored and every key consumed below, the dialog closes only
        // through its buttons or Back.
        dialog.setCanceledOnTouchOutside(false);
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if(keyCode == KeyEvent.KEYCODE_BACK){
					getActivity().finish();
				}
				
				//すべてのキー入力を消費する
				return true;
			}
        });
        
		return dialog;

	}

	private void setupIcon(Dialog dialog) {
		
		// getInt yields 0 when the key is absent.
		int defaultIconId = getArguments().getInt("dialog_default_icon_id");
        String url = getArguments().getString("dialog_icon_url");
        
		int iconId = CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup_icon", "id");
		
		ImageView imageView = (ImageView) dialog.findViewById(iconId);
		iconHolder.imageView = imageView;
        
		// A new loader is created per call, so its cache is not shared with other dialogs.
		ImageLoader imageLoader = new ImageLoader(getActivity());
        iconHolder.loadImage(imageLoader, url, defaultIconId);
	}
	
	private void setupTitle(Dialog dialog) {
		int titleId = CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup_name", "id");
		
		TextView titleText = (TextView) dialog.findViewById(titleId);
		titleText.setText(getArguments().getString("dialog_title"));
	}

	private void setupMessage(Dialog dialog) {
		int messageId = CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup_text", "id");
		TextView textView = (TextView) dialog.findViewById(messageId);
		textView.setText(getArguments().getString("dialog_message"));
	}

}
