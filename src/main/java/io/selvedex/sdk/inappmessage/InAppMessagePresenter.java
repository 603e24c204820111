package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Shows one kind of in-app message.
 */
public interface InAppMessagePresenter {

    /**
     * Shows the message on the activity. The callback gets the dialog once it is shown and null
     * when it is gone.
     */
    void show(Activity activity, DfnInAppMessage message, IObserver<InAppMessageDialog> callback);
}
