/*
 * Builds a notification that shows a large image when expanded. The parent constructor fills the
 * shared fields and the Notification.Builder, then calls applyStyle, which this class overrides to
 * attach a BigPictureStyle.
 */
package io.selvedex.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.selvedex.sdk.helper.AndroidHelper;
import io.selvedex.sdk.push.NotificationData;
import io.selvedex.sdk.utils.CommonUtils;

public class BigPictureNotificationBuilder extends PushNotificationBuilder {

    public BigPictureNotificationBuilder(Context context, Intent intent, NotificationData settings) {
        super(context, intent, settings);
    }

    /**
     * This runs inside the parent constructor, so it can rely only on fields the parent has
     * already filled.
     */
    @Override
    public void applyStyle() {
        // BigPictureStyle needs API 16, so older devices keep the plain layout the parent already
        // set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        Notification.BigPictureStyle bigPicStyle = new Notification.BigPictureStyle();

        bigPicStyle.setBigContentTitle(AndroidHelper.toSpanned(bigContentTitle));
        // The big title is set first and replaced by the normal title when empty; e.g.
        // bigContentTitle null and title "Sale" gives "Sale" in the expanded view.
        if( CommonUtils.isNullOrEmpty(bigContentTitle))
            bigPicStyle.setBigContentTitle(AndroidHelper.toSpanned(title));

        if(!CommonUtils.isNullOrEmpty(summaryText))
            bigPicStyle.setSummaryText(AndroidHelper.toSpanned( summaryText));

        bigPicStyle.bigPicture(bigPicture);
        builder.setStyle(bigPicStyle);
    }
}
