package io.selvedex.sdk.inappmessage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.InAppMessageClickTracker;

/**
 * Runs the action of a clicked button or image of an in-app message: "close", "weblink",
 * "deeplink" (open the argument as a URL) or "dont_show_me_today", each of the last three also
 * as "..._and_close". The click is tracked first and posted to the click observers last.
 */
public class ActionClickListener implements View.OnClickListener {

    public String campaignId;
    public String actionId;
    public String actionType;
    public String actionArg;
    public InAppMessageDialog dialog;
    public Runnable trackClick;
    public InAppImageLoader imageLoader;

    public ActionClickListener(String campaignId, String actionId, String actionType, String actionArg,
                               InAppMessageDialog dialog, Runnable trackClick, InAppImageLoader imageLoader) {
        this.campaignId = campaignId;
        this.actionId = actionId;
        this.actionType = actionType;
        this.actionArg = actionArg;
        this.dialog = dialog;
        this.trackClick = trackClick;
        this.imageLoader = imageLoader;
    }

    @Override
    public void onClick(View v) {
        // Tracked before any action, so the click counts even if opening the link fails or the
        // dialog closes.
        trackClick.run();

        // String.valueOf turns a null type into "null", which matches no action and is logged as
        // unknown.
        String type = String.valueOf(actionType);
        // For example, "weblink_and_close" opens the URL and dismisses, while plain "weblink"
        // leaves the dialog open.
        boolean isClosed = "close".equals(type) || type.endsWith("_and_close");
        if (type.startsWith("weblink") || type.startsWith("deeplink")) {
            try {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionArg)));
            } catch (ActivityNotFoundException e) {
                AbxLog.d("ActionClickListener: ActivityNotFoundException, action url was " + actionArg, true);
            }
        } else if (type.startsWith("dont_show_me_today")) {
            // Runs on the loader's single thread, off the click's thread, because it writes to the
            // database.
            imageLoader.executor.submit(() -> imageLoader.hideForToday(campaignId));
        } else if (!isClosed) {
            AbxLog.d("ActionClickListener: unknown action type '" + actionType + "'", true);
        }
        if (isClosed) {
            dialog.dismiss();
        }

        InAppMessageClickTracker.Holder.INSTANCE.handleClickAction(actionId, actionType, actionArg, isClosed);
    }
}
