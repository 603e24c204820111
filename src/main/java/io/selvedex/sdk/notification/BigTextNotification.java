package io.selvedex.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.selvedex.sdk.helper.AndroidHelper;
import io.selvedex.sdk.push.NotificationData;
import io.selvedex.sdk.utils.CommonUtils;

public class BigTextNotification extends PushNotificationBuilder {

    public BigTextNotification(Context context, Intent intent, NotificationData notificationData) {
        super(context, intent, notificationData);
    }

    /**
     * Applies the big text style to the notification builder.
     */
    @Override
    public void applyStyle() {

        // Notification.BigTextStyle needs API 16. Below that the builder keeps whatever style it
        // already had.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        // title
        bigTextStyle.setBigContentTitle(AndroidHelper.toSpanned(bigContentTitle));

        // The call above always runs first, so title is used only when bigContentTitle is
        // null or empty.
        if(CommonUtils.isNullOrEmpty(bigContentTitle)) {
            bigTextStyle.setBigContentTitle(AndroidHelper.toSpanned(title));
        }

        // description
        if (!CommonUtils.isNullOrEmpty(bigText)) {
            bigTextStyle.bigText(AndroidHelper.toSpanned(bigText));
        }

        // subtitle
        if (!CommonUtils.isNullOrEmpty(summaryText)) {
            bigTextStyle.setSummaryText(AndroidHelper.toSpanned(summaryText));
        }

        // Description and subtitle are optional. Without them the style carries only the title.
        builder.setStyle(bigTextStyle);
    }
}
