/*
 * Builds and shows a full-screen modal in-app message dialog and reports its impression and click
 * events. show() hands off to createModalDialog on the UI thread, which inflates one of three
 * layouts, binds text, image, buttons and close button, sizes the modal, shows it and passes the
 * dialog to the callback. When the image bitmap is missing, a CountDownTimer retries fetching it
 * through the image loader's executor and swaps it in on the UI thread. The shared autoCloseTimer
 * field, the event buffer's inAppMessageShown flag and the callback are all released in
 * finishPresentation, which every dialog close reaches.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class ModalMessagePresenter implements InAppMessagePresenter {
  /**
   * Cast to SdkController wherever events are logged or components are read, so it must be an
   * SdkController at runtime or those casts throw ClassCastException.
   */
  public SdkConfiguration configuration;
  /**
   * The image-retry timer; it is shared by loadModalImage, the click trackers and
   * finishPresentation, and is set to null once cancelled so the background fetch can tell the
   * retry has ended.
   */
  public CountDownTimer autoCloseTimer;
  /**
   * Supplies cached image info, the executor that runs image fetches, and the loader handed to
   * every ActionClickListener.
   */
  public InAppImageLoader manager;

  public ModalMessagePresenter(InAppImageLoader manager, SdkConfiguration configuration) {
    this.configuration = configuration;
    this.manager = manager;
  }

  /**
   * Both dialog listeners end in finishPresentation, so closing the dialog always clears the shown
   * flag, stops the timer and notifies the callback.
   */
  private void onDialogCancelled(IObserver<InAppMessageDialog> callback, DialogInterface dialog) {
    this.finishPresentation(callback);
  }

  private void onDialogDismissed(IObserver<InAppMessageDialog> callback, DialogInterface dialog) {
    this.finishPresentation(callback);
  }

  /**
   * Logs an in_app_message_action click for the image and stops the image retry timer when the
   * image's action also closes the dialog.
   */
  @SuppressWarnings("unchecked")
  private void trackImageClick(DfnInAppMessage message) {
    // Starts from the campaign's growth event parameters as a map, or from an empty HashMap when
    // growthEventParam, its JSON or the converted map is absent.
    Map paramMap =
        ValueChain.of(() -> message.growthEventParam).map(DfnGrowthEventParam::getJson)
            .map(CommonUtils::getMapFromJSONObject).orElseGet(HashMap::new);
    // A campaign id already present in the growth parameters is kept; only a missing one is filled
    // from the message.
    if (!paramMap.containsKey("abx:gf:campaign_id")) {
      paramMap.put("abx:gf:campaign_id", message.getCampaignId());
    }
    paramMap.put("abx:gf:action_id", message.getImageClickActionId());
    paramMap.put("abx:gf:event_type", "click");
    ((SdkController) this.configuration).logEvent(new Event("abx", "in_app_message_action",
        CommonUtils.parseValueWithDataType(paramMap, CommonUtils.FixType.PREFIX), 0L, 0L));
    // Only these four action types close the dialog, so only they stop the timer; a plain weblink
    // or deeplink leaves it running.
    if ("close".equals(message.getImageClickActionType()) ||
        "weblink_and_close".equals(message.getImageClickActionType()) ||
        "deeplink_and_close".equals(message.getImageClickActionType()) ||
        "dont_show_me_today_and_close".equals(message.getImageClickActionType())) {
      CommonUtils.cancelCountDownTimer(this.autoCloseTimer);
      this.autoCloseTimer = null;
    }
  }

  /**
   * Dialog creation touches views, so it is posted to the activity's UI thread even when show() is
   * called from a background thread.
   */
  @Override
  public void show(Activity activity, DfnInAppMessage message, IObserver<InAppMessageDialog> callback) {
    activity.runOnUiThread(() -> {
      createModalDialog(activity, callback, message);
    });
  }

  private void dismissDialog(InAppMessageDialog dialog,
                             IObserver<InAppMessageDialog> callback, View v) {
    // Dismissing fires the dismiss listener, which finishes the presentation.
    if (dialog != null) {
      dialog.dismiss();
    } else {
      // With no dialog there is no dismiss listener to fire, so the presentation is finished
      // directly.
      this.finishPresentation(callback);
    }
  }

  //i : 0, button 개수가 1개 인 경우, 버튼 개수가 2개인 경우 첫번째 버튼, 1 : 두번째 버튼
  @SuppressWarnings("unchecked")
  private void trackButtonClick(DfnInAppMessage message, int i) {
    // Same event as trackImageClick, but the action id and action type come from button i (0 for
    // the only or first button, 1 for the second).
    Map paramMap =
        ValueChain.of(() -> message.growthEventParam).map(DfnGrowthEventParam::getJson)
            .map(CommonUtils::getMapFromJSONObject).orElseGet(HashMap::new);

    if (!paramMap.containsKey("abx:gf:campaign_id")) {
      paramMap.put("abx:gf:campaign_id", message.getCampaignId());
    }
    paramMap.put("abx:gf:event_type", "click");
    paramMap.put("abx:gf:action_id", message.getButtonActionID(i));
    ((SdkController) this.configuration).logEvent(new Event("abx", "in_app_message_action",
        CommonUtils.parseValueWithDataType(paramMap, CommonUtils.FixType.PREFIX), 0L, 0L));
    if ("close".equals(message.getButtonActionType(i)) ||
        "weblink_and_close".equals(message.getButtonActionType(i)) ||
        "deeplink_and_close".equals(message.getButtonActionType(i)) ||
        "dont_show_me_today_and_close".equals(message.getButtonActionType(i))) {
      CommonUtils.cancelCountDownTimer(this.autoCloseTimer);
      this.autoCloseTimer = null;
    }
  }

  /**
   * Returns early without calling the callback when a message is already flagged as shown or the
   * layout type is unknown; on success the callback receives the shown dialog.
   */
  private void createModalDialog(Activity activity,
      IObserver<InAppMessageDialog> callback, DfnInAppMessage message) {
    // The flag lives in the shared event buffer, so only one modal is built while it stays set;
    // finishPresentation clears it.
    if (((ComponentRegistry) ((SdkController) configuration).components).getEventBuffer().inAppMessageShown.get()) {
      AbxLog.d("InAppMessage already shown", true);
      return;
    }
    try {
      InAppMessageDialog dialog =
          new InAppMessageDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
              configuration);
      // Outside touches do not close the modal; only the close button, a closing action or a
      // back-press cancel end it.
      dialog.setCanceledOnTouchOutside(false);
      // Android's cancel also dismisses, so a back press reaches both listeners and
      // finishPresentation runs twice.
      dialog.setOnCancelListener((d)->{
        this.onDialogCancelled(callback, d);
      });
      dialog.setOnDismissListener((d)->{
        this.onDialogDismissed(callback, d);
      });

      boolean isPortrait =
          activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      View view;

      // Layout strings are matched exactly: image layouts start image loading, text layouts bind
      // title and body, and image_and_text does both.
      if ("image_and_text".equals(message.getLayout())) {
        view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text,
            null);
        loadModalImage(view, isPortrait, message, dialog, activity);
        bindTextLayout(view, message);
      }
      else if ("image".equals(message.getLayout())) {
        view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image,
            null);
        loadModalImage(view, isPortrait, message, dialog, activity);
      }
      else if ("text".equals(message.getLayout())) {
        view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text,
            null);
        bindTextLayout(view, message);
      }
      else {
        AbxLog.d("createInAppMessage: unknown modal layout type", true);
        return;
      }

      dialog.setContentView(view);

      RelativeLayout modalLayout =
          view.findViewById(R.id.com_selvedex_inappmessage_modal_container);
      // The overlay color fills the full-screen container behind the modal; parseColor throws on a
      // malformed string, which the catch below logs.
      modalLayout.setBackgroundColor(Color.parseColor(message.getOverlayColor()));

      // Button counts other than 1 or 2 hide both button rows; anything above 2 is also logged as
      // an error.
      switch (message.getNumberOfButtons()) {
        case 0:
          hideButtonLayouts(view);
          break;
        case 1:
          LinearLayout singleButtonLayout =
              view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
          LinearLayout dualButtonLayout =
              view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
          singleButtonLayout.setVisibility(View.VISIBLE);
          dualButtonLayout.setVisibility(View.GONE);
          Button button = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_single);
          bindButton(dialog, button, message, 0);
          break;
        case 2:
          bindDualButtons(view, dialog, message, activity);
          break;
        default:
          hideButtonLayouts(view);
          AbxLog.e("CreateInAppMessage : Invalid button number!", true);
          break;
      }

      // Sizing runs after the content is bound because the text branch measures the bound header
      // and body text.
      bindCloseButton(view, dialog, message, callback);
      sizeModalLayout(view, isPortrait, activity, message);
      showAndTrackImpression(dialog, message, isPortrait);
      // Only reached after binding, sizing and showing succeed; any exception skips this update
      // and is only logged.
      callback.update(dialog);
    } catch (Exception e) {
      // A failure part-way leaves the callback without an update.
      AbxLog.e("CreateInAppMessage : ", e, true);
    }
  }

  /* bindDualButtons()
   * ======================= using in createModalDialog() =======================
   * 버튼이 2개인 경우 사용되는 버튼 함수입니다.
   * modal_button_layout_dual 이 visible, modal_button_layout_single 은 gone 입니다.
   * ================================================================*/
  public void bindDualButtons(View view,
      InAppMessageDialog dialog, DfnInAppMessage message, Activity activity) {
    LinearLayout singleButtonLayout =
        view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
    LinearLayout dualButtonLayout =
        view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);

    singleButtonLayout.setVisibility(View.GONE);
    dualButtonLayout.setVisibility(View.VISIBLE);

    Button firstButton =
        view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
    Button secondButton =
        view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);

    // Index 0 and 1 select the first and second button's text, colors and action from the message.
    bindButton(dialog, firstButton, message, 0);
    bindButton(dialog, secondButton, message, 1);
  }

  /**
   * Button i gets its text, color and a rectangle background with a 5-pixel border, and its click
   * runs the action and then logs it through trackButtonClick.
   */
  public void bindButton(InAppMessageDialog dialog, Button button,
      DfnInAppMessage message, int i) {
    button.setText(message.getButtonText(i));
    button.setTextColor(Color.parseColor(message.getButtonTextColor(i)));

    GradientDrawable buttonDrawable = new GradientDrawable();
    buttonDrawable.setShape(GradientDrawable.RECTANGLE);
    buttonDrawable.setStroke(5, Color.parseColor(message.getButtonBorderColor(i)));
    buttonDrawable.setColor(Color.parseColor(message.getButtonBackgroundColor(i)));

    // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      button.setBackground(buttonDrawable);
    }
    else {
      button.setBackgroundDrawable(buttonDrawable);
    }
    // The action's id, type and argument are captured now, so later changes to the message do not
    // affect this listener.
    button.setOnClickListener(new ActionClickListener(message.getCampaignId(),
        message.getButtonActionID(i), message.getButtonActionType(i),
        message.getButtonActionArgument(i), dialog, () -> { this.trackButtonClick(message, i); }, this.manager));
  }

  /**
   * The close button always dismisses through dismissDialog, so closing reaches finishPresentation
   * via the dismiss listener.
   */
  public void bindCloseButton(View view,
      InAppMessageDialog dialog, DfnInAppMessage message, IObserver<InAppMessageDialog> callback) {
    ImageButton closeButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
    closeButton.setOnClickListener((v)-> {
      this.dismissDialog(dialog, callback, v);
    });

    int closeBtnColor = Color.parseColor(message.getDefaultCloseButtonColor());
    // SRC_IN tints the icon's opaque pixels with the configured color; BlendModeColorFilter is
    // used from API 29 (Q), PorterDuff below it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      closeButton.setColorFilter(closeBtnColor, PorterDuff.Mode.SRC_IN);
    } else {
      BlendModeColorFilter colorFilter =
              new BlendModeColorFilter(closeBtnColor, BlendMode.SRC_IN);
      closeButton.setColorFilter(colorFilter);
    }

    int bgColor = Color.parseColor(message.getDefaultCloseButtonBgColor());
    // The border drawable is tinted the same way with the background color and set as the button
    // background.
    Drawable drawable = view.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      drawable.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
    } else {
      BlendModeColorFilter colorFilter =
              new BlendModeColorFilter(bgColor, BlendMode.SRC_IN);
      drawable.setColorFilter(colorFilter);
    }
    closeButton.setBackgroundDrawable(drawable);
  }

  /**
   * Shows the dialog and logs one impression event, adding image details when the current
   * orientation's bitmap is present.
   */
  public void showAndTrackImpression(InAppMessageDialog dialog, DfnInAppMessage message, boolean isPortrait) {
    dialog.show();

    // EndUser can't see this in-app message.
    if (!dialog.isShowing()) return;

    // Same base parameters as the click events, but with event_type impression and no action id.
    Map paramMap =
        ValueChain.of(() -> message.growthEventParam).map(DfnGrowthEventParam::getJson)
            .map(CommonUtils::getMapFromJSONObject).orElseGet(HashMap::new);
    if (!paramMap.containsKey("abx:gf:campaign_id")) {
      paramMap.put("abx:gf:campaign_id", message.getCampaignId());
    }
    paramMap.put("abx:gf:event_type", "impression");

    String layout = message.getLayout();

    // Text-only messages carry no image fields; layout is non-null here because createModalDialog
    // only gets this far after matching it.
    if (layout.equals("text")) {
      //nothing
    }
    else if (isPortrait) {
      if (message.getPortraitImage() != null) {
        paramMap.put("abx:gf:image_url", message.getPortraitImageURL());
        paramMap.put("abx:gf:is_image_downloaded", message.getIsPortraitImageDownloaded());
        // getAllocationByteCount (API 19+) reports the bitmap's allocated memory, which can exceed
        // getByteCount, the size used on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          paramMap.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
        }
        else {
          paramMap.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
        }
      }
    }
    else {
      if (message.getLandscapeImage() != null) {
        paramMap.put("abx:gf:image_url", message.getLandscapeImageURL());
        paramMap.put("abx:gf:is_image_downloaded", message.getIsLandscapeImageDownloaded());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          paramMap.put("abx:gf:image_size", message.getLandscapeImage().getAllocationByteCount());
        }
        else {
          paramMap.put("abx:gf:image_size", message.getLandscapeImage().getByteCount());
        }
      }
    }
    ((SdkController) this.configuration).logEvent(new Event("abx", "in_app_message_action",
        CommonUtils.parseValueWithDataType(paramMap, CommonUtils.FixType.PREFIX), 0L, 0L));
  }

  /* bindTextLayout()
   * ======================= using in createModalDialog() =======================
   * layout_modal_message_text, layout_modal_message_image_and_text 에서 사용
   * ================================================================*/
  public void bindTextLayout(View view, DfnInAppMessage message) {
    RelativeLayout textButtonLayout =
        view.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
    TextView headerText = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
    TextView messageText = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

    headerText.setText(message.getTitleText());
    headerText.setVisibility(View.VISIBLE);
    headerText.setTextColor(Color.parseColor(message.getTitleTextColor()));

    messageText.setText(message.getBodyText());
    messageText.setVisibility(View.VISIBLE);
    messageText.setTextColor(Color.parseColor(message.getBodyTextColor()));

    // Any alignment other than center, right or left leaves the gravity defined in the layout XML.
    if ("center".equals(message.getTextAlign())) {
      headerText.setGravity(Gravity.CENTER);
      messageText.setGravity(Gravity.CENTER);
    } else if ("right".equals(message.getTextAlign())) {
      headerText.setGravity(Gravity.RIGHT);
      messageText.setGravity(Gravity.RIGHT);
    } else if ("left".equals(message.getTextAlign())) {
      headerText.setGravity(Gravity.LEFT);
      messageText.setGravity(Gravity.LEFT);
    }

    // The background color applies to the text-and-button area, not the overlay behind the modal.
    textButtonLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
  }

  /**
   * With a bitmap for the current orientation the image is shown at once; without one a spinner
   * shows while a timer retries the fetch, and a default image appears if all retries fail.
   */
  public void loadModalImage(View view, boolean isPortrait,
      DfnInAppMessage message, InAppMessageDialog dialog, Activity activity) {

    // The orientation chosen at creation decides which bitmap is used; the other orientation's
    // image is ignored.
    Bitmap img = (isPortrait) ? message.getPortraitImage() : message.getLandscapeImage();
    final ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
    final ProgressBar progressBar =
        view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
    final ImageView defaultImageView =
        view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
    final LinearLayout defaultImageLayout =
        view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
    final FrameLayout progressLayout =
            view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

    if (img == null) {
      progressLayout.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
      defaultImageLayout.setVisibility(View.GONE);
      // Retries for 9 seconds, ticking every 3 seconds, so a few fetch attempts run before
      // onFinish shows the default image.
      final long millisInFuture = 9000;
      final long countDownInterval = 3000;

      // The timer is stored in the field so a closing click, a successful fetch or
      // finishPresentation can cancel it.
      autoCloseTimer = new CountDownTimer(millisInFuture,countDownInterval) {

        @Override
        public void onTick(long millisUntilFinished) {
          // Fetches only while the dialog is visible, and off the UI thread on the loader's
          // executor.
          if (dialog != null && dialog.isShowing()) {
            manager.executor.submit(() -> fetchImage(message, isPortrait, view, activity, dialog));
          }
        }

        private void fetchImage(DfnInAppMessage message, boolean isPortrait, View view,
            Activity activity, InAppMessageDialog dialog) {
          // A null timer means the retry already ended, so a fetch queued before that is dropped.
          if (autoCloseTimer == null) return;

          // The final argument and the map keys imageBitmap, imageURL, isDownLoaded and
          // clickAction follow InAppImageLoader's contract.
          final HashMap<String, Object> tempMap =
              manager.getImageInfo(message.getCampaignId(), (isPortrait) ? "portrait" : "landscape", true);

          // A null map leaves the timer running so the next tick tries again.
          if (tempMap != null) {
            if (isPortrait) {
              message.setPortraitImage((Bitmap) tempMap.get("imageBitmap"));
              message.setPortraitImageURL((String) tempMap.get("imageURL"));
              message.setIsPortraitImageDownloaded((Boolean) tempMap.get("isDownLoaded"));
            } else {
              message.setLandscapeImage((Bitmap) tempMap.get("imageBitmap"));
              message.setLandscapeImageURL((String) tempMap.get("imageURL"));
              message.setIsLandscapeImageDownloaded((Boolean) tempMap.get("isDownLoaded"));
            }
            message.setImageClickAction((String) tempMap.get("clickAction"));
            // View changes must run on the UI thread; this sizes the layout for the image and
            // re-enters loadModalImage, which now finds the bitmap and takes the image branch.
            activity.runOnUiThread(() -> {
              sizeModalLayout(view, isPortrait, activity, message);
              applyImage(view, isPortrait, message, dialog, activity);
            });
            // Stopping the timer after a result keeps later ticks and onFinish from replacing the
            // loaded image with the default one.
            CommonUtils.cancelCountDownTimer(autoCloseTimer);
            autoCloseTimer = null;
          }
        }

        private void applyImage(View view,
            boolean isPortrait, DfnInAppMessage message, InAppMessageDialog dialog, Activity activity) {
          loadModalImage(view, isPortrait, message, dialog, activity);
        }

        @Override
        public void onFinish() {
          // The fallback image appears only on a still-visible dialog; the timer is cancelled
          // either way.
          if (dialog != null && dialog.isShowing()) {
            activity.runOnUiThread(() -> {
              defaultImageLayout.setVisibility(View.VISIBLE);
              progressLayout.setVisibility(View.GONE);
              progressBar.setVisibility(View.GONE);
              imageView.setVisibility(View.GONE);
            });
            // Tapping the default image calls loadModalImage again, which either shows an image
            // that has arrived or starts a new 9-second retry cycle.
            defaultImageView.setOnClickListener((v) ->
                this.onDefaultImageClick(activity, view, isPortrait, message, dialog, v));
          }
          this.cancel();
        }

        // Posts the reload to the UI thread so the view changes happen there.
        private void onDefaultImageClick(Activity activity, View view, boolean isPortrait,
            DfnInAppMessage message, InAppMessageDialog dialog, View v) {
          activity.runOnUiThread(() -> {
            loadImage(view, isPortrait, message, dialog, activity);
          });
        }

        private void loadImage(View view, boolean isPortrait, DfnInAppMessage message,
            InAppMessageDialog dialog, Activity activity) {
          loadModalImage(view, isPortrait, message, dialog, activity);
        }
      }.start();
    }
    else {
      // A bitmap is available, so any retry still running is no longer needed.
      CommonUtils.cancelCountDownTimer(autoCloseTimer);
      autoCloseTimer = null;
      imageView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      progressLayout.setVisibility(View.GONE);
      defaultImageLayout.setVisibility(View.GONE);

      // CENTER_CROP fills the image view and crops the overflow rather than letterboxing.
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setImageBitmap(img);
      // Without an image click action id the image stays non-clickable.
      if (message.getImageClickActionId() != null) {
        imageView.setOnClickListener(
            new ActionClickListener(message.getCampaignId(), message.getImageClickActionId(),
                message.getImageClickActionType(), message.getImageClickActionArg(),
                dialog, () -> { this.trackImageClick(message); }, this.manager));
      }
    }
  }

  /**
   * Used for zero or invalid button counts so neither button row takes space.
   */
  public final void hideButtonLayouts(View view) {
    LinearLayout singleButtonLayout =
            view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
    LinearLayout dualButtonLayout =
            view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
    singleButtonLayout.setVisibility(View.GONE);
    dualButtonLayout.setVisibility(View.GONE);
  }

  /**
   * Sizes the modal from the display: 85% of screen width in portrait, 85% of screen height in
   * landscape, then fits the other side to the layout.
   */
  public void sizeModalLayout(View view, final boolean isPortrait, Activity activity,
      DfnInAppMessage message) {
    final RelativeLayout modalLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal);
    TextView headerText = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
    TextView messageText = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

    if (isPortrait) {
      // For example, a 1080-pixel-wide screen gives a base width of (int)(1080 * 0.85) = 918.
      int baseWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
      modalLayout.getLayoutParams().width = baseWidth;

      if ("image_and_text".equals(
              message.getLayout()) || "text".equals(message.getLayout())) {
        // Text layouts start square; image-only portrait modals keep the height from the layout
        // XML.
        modalLayout.getLayoutParams().height = baseWidth;

        double headerTextHeight = 0;
        double messageTextHeight = 0;

        try {
          headerTextHeight = measureTextHeight(headerText);
          messageTextHeight = measureTextHeight(messageText);
        } catch (NullPointerException e) {
          AbxLog.d("InAppMessage setText : " + e, true);
        }

        // Text taller than 70% of the width (60% with an image) stretches the modal to 1.5 times
        // the width; with base 918, text of 700 exceeds 642.6 and the height becomes 1377.
        if (headerTextHeight + messageTextHeight > baseWidth * 0.7
            && "text".equals(message.getLayout())) {
          modalLayout.getLayoutParams().height = (int) (baseWidth * 1.5);
        } else if (headerTextHeight + messageTextHeight > baseWidth * 0.6
            && "image_and_text".equals(message.getLayout())) {
          modalLayout.getLayoutParams().height = (int) (baseWidth * 1.5);
        }
      }
    }
    else {
      // A screen 1080 pixels high gives a base height of 918.
      int baseHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85);
      modalLayout.getLayoutParams().height = baseHeight;
      if ("image_and_text".equals(
              message.getLayout()) || "text".equals(message.getLayout())) {
        modalLayout.getLayoutParams().width = baseHeight;
      } else {
        // An image-only landscape modal takes the bitmap's aspect ratio, so a 1600x900 image gives
        // a width of 1600 / 900 * 918 = 1632; without a bitmap it stays square.
        if (message.getLandscapeImage() != null) {
          modalLayout.getLayoutParams().width = (int) ((float) message.getLandscapeImage().getWidth()
              / (float) message.getLandscapeImage().getHeight() * baseHeight);
        }
        else {
          modalLayout.getLayoutParams().width = baseHeight;
        }
      }
    }
  }

  /**
   * Measures the laid-out height a TextView needs when wrapped to 85% of the default display's
   * width, with no height limit.
   */
  public static int measureTextHeight(TextView tv) {
    WindowManager wm =
        (WindowManager) tv.getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // Using AT_MOST lets short text measure narrower while long text wraps at this width.
    int width = (int) (size.x * 0.85);
    tv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    return tv.getMeasuredHeight();
  }

  /**
   * Clears the shown flag so the next message can be built, stops any image retry and tells the
   * callback with null that the presentation ended.
   */
  public final void finishPresentation(IObserver<InAppMessageDialog> callback) {
    ((ComponentRegistry) ((SdkController) configuration).components).getEventBuffer().inAppMessageShown.set(false);
    // The null check and reset mean a second call for the same dialog does nothing more to the
    // timer.
    if (autoCloseTimer != null) {
        autoCloseTimer.cancel();
        autoCloseTimer = null;
    }

    // A null callback is allowed; every call that reaches here sends null, including a repeated
    // call.
    if (callback != null) {
        callback.update(null);
    }
  }
}
