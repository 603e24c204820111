/*
 * Builds and shows a sticky slide-up banner dialog for an in-app message at the top or bottom of
 * the activity window, and logs impression and click events for it. show inflates the layout and
 * posts showDialog to the UI thread. showDialog returns at once if the event buffer's shown flag
 * is set; otherwise it wires the dismiss callbacks, binds image and text, picks a click action
 * from the action type, positions the window, shows it, logs an impression and hands the dialog to
 * the observer. When the bitmap for the current orientation is missing, bindImage starts a timer
 * that polls the image loader and rebinds once the image arrives. The countDownTimer field is
 * shared by bindImage, the timer's callbacks and dismissAndNotify, which clears the shown flag,
 * stops polling and notifies the observer with null.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.core.InAppMessageClickTracker;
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

public class SlideUpMessageViewFactory implements InAppMessagePresenter {

    public SdkConfiguration configuration;
    public InAppImageLoader imageManager;

    /**
     * Holds the running image poll, or null when none runs. bindImage sets it; a successful fetch,
     * binding a real bitmap, or dismissAndNotify clears it.
     */
    public CountDownTimer countDownTimer;

    public SlideUpMessageViewFactory(InAppImageLoader imageManager, SdkConfiguration configuration) {
        this.configuration = configuration;
        this.imageManager = imageManager;
    }

    @Override
    public void show(Activity activity, DfnInAppMessage message, IObserver<InAppMessageDialog> observer) {
        // Inflation happens on the caller's thread; everything else is posted to the UI thread.
        View slideUpView = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);
        activity.runOnUiThread(() -> showDialog(activity, slideUpView, observer, message));
    }

    private void showDialog(Activity activity, View slideUpView, IObserver<InAppMessageDialog> observer, DfnInAppMessage message) {
        // Both casts assume the configuration is an SdkController whose components is a
        // ComponentRegistry. A ClassCastException here is not caught by the try below.
        ComponentRegistry component = (ComponentRegistry) ((SdkController)configuration).components;

        // While the shared flag is true, nothing is shown and the observer is not called. Only
        // dismissAndNotify in this class resets it.
        if(component.getEventBuffer().inAppMessageShown.get() ) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        // A NullPointerException or IllegalArgumentException anywhere below, such as a missing
        // view or a malformed color, is only logged, and observer.update is skipped.
        try {
            StickyBannerDialog slideUpModal = new StickyBannerDialog(activity, configuration);

            slideUpModal.setContentView(slideUpView);
            slideUpModal.setCanceledOnTouchOutside(false /* Outside Touch 불가 */);
            // Android's Dialog.cancel also dismisses, so a cancel reaches dismissAndNotify through
            // both listeners. The null check on the timer there makes the second pass harmless.
            slideUpModal.setOnCancelListener(dialogInterface -> onCancel(observer, dialogInterface));
            slideUpModal.setOnDismissListener(dialogInterface -> onDismiss(observer, dialogInterface));

            boolean isPortrait;
            // Any orientation other than portrait, including undefined, is treated as landscape
            // when choosing the image.
            int orientation = activity.getResources().getConfiguration().orientation;
            if(orientation== Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = true;
            }
            else {
                isPortrait = false;
            }

            // Called before show. When no bitmap is ready, the timer's ticks check
            // dialog.isShowing, so they only fetch once the banner is actually visible.
            bindImage(slideUpView, isPortrait, message, slideUpModal, activity);

            // The logging-only action stays for unrecognised types. Matching is exact and
            // case-sensitive, and a null type reaches the else branch. For example,
            // "weblink_and_close" opens the URL and then dismisses, while "weblink" opens it and
            // leaves the banner up.
            Runnable defaultAction = () -> AbxLog.d("StickyBanner : unknown button action", true );
            if ("close".equals(message.getStickyBannerClickActionType())) {
                defaultAction = () -> dismissWithClickEvent(slideUpModal, message);
            } else if ("deeplink_and_close".equals(message.getStickyBannerClickActionType()) ||
                    "weblink".equals(message.getStickyBannerClickActionType()) ||
                    "weblink_and_close".equals(message.getStickyBannerClickActionType())) {
                defaultAction = () -> {
                    openActionUrl(message, slideUpView);
                    // The "_and_close" types close the banner once the URL is opened.
                    if (message.getStickyBannerClickActionType().endsWith("_and_close")) {
                        slideUpModal.dismiss();
                    }
                };
            } else {
                AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + message.getStickyBannerClickActionType() +"'", true);
            }

            // bindText parses the colors, so a bad color aborts the banner before show.
            bindText(slideUpView, message);
            // Any align value other than "top", including null, places the banner at the bottom.
            if ("top".equals(message.getStickyBannerAlign())) {
                Window window = slideUpModal.getWindow();
                window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;
                // Touches on the decor view go to the top listener, together with this factory,
                // the dialog, the observer and the chosen click action.
                window.getDecorView().setOnTouchListener(new StickyBannerTopTouchListener(this, slideUpModal, observer, defaultAction));

                // Gravity and the dim flag are changed on the window's attributes object in place.
                // The setFlags and setLayout calls that follow apply them.
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.TOP ;
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach the activity
                // underneath, so the banner does not block the screen.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                // Full width, with the height wrapping the banner content.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                Window window = slideUpModal.getWindow();
                window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;

                // Same setup as the top branch, but with the bottom animation and touch listener.
                window.getDecorView().setOnTouchListener(new StickyBannerBottomTouchListener(this, slideUpModal, observer, defaultAction));

                // set to Bottom and dim is false.
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM ;
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // 화면에 보이지 않으면 Event 전송 하지 않는다.
            slideUpModal.show();
            // Returning here also leaves the observer without the dialog.
            if (!slideUpModal.isShowing()) { return; }

            // Starts from the message's growth-event JSON as a map, or an empty map when the
            // parameter or its JSON is absent. The two click paths below build their maps the same
            // way.
            Map<String, Object> paramMap = ValueChain.of(() -> message.growthEventParam).
                    mapTyped(DfnGrowthEventParam::getJson).
                    map(CommonUtils::getMapFromJSONObject).
                    orElseGet(HashMap::new);

            // A campaign id already present in the growth parameters takes priority over the
            // message's own.
            if (!paramMap.containsKey("abx:gf:campaign_id")) { paramMap.put("abx:gf:campaign_id", message.getCampaignId()); }
            paramMap.put("abx:gf:event_type", "impression");

            // Image fields are added only if the bitmap for this orientation is already loaded. An
            // impression logged while the image is still loading has no image_url or image_size.
            if (isPortrait) {
                if (null!=message.getPortraitImage()) {
                    paramMap.put("abx:gf:image_url", message.getPortraitImageURL());
                    paramMap.put("abx:gf:is_image_downloaded", message.getIsPortraitImageDownloaded());
                    // For example, a 400x200 ARGB_8888 bitmap gives 400*200*4 = 320000 bytes from
                    // getByteCount. getAllocationByteCount can be larger when the bitmap reuses a
                    // bigger buffer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        paramMap.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
                    } else {
                        paramMap.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
                    }
                }
            } else {
                if (null!=message.getLandscapeImage()) {
                    paramMap.put("abx:gf:image_url", message.getLandscapeImageURL());
                    paramMap.put("abx:gf:is_image_downloaded", message.getIsLandscapeImageDownloaded());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        paramMap.put("abx:gf:image_size", message.getLandscapeImage().getAllocationByteCount());
                    } else {
                        paramMap.put("abx:gf:image_size", message.getLandscapeImage().getByteCount());
                    }
                }
            }
            
            ((SdkController)configuration).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(paramMap,
                    CommonUtils.FixType.PREFIX), 0L, 0L));
            
            // The observer receives the live dialog here; dismissAndNotify later sends it null.
            observer.update(slideUpModal);
        }catch(NullPointerException | IllegalArgumentException e) {
            AbxLog.d("CreateInAppMessage failed\n "+e, true);
        }

    }

    private void onCancel(IObserver<InAppMessageDialog> observer, DialogInterface dialogInterface) {
        dismissAndNotify(observer);
    }

    private void onDismiss(IObserver<InAppMessageDialog> observer, DialogInterface dialogInterface) {
        dismissAndNotify(observer);
    }

    // 삭제 버튼( x 버튼 ) 아닌곳에서, 클릭시 이벤트
    private void dismissWithClickEvent(StickyBannerDialog dialog, DfnInAppMessage message) {
        dialog.dismiss();

        Map<String, Object> paramMap = ValueChain.of(() -> message.growthEventParam).
                mapTyped(DfnGrowthEventParam::getJson).
                map(CommonUtils::getMapFromJSONObject).
                orElseGet(HashMap::new);

        if (!paramMap.containsKey("abx:gf:campaign_id")) {paramMap.put("abx:gf:campaign_id", message.getCampaignId());}
        paramMap.put("abx:gf:event_type", "click");
        // Click events carry the action id, which impressions lack.
        paramMap.put("abx:gf:action_id", message.getStickyBannerClickActionId());
        ((SdkController)configuration).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(paramMap,
                CommonUtils.FixType.PREFIX), 0L, 0L));
        InAppMessageClickTracker.Holder.INSTANCE.handleClickAction(message.getStickyBannerClickActionId(),
                message.getStickyBannerClickActionType(),
                message.getStickyBannerClickActionArg(), true);
    }

    // StickBanner 클릭 되었을때의 이벤트
    private void openActionUrl(DfnInAppMessage message, View slideUpView) {
        String openURL = message.getStickyBannerClickActionArg();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));

        Map<String, Object> paramMap = ValueChain.of(() -> message.growthEventParam).
                mapTyped(DfnGrowthEventParam::getJson).
                map(CommonUtils::getMapFromJSONObject).
                orElseGet(HashMap::new);

        if (!paramMap.containsKey("abx:gf:campaign_id")) {paramMap.put("abx:gf:campaign_id", message.getCampaignId());}
        paramMap.put("abx:gf:event_type", "click");
        paramMap.put("abx:gf:action_id", message.getStickyBannerClickActionId());

        ((SdkController)configuration).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(paramMap,
                CommonUtils.FixType.PREFIX), 0L, 0L));

        try {
            // An ActivityNotFoundException is only logged. handleClickAction below still runs and
            // the caller's close step still follows.
            slideUpView.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + openURL, true);
        }
        InAppMessageClickTracker.Holder.INSTANCE.handleClickAction(message.getStickyBannerClickActionId(),
                message.getStickyBannerClickActionType(),
                message.getStickyBannerClickActionArg(), true);
    }


    // 이미지를 비동기로 처리
    public final void bindImage(View slideUpView, final boolean isPortrait, DfnInAppMessage message, InAppMessageDialog dialog, Activity activity) {
        Bitmap bitmap;
        if(isPortrait) {
            bitmap = message.getPortraitImage();
        }else {
            bitmap = message.getLandscapeImage();
        }

        ImageView imageView = slideUpView.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout progressBar = slideUpView.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout defaultImageView = slideUpView.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);

        // 만약에 이미지가 null이라면
        if(null==bitmap){
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageView.setVisibility(View.GONE);

            // The timer runs 9000 ms with a 3000 ms interval, so it ticks at about 9, 6 and 3
            // seconds remaining. That gives about three fetch attempts before onFinish.
            countDownTimer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long remainTime) {
                    // Each fetch runs on the image loader's executor, off the UI thread.
                    if(null!=dialog && dialog.isShowing()) {
                        imageManager.executor.submit(()->{
                            fetchImage(message, isPortrait, activity, slideUpView, dialog);
                        });
                    }
                }

                private void fetchImage(DfnInAppMessage message, boolean isPortrait, Activity activity, View slideUpView, InAppMessageDialog dialog) {
                    // Returns early once a previous fetch succeeded or dismissAndNotify cleared
                    // the field, so fetches still queued after that do nothing.
                    if(null==countDownTimer) return;
                    // A null map means the image for this campaign and orientation is not
                    // available yet, and the next tick tries again.
                    HashMap<String, Object> receivedMap = imageManager.getImageInfo(message.getCampaignId(), isPortrait?"portrait": "landscape", true);
                    if(null!=receivedMap) {
                        if (isPortrait) {
                            message.setPortraitImage((Bitmap) receivedMap.get("imageBitmap"));
                            message.setPortraitImageURL((String) receivedMap.get("imageURL"));
                            message.setIsPortraitImageDownloaded((Boolean) receivedMap.get("isDownLoaded"));
                        } else {
                            message.setLandscapeImage((Bitmap) receivedMap.get("imageBitmap"));
                            message.setLandscapeImageURL((String) receivedMap.get("imageURL"));
                            message.setIsLandscapeImageDownloaded((Boolean) receivedMap.get("isDownLoaded"));
                        }
                        message.setImageClickAction((String) receivedMap.get("clickAction"));
                        // Rebinding is posted to the UI thread because only it may touch the
                        // views. If the map's imageBitmap was null, the recursive bindImage starts
                        // a fresh timer.
                        activity.runOnUiThread(() -> bindImageOnUi(slideUpView, isPortrait, message, dialog, activity));
                        // Stops the remaining ticks and clears the field, so other queued fetches
                        // return early.
                        CommonUtils.cancelCountDownTimer(countDownTimer);
                        countDownTimer = null;
                    }
                }

                private void bindImageOnUi(View slideUpView, boolean isPortrait, DfnInAppMessage message, InAppMessageDialog dialog, Activity activity) {
                    bindImage(slideUpView, isPortrait, message, dialog, activity);
                }

                @Override
                public void onFinish() {
                    // No image arrived within 9 seconds, so the placeholder is shown. Tapping it
                    // calls bindImage again, which either shows a bitmap loaded meanwhile or
                    // starts another 9-second poll.
                    if(null!=dialog && dialog.isShowing()) {
                        activity.runOnUiThread(() -> {
                            defaultImageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        });
                        defaultImageView.setOnClickListener(view -> onClickDefault(activity, slideUpView, isPortrait, message, dialog, view));
                    }
                    cancel();
                }

                private void onClickDefault(Activity activity, View slideUpView, boolean isPortrait, DfnInAppMessage message, InAppMessageDialog dialog, View v) {
                    activity.runOnUiThread(() -> {
                        bindImageDirect(slideUpView, isPortrait, message, dialog, activity);
                    });
                }

                private void bindImageDirect(View slideUpView, boolean isPortrait, DfnInAppMessage message, InAppMessageDialog dialog, Activity activity) {
                    bindImage(slideUpView, isPortrait, message, dialog, activity);
                }
            }.start();
        }else{
            // A real bitmap ends any poll in progress before it is displayed.
            CommonUtils.cancelCountDownTimer(countDownTimer);
            countDownTimer = null;
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageView.setVisibility(View.GONE);

            imageView.setImageBitmap(bitmap);
        }
    }

    public final void bindText(View slideUpView, DfnInAppMessage message) {
        TextView textView = slideUpView.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);

        textView.setText(message.getBodyText());
        // Color.parseColor throws IllegalArgumentException for a malformed color string, which
        // showDialog catches with NullPointerException, so such a banner is not shown.
        textView.setTextColor(Color.parseColor(message.getBodyTextColor()));
        // Alignment is applied only on API 17 and above. Values other than center, right or left
        // keep the layout's default. TEXT_END and TEXT_START follow the text direction, so in a
        // right-to-left locale "right" lands on the left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ("center".equals(message.getTextAlign())) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else if ("right".equals(message.getTextAlign())) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            } else if ("left".equals(message.getTextAlign())) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }
        }

        LinearLayout frame = slideUpView.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
        frame.setBackgroundColor(Color.parseColor(message.getBgColor()));
    }

    /**
     * Runs from both the cancel and dismiss listeners, possibly twice for one banner. Clearing the
     * flag lets the next message show.
     */
    public final void dismissAndNotify(IObserver<InAppMessageDialog> observer) {

        ComponentRegistry component = (ComponentRegistry) ((SdkController)configuration).components;

        component.getEventBuffer().inAppMessageShown.set(false);

        // Cancelling here stops ticks that would otherwise keep submitting fetches after the
        // banner is gone.
        if(null!=countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (observer != null) {
            observer.update(null);
        }
    }
}
