package com.jallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Result;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** In-app messages through the facade: fetch, list, open (modal, fullscreen, sticky banner) and trigger. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class InAppMessageTest {

    static final String BUTTON = "{\"text\":\"%s\",\"text_color\":\"#FFFFFF\",\"border_color\":\"#000000\",\"bg_color\":\"#000000\","
            + "\"action\":{\"id\":\"%s\",\"type\":\"%s\",\"arg\":\"\"}}";
    static final String FULL = "{\"campaign_id\":\"full\",\"type\":\"fullscreen\",\"layout\":\"image_and_text\",\"portrait_available\":true,"
            + "\"bg_color\":\"#FFFFFF\",\"default_close_button_color\":\"#000000\",\"default_close_button_bg_color\":\"#FFFFFF\","
            + "\"contents_text\":{\"title\":\"Full title\",\"title_color\":\"#000000\",\"body\":\"b\",\"body_color\":\"#000000\"},"
            + "\"contents_buttons\":[" + String.format(BUTTON, "Later", "later", "close") + ","
            + String.format(BUTTON, "Hide", "hide", "dont_show_me_today_and_close") + "],\"triggers\":[\"custom:full\"]}";
    static final String BANNER = "{\"campaign_id\":\"banner\",\"type\":\"sticky_banner\",\"layout\":\"text\",\"portrait_available\":true,"
            + "\"bg_color\":\"#FFFFFF\",\"contents_text\":{\"body\":\"Banner text\",\"body_color\":\"#000000\"},"
            + "\"sticky_banner_option\":{\"align\":\"top\",\"action\":{\"id\":\"banner-tap\",\"type\":\"deeplink_and_close\",\"arg\":\"jallara://promo\"}}}";

    AbxFacade facade;
    ActivityController<MainActivity> activity;
    final List<HashMap<String, Object>> clicks = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        TestServer.url();
        TestServer.data("campaigns.json", new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/server/example-data/campaigns.json"))));
        facade = ((MainApplication) RuntimeEnvironment.getApplication()).facade;
        facade.addObserverToInAppMessageClickPostingObservable(clicks::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    static <T> T await(Consumer<Completion<T>> call) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(r -> {
            result.set(r);
            latch.countDown();
        });
        assertTrue("no completion", latch.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    List<DfnInAppMessage> stored() throws InterruptedException {
        Result<List<DfnInAppMessage>> all = await(facade::getAllInAppMessage);
        AtomicReference<List<DfnInAppMessage>> list = new AtomicReference<>();
        all.onSuccess(list::set);
        return list.get();
    }

    /** Opens the campaign and returns the dialog shown on the resumed activity. */
    Dialog open(String campaignId) throws InterruptedException {
        assertTrue(await((Completion<Result<io.selvedex.sdk.domain.model.Empty>> c) -> facade.openInAppMessage(campaignId, c)).isSucceeded());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    String flushed(String... fragments) throws InterruptedException {
        activity.pause();
        return TestServer.await(fragments);
    }

    @Test
    public void fetchSendsModeAndTokenStoresTheCampaignsAndAModeChangeClearsThem() throws Exception {
        facade.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        facade.setInAppMessageToken("iam-token-1");
        assertTrue(await(facade::fetchInAppMessage).isSucceeded());
        TestServer.await("POST /api/v6/inappmessage/campaigns/get", "\"fetch_mode\":1", "Authorization=iam-token-1");

        List<DfnInAppMessage> messages = stored();
        assertEquals(1, messages.size());
        assertEquals("purchase-thanks", messages.get(0).getCampaignId());
        assertEquals("Thank you!", messages.get(0).getTitleText());

        facade.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        assertEquals(1, stored().size());
        facade.setInAppMessageFetchMode(DfnInAppMessageFetchMode.ADID);
        assertEquals(0, stored().size());
    }

    @Test
    public void openShowsTheModalAndTracksImpressionAndButtonClick() throws Exception {
        assertTrue(await(facade::fetchInAppMessage).isSucceeded());
        Dialog dialog = open("purchase-thanks");
        assertEquals("Thank you!", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());

        ((Button) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_single)).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("button-close", clicks.get(0).get("actionId"));
        assertEquals(true, clicks.get(0).get("isClosed"));
        String bulk = flushed("POST /api/v6/event/bulk/", "in_app_message_action", "\"string:button-close\"");
        assertTrue(bulk, bulk.contains("\"string:impression\"") && bulk.contains("\"string:purchase-thanks\""));

        assertFalse(await((Completion<Result<io.selvedex.sdk.domain.model.Empty>> c) -> facade.openInAppMessage("no-such-campaign", c)).isSucceeded());
    }

    @Test
    public void openShowsTheFullscreenMessageWhoseHideButtonStopsItsTrigger() throws Exception {
        TestServer.data("campaigns.json", "{\"checksum\":\"c2\",\"campaigns\":[" + FULL + "]}");
        assertTrue(await(facade::fetchInAppMessage).isSucceeded());
        Dialog dialog = open("full");
        assertEquals("Full title", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_title)).getText().toString());

        ((Button) dialog.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second)).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("hide", clicks.get(0).get("actionId"));
        facade.event("full");
        stored();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        String bulk = flushed("POST /api/v6/event/bulk/", "in_app_message_action", "\"string:hide\"");
        assertTrue(bulk, bulk.contains("\"string:impression\""));
    }

    @Test
    public void openShowsTheStickyBannerWhoseTapOpensItsLinkAndClosesIt() throws Exception {
        TestServer.data("campaigns.json", "{\"checksum\":\"c3\",\"campaigns\":[" + BANNER + "]}");
        assertTrue(await(facade::fetchInAppMessage).isSucceeded());
        Dialog banner = open("banner");
        assertEquals("Banner text", ((TextView) banner.findViewById(R.id.com_selvedex_inappmessage_slideup_textview)).getText().toString());

        View decor = banner.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("jallara://promo", shadowOf(activity.get()).getNextStartedActivity().getDataString());
        assertEquals("banner-tap", clicks.get(0).get("actionId"));
        assertFalse(banner.isShowing());
        String bulk = flushed("POST /api/v6/event/bulk/", "in_app_message_action", "\"string:banner-tap\"");
        assertTrue(bulk, bulk.contains("\"string:impression\""));
    }

    @Test
    public void aLoggedEventShowsTheMessageItTriggersOncePerSession() throws Exception {
        assertTrue(await(facade::fetchInAppMessage).isSucceeded());
        facade.event("purchase");
        stored();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Thank you!", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());

        dialog.dismiss();
        facade.event("purchase");
        stored();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
