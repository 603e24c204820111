package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.core.SdkComponents;

/**
 * What the install referrer tells about the install, for the first_open event. InstallReferrerListener
 * fills it in; the values stay 0 / null when the referrer is not available.
 */
public class ReferrerInfo {

    public final Context context;
    public final SdkComponents components;

    /** When the referrer link was clicked, in seconds. */
    public long marketInstallBtnClicked;
    /** When the install began, in seconds. */
    public long appInstallStart;
    /**
     * The raw referrer string; null when the referrer is not available.
     */
    public String referrer;
    /** The referrer's click_adkey parameter. */
    public String clickAdKey;

    public ReferrerInfo(Context context, SdkComponents components) {
        this.context = context;
        this.components = components;
    }
}
