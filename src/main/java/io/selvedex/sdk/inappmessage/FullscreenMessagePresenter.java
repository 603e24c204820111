/*
 * Shows an in-app message as a fullscreen dialog over an activity and logs impression and click
 * events for it. show() picks a layout from the message's layout string and hands off to the UI
 * thread, where showDialog() returns early if another message is already marked shown. Otherwise
 * it fills the image, buttons, optional text and close button, shows the dialog and passes it to
 * the observer. When the image for the current orientation is missing, setupImage() starts a
 * countdown timer that retries the image loader on a background executor and then falls back to a
 * tappable default image. The countDownTimer field is shared by image setup, the click trackers
 * and finish(); finish() clears the shown flag, stops the timer and passes null to the observer.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.ValueChain;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkConfiguration;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"FieldCanBeLocal","unused"})
public class FullscreenMessagePresenter implements InAppMessagePresenter {

    // Must be an SdkController at run time, because it is cast to reach the component registry's
    // shown flag and to log events; any other SdkConfiguration makes those casts throw
    // ClassCastException.
    public SdkConfiguration configuration;
    // The one pending image-retry timer, or null when none runs. setupImage sets it. A successful
    // load, a present image, a closing click action and finish() cancel it and null it, and
    // loadImage checks for null to drop attempts made after that.
    public CountDownTimer countDownTimer;
    // Supplies the background executor and the getImageInfo lookups for image retries, and is
    // passed to every ActionClickListener this class creates.
    public InAppImageLoader imageLoader;

    public FullscreenMessagePresenter(InAppImageLoader imageLoader, SdkConfiguration configuration) {
        this.configuration = configuration;
        this.imageLoader = imageLoader;
    }

    // Inflation runs on the calling thread with a null parent; only building and showing the
    // dialog is posted to the UI thread. A null layout string throws here, before anything is
    // posted.
    @Override
    public void show(Activity activity,
                     DfnInAppMessage dfnInAppMessage,
                     IObserver<InAppMessageDialog> finishCallback) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView;

        // Only "image" and "scrollable_image" get their own layouts; every other value,
        // "image_and_text" included, falls through to the image-with-text layout.
        if(dfnInAppMessage.getLayout().equals("image"))
            dialogView = inflater.inflate(R.layout.layout_full_message_image, null);
        else if(dfnInAppMessage.getLayout().equals("scrollable_image"))
            dialogView = inflater.inflate(R.layout.layout_full_message_scrollable_image, null);
        else {
            dialogView = inflater.inflate(R.layout.layout_full_message_image_with_text, null);
        }

        activity.runOnUiThread(()-> {
            showDialog(activity, dialogView, finishCallback, dfnInAppMessage);
        });
    }

    /**
     * Builds the fullscreen dialog and shows it, unless an in-app message is already shown.
     */
    private void showDialog(Activity activity,
                            View dialogView,
                            IObserver<InAppMessageDialog> finishCallback,
                            DfnInAppMessage dfnInAppMessage) {
        // inAppMessageShown is a shared flag that finish() clears. When it is already set, this returns
        // before building a dialog, so finishCallback is never called for this message.
        if(((ComponentRegistry)((SdkController)configuration).components).getEventBuffer().inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            InAppMessageDialog dialog = new InAppMessageDialog(activity, android.R.style.Theme_Light, configuration);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            // Both listeners route to finish(). Cancelling a dialog also dismisses it, so a cancel
            // reaches finish() through both listeners.
            dialog.setOnCancelListener((dialogInterface) -> {
                onCancel(finishCallback, dialogInterface);
            });
            dialog.setOnDismissListener((dialogInterface) -> {
                onDismiss(finishCallback, dialogInterface);
            });

            // The orientation read once here is passed to image setup, the retries and the
            // impression, so all of them use the same portrait or landscape image.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            setupImage(dialogView, isPortrait, dfnInAppMessage, dialog, activity);

            // The button count selects which layout stays visible: 1 shows the single layout bound
            // to button index 0, 2 shows the dual layout with indexes 0 and 1, and 0 or any other
            // count hides both, with other counts also logging an error.
            switch (dfnInAppMessage.getNumberOfButtons()) {
                case 1:
                    LinearLayout buttonLayoutDual =
                            dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);

                    LinearLayout buttonLayoutSingle =
                            dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);

                    buttonLayoutDual.setVisibility(View.GONE);
                    buttonLayoutSingle.setVisibility(View.VISIBLE);
                    setupButton(dialog,
                            dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single),
                            dfnInAppMessage,
                            0);
                    break;

                case 2:
                    setupDualButtons(dialogView, dialog, dfnInAppMessage, activity);
                    break;

                case 0:
                    // No buttons: hide both the single and the dual button layout.
                    hideButtonLayouts(dialogView);
                    break;

                default:
                    hideButtonLayouts(dialogView);
                    AbxLog.e("createInAppMessage: Invalid button number!", true);
                    break;
            }

            // Title and body are filled only for "image_and_text"; other values that got the text
            // layout in show() leave its text views unfilled here.
            if (dfnInAppMessage.getLayout().equals("image_and_text"))
                setupTextLayout(dialogView, dfnInAppMessage);

            setupCloseButton(dialogView, dialog, dfnInAppMessage, finishCallback);
            // trackImpression calls show(), so the observer below receives a dialog that is
            // already showing, or one that failed to show and logged no impression.
            trackImpression(dialog, dfnInAppMessage, isPortrait);
            finishCallback.update(dialog);
        } catch (Exception e) {
            AbxLog.e("createInAppMessage: ",e, true);
        }
    }

    // A cancel runs finish() twice. The second run only clears the flag again and repeats the null
    // update, because the timer field is already null by then.
    private void onCancel(IObserver<InAppMessageDialog> finishCallback, DialogInterface dialogInterface){
        finish(finishCallback);
    }

    private void onDismiss(IObserver<InAppMessageDialog> finishCallback, DialogInterface dialogInterface){
        finish(finishCallback);
    }

    // Fills the title and body text and their colors, sets both to the same gravity from the
    // text-align value, and colors the text area's background. A null or unrecognised alignment
    // leaves the layout's gravity. A color Color.parseColor cannot read throws, which showDialog
    // catches.
    public final void setupTextLayout(View dialogView, DfnInAppMessage dfnInAppMessage) {
        RelativeLayout textLayout =
                dialogView.findViewById(R.id.com_selvedex_inappmessage_text_layout);

        TextView title =
                dialogView.findViewById(R.id.com_selvedex_inappmessage_title);
        title.setText(dfnInAppMessage.getTitleText());
        title.setTextColor(Color.parseColor(dfnInAppMessage.getTitleTextColor()));

        TextView bodyTextView =
                dialogView.findViewById(R.id.com_selvedex_inappmessage_body);
        bodyTextView.setText(dfnInAppMessage.getBodyText());
        bodyTextView.setTextColor(Color.parseColor(dfnInAppMessage.getBodyTextColor()));

        if ("center".equals(dfnInAppMessage.getTextAlign())) {
            title.setGravity(Gravity.CENTER);
            bodyTextView.setGravity(Gravity.CENTER);
        } else if ("right".equals(dfnInAppMessage.getTextAlign())) {
            title.setGravity(Gravity.RIGHT);
            bodyTextView.setGravity(Gravity.RIGHT);
        } else if ("left".equals(dfnInAppMessage.getTextAlign())) {
            title.setGravity(Gravity.LEFT);
            bodyTextView.setGravity(Gravity.LEFT);
        }

        textLayout.setBackgroundColor(Color.parseColor(dfnInAppMessage.getBgColor()));
    }


    // Used for a zero or invalid button count; both layouts become GONE, so they take no space.
    public final void hideButtonLayouts(View dialogView) {
        LinearLayout buttonLayoutSingle = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout buttonLayoutDual = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        buttonLayoutSingle.setVisibility(View.GONE);
        buttonLayoutDual.setVisibility(View.GONE);
    }

    // Shows the dual layout and hides the single one, then binds button index 0 to the first view
    // and index 1 to the second.
    public void setupDualButtons(View dialogView,
                                 InAppMessageDialog dialog,
                                 DfnInAppMessage dfnInAppMessage,
                                 Activity activity) {
        LinearLayout buttonLayoutSingle =
                dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);

        LinearLayout buttonLayoutDual =
                dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);

        buttonLayoutDual.setVisibility(View.VISIBLE);
        buttonLayoutSingle.setVisibility(View.GONE);

        Button firstButton =
                dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);

        Button secondButton =
                dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);

        setupButton(dialog, firstButton, dfnInAppMessage, 0);
        setupButton(dialog, secondButton, dfnInAppMessage, 1);
    }

    // Sets the text, the text color and a rectangular background with a 5-pixel border for button
    // index which. It then binds a click listener that carries that button's action id, type and
    // argument, and whose tracking callback logs the click for the same index.
    public void setupButton(InAppMessageDialog dialog, Button btn,
                            DfnInAppMessage dfnInAppMessage,
                            int which) {
        btn.setText(dfnInAppMessage.getButtonText(which));
        btn.setTextColor(Color.parseColor(dfnInAppMessage.getButtonTextColor(which)));
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.RECTANGLE);
        bgShape.setStroke(5, Color.parseColor(dfnInAppMessage.getButtonBorderColor(which)));
        bgShape.setColor(Color.parseColor(dfnInAppMessage.getButtonBackgroundColor(which)));
        // setBackground needs API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(bgShape);
        } else {
            btn.setBackgroundDrawable(bgShape);
        }
        btn.setOnClickListener(new ActionClickListener(dfnInAppMessage.getCampaignId(),
                dfnInAppMessage.getButtonActionID(which),
                dfnInAppMessage.getButtonActionType(which),
                dfnInAppMessage.getButtonActionArgument(which),
                dialog,
                () -> trackButtonClick(dfnInAppMessage, which),
                imageLoader));
    }

    // Clears the shared shown flag first so a later showDialog can build a new dialog. It then
    // stops any image retry and tells the observer the dialog is gone by passing null.
    public final void finish(IObserver<InAppMessageDialog> finishCallback) {
        ((ComponentRegistry) ((SdkController) configuration).components).getEventBuffer().inAppMessageShown.set(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (finishCallback != null) {
            finishCallback.update(null);
        }
    }

    // Starts from the message's growth-event JSON as a map when the chain yields one, else from a
    // fresh HashMap, so keys from that JSON are kept. The campaign id is added only when absent,
    // so an id already in the JSON wins; the action id and event type always overwrite. Values are
    // converted with the PREFIX type before the event is logged.
    private void trackImageClick(DfnInAppMessage dfnInAppMessage) {

        Map reqParam = ValueChain.of(() -> dfnInAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if (!reqParam.containsKey("abx:gf:campaign_id")) {
            reqParam.put("abx:gf:campaign_id", dfnInAppMessage.getCampaignId());
        }

        reqParam.put("abx:gf:action_id", dfnInAppMessage.getImageClickActionId());
        reqParam.put("abx:gf:event_type", "click");
        ((SdkController)configuration).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(reqParam, CommonUtils.FixType.PREFIX),
                0L, 0L));

        // Actions that close the dialog also stop the retry timer, so no further load attempt
        // starts for a dialog that is going away. Other action types leave the timer running.
        if ("close".equals(dfnInAppMessage.getImageClickActionType())
                || "weblink_and_close".equals(dfnInAppMessage.getImageClickActionType())
                || "deeplink_and_close".equals(dfnInAppMessage.getImageClickActionType())
                || "dont_show_me_today_and_close".equals(dfnInAppMessage.getImageClickActionType())) {
            CommonUtils.cancelCountDownTimer(countDownTimer);
            countDownTimer = null;
        }
    }

    // Same flow as trackImageClick, but the action id and action type come from button index
    // which.
    private void trackButtonClick(DfnInAppMessage dfnInAppMessage, int which) {

        Map reqParam = ValueChain.of(() -> dfnInAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if (!reqParam.containsKey("abx:gf:campaign_id")) {
            reqParam.put("abx:gf:campaign_id", dfnInAppMessage.getCampaignId());
        }

        reqParam.put("abx:gf:event_type", "click");
        reqParam.put("abx:gf:action_id", dfnInAppMessage.getButtonActionID(which));
        ((SdkController)configuration).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(reqParam, CommonUtils.FixType.PREFIX),
                0L, 0L));

        if ("close".equals(dfnInAppMessage.getButtonActionType(which))
                || "weblink_and_close".equals(dfnInAppMessage.getButtonActionType(which))
                || "deeplink_and_close".equals(dfnInAppMessage.getButtonActionType(which))
                || "dont_show_me_today_and_close".equals(dfnInAppMessage.getButtonActionType(which))) {
            CommonUtils.cancelCountDownTimer(countDownTimer);
            countDownTimer = null;
        }
    }

    // Tints the close icon with the close-button color and its border drawable with the
    // close-button background color. SRC_IN keeps each one's shape and alpha but replaces its
    // color. Android Q and later use BlendModeColorFilter; older versions use the PorterDuff mode.
    public final void setupCloseButton(View dialogView,
                                  InAppMessageDialog dialog,
                                  DfnInAppMessage dfnInAppMessage,
                                  IObserver<InAppMessageDialog> finishCallback) {

        ImageButton closeButton = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);
        closeButton.setOnClickListener((v) -> onCloseClicked(dialog, finishCallback, v));

        int buttonColor = Color.parseColor(dfnInAppMessage.getDefaultCloseButtonColor());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            closeButton.setColorFilter(buttonColor , PorterDuff.Mode.SRC_IN);
        else
            closeButton.setColorFilter(new BlendModeColorFilter(buttonColor, BlendMode.SRC_IN));

        int borderColor = Color.parseColor(dfnInAppMessage.getDefaultCloseButtonBgColor());
        Drawable drawable =  dialogView.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            drawable.setColorFilter(borderColor , PorterDuff.Mode.SRC_IN);
        else
            drawable.setColorFilter(new BlendModeColorFilter(borderColor, BlendMode.SRC_IN));

        closeButton.setBackgroundDrawable(drawable);
    }

    // cancel() fires the cancel listener, which already calls finish(). The explicit call runs
    // only when the dialog is null.
    private void onCloseClicked(InAppMessageDialog dialog, IObserver<InAppMessageDialog> finishCallBack, View v) {
        if (dialog != null) dialog.cancel();
        else finish(finishCallBack);
    }

    // Shows the image for the current orientation; while that image is missing, it shows a
    // progress bar and starts a retry timer instead. After the message gains an image, calling it
    // again switches the view to that image and stops any timer. It is re-entered from loadImage
    // and from a tap on the default image.
    public final void setupImage(View dialogView,
                           boolean isPortrait,
                           DfnInAppMessage dfnInAppMessage,
                           InAppMessageDialog inAppDialog,
                           Activity activity) {
        ImageView fullscreenImage = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
        ProgressBar progressBar = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
        FrameLayout progressBarLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
        ImageView defaultImage = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
        LinearLayout imageDefaultLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

        Bitmap image = isPortrait ? dfnInAppMessage.getPortraitImage() : dfnInAppMessage.getLandscapeImage();

        if (image == null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBarLayout.setVisibility(View.VISIBLE);
            fullscreenImage.setVisibility(View.GONE);
            imageDefaultLayout.setVisibility(View.GONE);
            // The timer runs for 9000 ms with a 3000 ms interval. onTick fires when it starts and
            // then about every 3 seconds, each tick submitting one load attempt, and onFinish
            // swaps the spinner for the default image after 9 seconds.
            countDownTimer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Skips the attempt when the dialog is null or no longer showing.
                    if(inAppDialog == null || !inAppDialog.isShowing()) return;
                    imageLoader.executor.submit(() -> loadImage(dfnInAppMessage, isPortrait, activity, dialogView, inAppDialog));
                }

                @Override
                public void onFinish() {
                    // If the dialog is still up after the window ends, the spinner is replaced by
                    // the default image. Tapping that image re-runs setupImage, which starts a new
                    // 9-second retry cycle if the image is still missing.
                    if(inAppDialog != null && inAppDialog.isShowing()) {
                        activity.runOnUiThread(()-> {
                            imageDefaultLayout.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            fullscreenImage.setVisibility(View.GONE);
                        });

                        defaultImage.setOnClickListener(view -> onDefaultImageClick(activity, dialogView, isPortrait, dfnInAppMessage, inAppDialog, view));
                    }
                    // The field is not nulled here, so it still refers to this finished timer
                    // until another path clears it.
                    cancel();
                }

                // Runs on the loader's executor and stops at once if the field is already null,
                // meaning a load or a closing action ended the retries. A non-null result map
                // fills the bitmap, URL and downloaded flag for the current orientation plus the
                // image click action, then re-runs setupImage on the UI thread. A null map leaves
                // the timer for the next tick.
                private void loadImage(DfnInAppMessage dfnInAppMessage, boolean isPortrait, Activity activity, View dialogView, InAppMessageDialog inAppDialog) {
                    if(countDownTimer == null) return;
                    HashMap<String, Object> hashMap = imageLoader.getImageInfo(dfnInAppMessage.getCampaignId(), isPortrait ? "portrait" : "landscape", true);
                    if(hashMap != null) {
                        if (isPortrait) {
                            dfnInAppMessage.setPortraitImage((Bitmap) hashMap.get("imageBitmap"));
                            dfnInAppMessage.setPortraitImageURL((String) hashMap.get("imageURL"));
                            dfnInAppMessage.setIsPortraitImageDownloaded((Boolean) hashMap.get("isDownLoaded"));
                        } else {
                            dfnInAppMessage.setLandscapeImage((Bitmap) hashMap.get("imageBitmap"));
                            dfnInAppMessage.setLandscapeImageURL((String) hashMap.get("imageURL"));
                            dfnInAppMessage.setIsLandscapeImageDownloaded((Boolean) hashMap.get("isDownLoaded"));
                        }

                        dfnInAppMessage.setImageClickAction((String) hashMap.get("clickAction"));
                        activity.runOnUiThread(() -> setupImage(dialogView, isPortrait, dfnInAppMessage, inAppDialog, activity));
                        // Nulling the field makes attempts already queued return early at the null
                        // check above.
                        CommonUtils.cancelCountDownTimer(countDownTimer);
                        countDownTimer = null;
                    }
                }

                private void onDefaultImageClick(Activity activity, View dialogView, boolean isPortrait, DfnInAppMessage dfnInAppMessage, InAppMessageDialog inAppDialog, View view) {
                    activity.runOnUiThread(() -> reloadImage(dialogView, isPortrait, dfnInAppMessage, inAppDialog, activity));
                }

                private void reloadImage(View dialogView, boolean isPortrait, DfnInAppMessage dfnInAppMessage, InAppMessageDialog inAppDialog, Activity activity) {
                    setupImage(dialogView, isPortrait, dfnInAppMessage, inAppDialog, activity);
                }
            }.start();
        } else {
            // An image is present, so any retry timer is stopped and the spinner and default image
            // are hidden.
            CommonUtils.cancelCountDownTimer(countDownTimer);
            countDownTimer = null;
            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            fullscreenImage.setVisibility(View.VISIBLE);
            imageDefaultLayout.setVisibility(View.GONE);

            // Every layout except "scrollable_image" center-crops the bitmap to fill the view; the
            // scrollable layout is placed by aspect ratio instead.
            if (!"scrollable_image".equals(dfnInAppMessage.getLayout())) {
                fullscreenImage.setImageBitmap(image);
                fullscreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                getImageView(dialogView, fullscreenImage, image, dfnInAppMessage, activity);
            }

            // The image is clickable only when the message has an image click action id; its
            // tracking callback logs the click with that id.
            if (dfnInAppMessage.getImageClickActionId() != null) {
                fullscreenImage.setOnClickListener(new ActionClickListener(dfnInAppMessage.getCampaignId(),
                        dfnInAppMessage.getImageClickActionId(),
                        dfnInAppMessage.getImageClickActionType(),
                        dfnInAppMessage.getImageClickActionArg(),
                        inAppDialog,
                        () -> trackImageClick(dfnInAppMessage), imageLoader));
            }
        }
    }

    // Places the bitmap in the scrollable layout by comparing the height-to-width ratios of image
    // and screen. Example: a 1080x2400 screen gives 2.22 and a 1080x3240 image gives 3.0; the
    // difference is positive, so the image is pinned to the top. A 1080x1080 image gives 1.0, a
    // negative difference, so it is centered when the align option is "center" and top-aligned
    // otherwise, and the scroll view gets the message background color.
    private void getImageView(View dialogView,
                              ImageView fullscreenImage,
                              Bitmap image,
                              DfnInAppMessage dfnInAppMessage,
                              Activity activity) {
        double widthToHeightRatio;
        double screenWidthToHeightRatio;
        double difference;

        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the screen size is unknown, so this uses the same center-crop
        // as the other layouts.
        if (windowManager == null){
            fullscreenImage.setImageBitmap(image);
            fullscreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return;
        }
        // getSize fills size with the display width in x and the height in y, in pixels.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Both values are height divided by width; a difference of exactly zero takes the else
        // branch.
        screenWidthToHeightRatio = (double)size.y / (double)size.x;
        widthToHeightRatio =  (double)image.getHeight() / (double)image.getWidth();
        difference = widthToHeightRatio - screenWidthToHeightRatio;
        if(difference > 0) {
            fullscreenImage.setImageBitmap(image);
            setImageGravity(fullscreenImage, Gravity.TOP);
        } else {
            if("center".equals(dfnInAppMessage.getScrollableImageOptionAlign()))
                setImageGravity(fullscreenImage, Gravity.CENTER);
            else
                setImageGravity(fullscreenImage, Gravity.TOP);
            fullscreenImage.setImageBitmap(image);
            ScrollView scrollView = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview);
            scrollView.setBackgroundColor(Color.parseColor(dfnInAppMessage.getBgColor()));
        }
    }

    // The cast requires the ImageView's layout params to be FrameLayout params, which means its
    // parent must be a FrameLayout; otherwise it throws ClassCastException. Setting the params
    // back requests a new layout with the new gravity.
    public final void setImageGravity(ImageView image, int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
        params.gravity = gravity;
        image.setLayoutParams(params);
    }

    // Shows the dialog and, only if it is then showing, logs one impression event with the
    // campaign id. When the image for the current orientation was already present, the event also
    // carries that image's URL, downloaded flag and bitmap size. An image that arrives later
    // through the retry timer is not reported by this method.
    public final void trackImpression(InAppMessageDialog dialog, DfnInAppMessage dfnInAppMessage, boolean isPortrait) {
        dialog.show();

        // In case the dialog is not in shown state, cancel the impression.
        if (!dialog.isShowing()) return;
        Map reqParam = ValueChain.of(() -> dfnInAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if (!reqParam.containsKey("abx:gf:campaign_id")) {
            reqParam.put("abx:gf:campaign_id", dfnInAppMessage.getCampaignId());
        }
        reqParam.put("abx:gf:event_type", "impression");

        if (isPortrait) {
            if (dfnInAppMessage.getPortraitImage() != null) {
                reqParam.put("abx:gf:image_url", dfnInAppMessage.getPortraitImageURL());
                reqParam.put("abx:gf:is_image_downloaded", dfnInAppMessage.getIsPortraitImageDownloaded());
                // getAllocationByteCount (API 19+) gives the memory allocated for the bitmap,
                // which can exceed getByteCount when a larger buffer is reused; older versions use
                // getByteCount.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    reqParam.put("abx:gf:image_size", dfnInAppMessage.getPortraitImage().getAllocationByteCount());
                else
                reqParam.put("abx:gf:image_size", dfnInAppMessage.getPortraitImage().getByteCount());
            }
        } else {
            if (dfnInAppMessage.getLandscapeImage() != null) {
                reqParam.put("abx:gf:image_url", dfnInAppMessage.getLandscapeImageURL());
                reqParam.put("abx:gf:is_image_downloaded", dfnInAppMessage.getIsLandscapeImageDownloaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    reqParam.put("abx:gf:image_size", dfnInAppMessage.getLandscapeImage().getAllocationByteCount());
                else
                reqParam.put("abx:gf:image_size", dfnInAppMessage.getLandscapeImage().getByteCount());
            }
        }
        ((SdkController)configuration).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(reqParam, CommonUtils.FixType.PREFIX), 0L, 0L));
    }

}
