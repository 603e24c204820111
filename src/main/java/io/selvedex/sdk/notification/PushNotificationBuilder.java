/*
 * Turns a received push intent into a configured Notification.Builder. The constructor stores
 * context, intent and settings, then runs buildNotification at once. That method reads display
 * options from settings and fills the content fields, either from the remote payload or from local
 * style properties in the intent extras. It then creates builder, applies the channel, sound,
 * vibration and a launch PendingIntent, and finally calls applyStyle so a subclass can add its
 * expanded style. The public fields are the state shared between buildNotification and applyStyle.
 * When the action or local style is not recognised, buildNotification returns early and builder
 * stays null.
 */
package io.selvedex.sdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.AndroidHelper;
import io.selvedex.sdk.push.NotificationData;
import io.selvedex.sdk.remotepush.BigPicturePushModel;
import io.selvedex.sdk.remotepush.BigTextPushModel;
import io.selvedex.sdk.remotepush.RemotePushModel;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationBuilder {

    public Context context;

    public Intent intent;

    public int smallIconResId;
    public Bitmap largeIcon;
    public Notification.Builder builder;
    public int priority;
    public int visibility;
    /**
     * Color.TRANSPARENT (0) marks "no brand colour"; see isColorSet.
     */
    public int argbColor = Color.TRANSPARENT;


    public String title;                       // title
    public String contentText;                 // body
    public String bigContentTitle;             // big title
    public String bigText;                     // big body
    public String summaryText;                 // summary text
    public Bitmap bigPicture;                  // big image
    /**
     * Request code for the content PendingIntent; it comes from the remote notification id or the
     * local event id.
     */
    public int eventId;
    /**
     * Remote pushes take both flags from the payload, while local styled pushes force them to
     * true.
     */
    public boolean genVibe = true;
    public boolean genSound = true;

    public NotificationData settings;

    /**
     * All building happens here, so a subclass's applyStyle runs before the subclass constructor
     * body and before its own field initialisers have run.
     */
    public PushNotificationBuilder(Context context, Intent intent, NotificationData settings){
        this.context = context;
        this.intent = intent;
        this.settings = settings;
        buildNotification();
    }

    /**
     * Looks up the package of the app's launch activity and returns that application's icon
     * resource, or -1 when the package cannot be found.
     */
    public final int getDefaultSmallIconResId() {
        int smallIconResId = -1;
        String pkgName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .getComponent().getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            pm.getResourcesForApplication(ai);
            smallIconResId = ai.icon;
            AbxLog.d("A default small icon is set", false);
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
        }

        return smallIconResId;
    }

    // custom small icon from the settings, falling back to the app icon
    private int getSmallIconResId() {
        // The app icon is computed first so every path below has a fallback; a named drawable
        // replaces it only when it resolves and can be used.
        int resId = getDefaultSmallIconResId();
        String smallIconName = settings.properties.getSmallIconName();
        if (!CommonUtils.isNullOrEmpty(smallIconName)) {
            resId = context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, so e.g. "ic_push" with no such drawable
            // falls back to the app icon.
            if (resId <= 0) {
                resId = getDefaultSmallIconResId();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && BitmapFactory.decodeResource(context.getResources(), resId) == null) {
                resId = getDefaultSmallIconResId();
                AbxLog.d("device does not support vector drawable", false);
            }
        }
        return resId;
    }

    /**
     * Returns null when no large icon name is configured or the drawable cannot be loaded;
     * buildNotification then skips setLargeIcon.
     */
    private Bitmap getLargeIcon() {
        Bitmap bitmap = null;
        String largeIconName = settings.properties.getLargeIconName();
        if (!CommonUtils.isNullOrEmpty(largeIconName)) {
            bitmap = getImageResource(context, settings.properties.getLargeIconName());
            AbxLog.d("large icon name : " + largeIconName, false);
        }
        return bitmap;
    }

    /**
     * Resolves a drawable by name, ignoring any file extension, and decodes it. The result is null
     * when the context or name is missing, the name is unknown, or decoding fails.
     */
    private Bitmap getImageResource(Context context, String icon)
    {
        Bitmap bitmap = null;

        if(context != null && icon != null && !icon.equals(""))
        {
            InputStream is = null;
            try
            {
                if (icon.contains(".")) {
                    // Only the last extension is cut: "banner.png" becomes "banner", and "a.b.png"
                    // becomes "a.b".
                    int extensionStartIndex = icon.lastIndexOf(".");
                    String strResourceName = icon.substring(0, extensionStartIndex);

                    AbxLog.d("getImageResource file name: " + icon + " --> " + strResourceName, true);

                    icon = strResourceName;
                }

                int resId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

                if (resId > 0)
                {
                    is = context.getResources().openRawResource(resId);
                    bitmap = BitmapFactory.decodeStream(is);
                }

            }
            catch (Exception e)
            {
                AbxLog.e(e, true);
            }
            finally
            {
                // Closing in finally releases the stream even when decoding throws.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        AbxLog.e(e, true);
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Decodes a drawable given by id. An id of 0 or below logs a warning and yields null; decode
     * errors are logged and also yield null.
     */
    private Bitmap getImageResource(Context context, int resId)
    {
        Bitmap bitmap = null;

        if (resId > 0)
        {
            try
            {
                InputStream is = context.getResources().openRawResource(resId);
                Bitmap decoded = BitmapFactory.decodeStream(is);
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        AbxLog.e("Exception : get image resource : ", e, true);
                    }
                }
                bitmap = decoded;
            }
            catch (Exception e)
            {
                AbxLog.e("Exception : Can't get a image.. id = " + resId, e, true);
            }
        }
        else
        {
            AbxLog.w("ERROR : Can't get a image.. id = " + resId, true);
        }

        return bitmap;
    }

    public void buildNotification() {
        // Display options are read before the action is checked, so they are set even when the
        // method returns early.
        priority = this.settings.properties.getPriority();
        visibility = this.settings.properties.getVisibility();
        argbColor = this.settings.properties.getARGB();

        // get small icon resource ID
        smallIconResId = getSmallIconResId();

        // get large icon
        largeIcon = getLargeIcon();

        String action = this.intent.getAction();

        // Both cloud messaging receive actions take the same remote-push path.
        if("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.android.fcm.intent.RECEIVE".equals(action))
        {
            // RemotePushModel parses the payload from the extras; its fields start as empty
            // strings, false and 0, so missing keys leave those values.
            RemotePushModel remotePushModel = new RemotePushModel(context, intent.getExtras());
            eventId = remotePushModel.notificationId;
            genVibe = remotePushModel.genVibe;
            genSound = remotePushModel.genSound;

            title = remotePushModel.title;
            contentText = remotePushModel.body;
            bigContentTitle = remotePushModel.bigTextTitle;
            bigText = remotePushModel.bigTextBody;
            summaryText = remotePushModel.summaryText;

            // bigPicture is only loaded when the payload names an image URL; otherwise it stays
            // null.
            String imgUrl = remotePushModel.imageUrl;
            if(!CommonUtils.isNullOrEmpty(imgUrl))
            {
                bigPicture = HttpConnectionUtils.getBitmapFromURL(imgUrl, 0);
            }

            // A remote large icon URL overrides the icon resolved from settings, because it is
            // assigned after getLargeIcon ran.
            String largeIconUrl = remotePushModel.largeIconUrl;
            if(!CommonUtils.isNullOrEmpty(largeIconUrl)){
                this.largeIcon = HttpConnectionUtils.getBitmapFromURL(largeIconUrl, 0);
            }
        }
        else if("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action))
        {
            // Local pushes carry a style name and a JSON properties string in the extras; the
            // style decides which extras key holds the properties.
            Bundle extras = intent.getExtras();
            String style = extras.getString("style");

            // Without a style nothing is built and builder stays null.
            if(CommonUtils.isNullOrEmpty(style))
            {
                AbxLog.d("style is empty", false);
                return;
            }

            if("BIG_TEXT_STYLE".equals(style))
            {
                String properties = intent.getExtras().getString("bigPushProperties");
                // An empty properties string only logs; the content fields stay unset and building
                // continues.
                if(CommonUtils.isNullOrEmpty(properties))
                {
                    AbxLog.e("ERROR :: notification properties is empty",false);
                }
                else
                {
                    BigTextPushModel bigTextPushModel = new BigTextPushModel();
                    try
                    {
                        // On a parse failure the freshly created model is kept, so its getters
                        // supply whatever values it starts with.
                        bigTextPushModel = bigTextPushModel.setFromJSONObject(new JSONObject(properties));
                    }
                    catch(JSONException e)
                    {
                        AbxLog.e("ERROR :: bigTextPushProperties parsing is failed",false);
                    }

                    title = bigTextPushModel.getTitle();

                    // A missing title falls back to the app name so the notification always has a
                    // heading.
                    if (CommonUtils.isNullOrEmpty(title))
                    {
                        title = AndroidHelper.getAppName(context);
                    }

                    contentText = bigTextPushModel.getContentText();
                    summaryText = bigTextPushModel.getSummaryText();
                    bigContentTitle = bigTextPushModel.getBigContentTitle();
                    bigText = bigTextPushModel.getBigText();
                    eventId = bigTextPushModel.getEventId();
                    // Local styled pushes always sound and vibrate, unlike remote ones, which
                    // follow the payload.
                    genSound = true;
                    genVibe = true;
                }
            }
            else if("BIG_PICTURE_STYLE".equals(style))
            {
                String properties = intent.getExtras().getString("bigPictureProperties");
                if(CommonUtils.isNullOrEmpty(properties))
                {
                    AbxLog.e("ERROR :: notification properties is empty", false);
                }
                else
                {
                    BigPicturePushModel bigPicturePushModel = new BigPicturePushModel();
                    try
                    {
                        bigPicturePushModel = bigPicturePushModel.setFromJSONObject(new JSONObject(properties));
                    }
                    catch(JSONException e)
                    {
                        AbxLog.e("ERROR :: bigPicturePushProperties parsing is failed",false);

                    }

                    title = bigPicturePushModel.getTitle();

                    if( CommonUtils.isNullOrEmpty(title))
                    {
                        title = AndroidHelper.getAppName(context);
                    }

                    contentText = bigPicturePushModel.getContentText();
                    summaryText = bigPicturePushModel.getSummaryText();
                    bigContentTitle = bigPicturePushModel.getBigContentTitle();
                    eventId = bigPicturePushModel.getEventId();
                    genSound = true;
                    genVibe = true;


                    int imgResourceId = bigPicturePushModel.getResourceId();

                    // A bundled drawable id takes precedence, and the URL is used only when the id
                    // is 0; e.g. id 0 with an empty URL leaves bigPicture null.
                    if( 0 != imgResourceId)
                    {
                        bigPicture = getImageResource(context, imgResourceId);
                    }
                    else
                    {
                        String bigPicUrl = bigPicturePushModel.getBigPictureUrl();
                        if( CommonUtils.isNullOrEmpty(bigPicUrl))
                        {
                            AbxLog.e("ERROR :: imgUrl is empty", false);
                        }
                        else
                        {
                            bigPicture = HttpConnectionUtils.getBitmapFromURL(bigPicUrl, 0);
                        }
                    }
                }
            }

            else
            {
                // Unknown local styles and unknown actions both return before builder is created,
                // so builder stays null and applyStyle is not called.
                AbxLog.d("Doesn't match with local notification style", false);
                return;
            }
        }
        else
        {
            AbxLog.d("Doesn't match with notification style", false);
            return;
        }

        // A channel-less builder is created first; on API 26 and above it is replaced by one bound
        // to the named channel when that channel already exists.
        builder = new Notification.Builder(context);

        // without the channel only title, text and icons are applied below
        boolean channelExists = true;

        //for Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is only looked up here, not created, so it has to be registered
            // beforehand for the options below to be applied.
            NotificationChannel notiChannel = notificationManager.getNotificationChannel("com.igaworks.v2.core.pushservice");
            if (notiChannel != null) {
                builder = new Notification.Builder(context, "com.igaworks.v2.core.pushservice");
            } else {
                AbxLog.e("notificationChannel is not exist. channel name: " + "com.igaworks.v2.core.pushservice", false);
                channelExists = false;
            }
        }

        if (channelExists) {
            // set priority
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(priority);
            }

            // set visibility - Over Android 5.0 Level 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(visibility);
            }

            // Colour is applied only when it is not transparent and only on API 21 and above,
            // where setColor exists.
            if(isColorSet(argbColor))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    builder.setColor(argbColor);
                    AbxLog.d("Use custom brand color. Color : " + argbColor, false);
                }
            }

            // Auto-cancel removes the notification once the user taps it.
            builder.setAutoCancel(true);

            if (genSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if(genVibe)
            {
                // setDefaults replaces the default flags, so only vibration comes from the
                // defaults; the sound is set separately above.
                builder.setDefaults(Notification.DEFAULT_VIBRATE); //vibrate
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setShowWhen(true);
            }

            //Notification Intent
            {

                Intent notificationIntent;
                // A tap opens the app's launch activity, and the push extras are copied onto that
                // intent so the activity can read the payload.
                notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                notificationIntent.putExtras(intent.getExtras());

                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                String receivePushAction = this.intent.getAction();
                // The action tells the opened activity whether a local or a remote push was
                // tapped.
                if("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(receivePushAction))
                {
                    notificationIntent.setAction("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED");
                }
                else if("com.google.android.c2dm.intent.RECEIVE".equals(receivePushAction) || "com.google.android.fcm.intent.RECEIVE".equals(receivePushAction))
                {
                    notificationIntent.setAction("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED");
                }

                // eventId is the request code, so pushes with different ids get separate
                // PendingIntents; the flags come from AndroidHelper.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, this.eventId, notificationIntent, AndroidHelper.getPendingIntentFlags(context));

                builder.setContentIntent(pendingIntent);
            }
        }

        // Title and body pass through AndroidHelper.toSpanned before being set.
        builder.setContentTitle(AndroidHelper.toSpanned(title));
        builder.setContentText(AndroidHelper.toSpanned(contentText));
        builder.setSmallIcon(smallIconResId);
        if(largeIcon != null){
            builder.setLargeIcon(largeIcon);
        }

        applyStyle();
    }

    /**
     * Sets the style of the subclass on builder. Called at the end of buildNotification, only once
     * builder exists. The plain notification has no style.
     */
    public void applyStyle() {
    }

    /**
     * Color.TRANSPARENT is 0, so any other ARGB value counts as set: 0xFFFF0000 is set and
     * 0x00000000 is not, but 0x00FF0000 also counts as set despite zero alpha.
     */
    public final boolean isColorSet(int argbColor){
        return !(argbColor == Color.TRANSPARENT);
    }
}
