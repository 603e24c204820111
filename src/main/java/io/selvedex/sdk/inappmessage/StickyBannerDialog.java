package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.configuration.SdkConfiguration;

/**
 * The sticky banner's dialog: translucent and without a title, so only the banner shows.
 */
public class StickyBannerDialog extends InAppMessageDialog {

    public StickyBannerDialog(Activity activity, SdkConfiguration configuration) {
        // The translucent theme keeps the activity beneath visible around the banner.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar, configuration);
    }
}
