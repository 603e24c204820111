/*
 * Holds one shared PushController that keeps the facade used to recognise push intents, plus
 * optional listeners for taps on local and remote pushes.
 */
package io.selvedex.sdk.push;

import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.AbxFacade;

public class PushController {
    public static PushController instance = null;

    /**
     * The instance is created lazily on the first call, and later calls return the same one.
     */
    public static PushController getInstance() {
        if(instance == null)
            instance = new PushController();

        return instance;
    }

    public interface LocalPushListener {
        void onTouchLocalPush(String pushLog);
    }

    public interface RemotePushListener {
        void onTouchRemotePush(String pushLog);
    }

    public AbxFacade facade;
    public LocalPushListener localPushListener;
    public RemotePushListener remotePushListener;

    public void setFacade(AbxFacade facade) {
        this.facade = facade;
        AbxLog.d("PushController : pushEnable & osPushEnable are initialized!", true);
    }

    /**
     * Delegates to the facade. Any exception is logged and yields false, including a call made
     * before setFacade, while facade is still null.
     */
    public boolean isPushIntent(Intent intent) {
        boolean isPush = false;

        try {
            isPush = facade.isPushAvailable(intent);
        } catch(Exception e) {
            AbxLog.e(e, false);
        }

        return isPush;
    }
}
