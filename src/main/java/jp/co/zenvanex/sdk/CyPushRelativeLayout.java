/*
 * Turns the Back key into a tap on the notification popup's negative button. dispatchKeyEvent
 * consumes every Back event, down and up, but clicks only on key up, so one press clicks once.
 * Other keys follow normal dispatch. The button id is resolved by name through
 * CyPushManager.getResourceId, which needs the manager's context to be set.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

public class CyPushRelativeLayout extends RelativeLayout {

    public CyPushRelativeLayout(Context context) {
        super(context);
    }

    public CyPushRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CyPushRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Button buttonCancel = (Button) findViewById(CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_negative", "id"));
            if (buttonCancel != null && event.getAction() == KeyEvent.ACTION_UP) {
                buttonCancel.performClick();
            }
            // Back is consumed even when the button is not found, so it then does nothing.
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }
}
