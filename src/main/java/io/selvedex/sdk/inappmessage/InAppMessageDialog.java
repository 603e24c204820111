package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

import io.selvedex.sdk.configuration.SdkConfiguration;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.core.ComponentRegistry;

/**
 * The dialog an in-app message is shown in. Once it is on screen it sets the shared "shown" flag,
 * which the presenters clear when it goes.
 */
public class InAppMessageDialog extends Dialog {

    /**
     * This must be an SdkController whose components is a ComponentRegistry, because show() casts
     * it both ways.
     */
    public SdkConfiguration configuration;

    public InAppMessageDialog(Activity activity, int themeResId, SdkConfiguration configuration) {
        super(activity, themeResId);
        // Dialog(Context, int) does not record its activity; RepositoryImpl's
        // dismissInAppMessageDialog matches on it when that activity is destroyed.
        setOwnerActivity(activity);
        this.configuration = configuration;
    }

    @Override
    public void show() {
        super.show();
        // The flag is set only if the window really became visible, because a set flag makes the
        // modal presenter drop every later message.
        if (isShowing()) {
            ((ComponentRegistry) ((SdkController) configuration).components).getEventBuffer().inAppMessageShown.set(true);
        }
    }
}
