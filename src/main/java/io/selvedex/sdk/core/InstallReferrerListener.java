/*
 * Fills the shared ReferrerInfo from the Play install referrer service once the client connects:
 * the referrer string, the click and install-begin timestamps, and the click_adkey query
 * parameter. The caller builds it with the client it connects and a latch, and whoever waits on
 * that latch can read referrerInfo after it opens.
 */
package io.selvedex.sdk.core;

import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ReferrerInfo;

import java.util.concurrent.CountDownLatch;

/**
 * Reads the install referrer into a ReferrerInfo. The latch is counted down on every outcome,
 * because the first open waits on it with no timeout.
 */
public class InstallReferrerListener implements InstallReferrerStateListener {

    public final ReferrerInfo referrerInfo;
    public final InstallReferrerClient client;
    public final CountDownLatch latch;

    public InstallReferrerListener(ReferrerInfo referrerInfo, InstallReferrerClient client, CountDownLatch latch) {
        this.referrerInfo = referrerInfo;
        this.client = client;
        this.latch = latch;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            // Other response codes leave every ReferrerInfo field as it was and only log the code.
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                ReferrerDetails details = client.getInstallReferrer();
                referrerInfo.referrer = details.getInstallReferrer();
                // Both timestamps are in seconds, as the method names say.
                referrerInfo.marketInstallBtnClicked = details.getReferrerClickTimestampSeconds();
                referrerInfo.appInstallStart = details.getInstallBeginTimestampSeconds();
                // Uri.parse needs a string, so a missing referrer leaves clickAdKey unset. For
                // example, "utm_source=x&click_adkey=y" becomes "?utm_source=x&click_adkey=y",
                // which gives "y".
                if (referrerInfo.referrer != null) {
                    // The referrer is a query string such as "utm_source=x&click_adkey=y".
                    referrerInfo.clickAdKey = Uri.parse("?" + referrerInfo.referrer).getQueryParameter("click_adkey");
                }
            } else {
                AbxLog.d("InstallReferrer is not available. responseCode : " + responseCode, true);
            }
        } catch (Exception e) {
            // If reading fails partway, the fields already set keep their values.
            AbxLog.e(e, true);
        } finally {
            // Runs on success, on a bad code and on an exception, so the connection always ends
            // and the waiter is always released.
            client.endConnection();
            latch.countDown();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        AbxLog.d("InstallReferrer service disconnected", true);
        // If this runs after setup finished, the count is already zero and countDown does nothing
        // more.
        latch.countDown();
    }
}
