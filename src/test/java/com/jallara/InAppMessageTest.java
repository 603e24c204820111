/*
 * Drives in-app messages through the facade using campaign data served by TestServer. It covers
 * fetching with a mode and a token, listing, opening modal, fullscreen and sticky-banner dialogs,
 * triggering by logged events, loading images, and the loader's selection rules. launch registers
 * a click observer and waits for the fetch the app runs at start, so that each test's own fetch or
 * write comes after it. await and ok reduce a completion call to its value or its success flag,
 * and ActionHistoryTest reuses them. Dialogs appear through the main looper, so tests idle it
 * before reading ShadowDialog.
 */
package com.jallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.inappmessage.InAppImageLoader;
import io.selvedex.sdk.l.RepositoryImpl;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.After;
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

    /**
     * A button template with three %s slots, filled by String.format with the text, the action id
     * and the action type.
     */
    static final String BUTTON = "{\"text\":\"%s\",\"text_color\":\"#FFFFFF\",\"border_color\":\"#000000\",\"bg_color\":\"#000000\","
            + "\"action\":{\"id\":\"%s\",\"type\":\"%s\",\"arg\":\"\"}}";
    /**
     * A fullscreen campaign triggered by custom:full, with two buttons: Later closes it, Hide uses
     * dont_show_me_today_and_close.
     */
    static final String FULL = "{\"campaign_id\":\"full\",\"type\":\"fullscreen\",\"layout\":\"image_and_text\",\"portrait_available\":true,"
            + "\"bg_color\":\"#FFFFFF\",\"default_close_button_color\":\"#000000\",\"default_close_button_bg_color\":\"#FFFFFF\","
            + "\"contents_text\":{\"title\":\"Full title\",\"title_color\":\"#000000\",\"body\":\"b\",\"body_color\":\"#000000\"},"
            + "\"contents_buttons\":[" + String.format(BUTTON, "Later", "later", "close") + ","
            + String.format(BUTTON, "Hide", "hide", "dont_show_me_today_and_close") + "],\"triggers\":[\"custom:full\"]}";
    /**
     * A sticky banner aligned top, whose tap action banner-tap is deeplink_and_close with a link
     * argument.
     */
    static final String BANNER = "{\"campaign_id\":\"banner\",\"type\":\"sticky_banner\",\"layout\":\"text\",\"portrait_available\":true,"
            + "\"bg_color\":\"#FFFFFF\",\"contents_text\":{\"body\":\"Banner text\",\"body_color\":\"#000000\"},"
            + "\"sticky_banner_option\":{\"align\":\"top\",\"action\":{\"id\":\"banner-tap\",\"type\":\"deeplink_and_close\",\"arg\":\"jallara://promo\"}}}";

    /** The example campaigns, their images on the test server. */
    static final String EXAMPLE = TestServer.example("campaigns.json");

    AbxFacade facade;
    ActivityController<MainActivity> activity;
    /**
     * Click payloads in arrival order, read by keys such as actionId and isClosed.
     */
    final List<HashMap<String, Object>> clicks = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        TestServer.url();
        facade = ((MainApplication) RuntimeEnvironment.getApplication()).facade;
        facade.addObserverToInAppMessageClickPostingObservable(clicks::add);
        CountDownLatch startFetch = new CountDownLatch(1);
        // Counts down on any result, failed or succeeded.
        facade.addObserverToInAppMessageAutoFetchObservable(result -> startFetch.countDown());
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // the start's own fetch is stored before a test fetches or writes campaigns
        assertTrue("no start fetch", startFetch.await(10, TimeUnit.SECONDS));
    }

    @After
    public void restoreCampaigns() throws Exception {
        TestServer.data("campaigns.json", EXAMPLE);
    }

    /**
     * The repository's inAppMessageDao, reached through the controller's configStore. Tests use it
     * to drain its executor and to call the selection rules directly.
     */
    InAppImageLoader loader() {
        return ((RepositoryImpl) ((SdkController) facade.controller).configStore).inAppMessageDao;
    }

    /**
     * Passes a completion that stores the result and releases a latch. The ten-second wait fails
     * the test when no completion arrives, and the value returned is whatever the completion
     * received.
     */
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

    @SuppressWarnings({"rawtypes", "unchecked"})
    static boolean ok(Consumer<Completion> call) throws InterruptedException {
        return ((Result) await((Consumer) call)).isSucceeded();
    }

    /**
     * Returns null when the listing failed, because onSuccess never sets the reference then. The
     * tests also call it after logging an event, as one more facade round trip to wait on before
     * idling the looper.
     */
    List<DfnInAppMessage> stored() throws InterruptedException {
        Result<List<DfnInAppMessage>> all = await(facade::getAllInAppMessage);
        AtomicReference<List<DfnInAppMessage>> list = new AtomicReference<>();
        all.onSuccess(list::set);
        return list.get();
    }

    /** Opens the campaign and returns the dialog shown on the resumed activity. */
    Dialog open(String campaignId) throws InterruptedException {
        assertTrue(ok(c -> facade.openInAppMessage(campaignId, c)));
        // The dialog is shown from the main looper, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must belong to the activity that is currently resumed.
        assertEquals(activity.get(), dialog.getOwnerActivity());
        return dialog;
    }

    String flushed(String... fragments) throws InterruptedException {
        // Pauses first, because the tests find their action events in a bulk sent after the pause.
        activity.pause();
        return TestServer.await(fragments);
    }

    @Test
    public void fetchSendsModeAndTokenStoresTheCampaignsAndAModeChangeClearsThem() throws Exception {
        facade.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        facade.setInAppMessageToken("iam-token-1");
        assertTrue(ok(facade::fetchInAppMessage));
        // USER_ID mode goes out as fetch_mode 1, with the token as Authorization.
        TestServer.await("POST /api/v6/inappmessage/campaigns/get", "\"fetch_mode\":1", "Authorization=iam-token-1");

        List<DfnInAppMessage> messages = stored();
        assertEquals(1, messages.size());
        assertEquals("purchase-thanks", messages.get(0).getCampaignId());
        assertEquals("Thank you!", messages.get(0).getTitleText());

        // Setting the same mode again keeps the stored campaign, while switching to ADID empties
        // the store.
        facade.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        assertEquals(1, stored().size());
        facade.setInAppMessageFetchMode(DfnInAppMessageFetchMode.ADID);
        assertEquals(0, stored().size());
    }

    @Test
    public void openShowsTheModalAndTracksImpressionAndButtonClick() throws Exception {
        assertTrue(ok(facade::fetchInAppMessage));
        Dialog dialog = open("purchase-thanks");
        assertEquals("Thank you!", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());

        ((Button) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_single)).performClick();
        // The single modal button closes the dialog.
        assertFalse(dialog.isShowing());
        // Its click reports actionId button-close with isClosed true.
        assertEquals("button-close", clicks.get(0).get("actionId"));
        assertEquals(true, clicks.get(0).get("isClosed"));
        String bulk = flushed("POST /api/v6/event/bulk/", "in_app_message_action", "\"string:button-close\"");
        // Besides the click, the same bulk carries the impression and step-1, each sent as a
        // string: value.
        assertTrue(bulk, bulk.contains("\"string:impression\"") && bulk.contains("\"string:step-1\""));

        // Opening a campaign id that is not stored reports failure.
        assertFalse(ok(c -> facade.openInAppMessage("no-such-campaign", c)));
    }

    @Test
    public void aMessageLeavesWithItsActivitySoTheNextActivityCanShowOne() throws Exception {
        assertTrue(ok(facade::fetchInAppMessage));
        Dialog dialog = open("purchase-thanks");
        // Destroying the activity takes its dialog down once the looper runs.
        activity.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A new activity can then open the same campaign.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        stored();
        open("purchase-thanks");
    }

    @Test
    public void openShowsTheFullscreenMessageWhoseHideButtonStopsItsTrigger() throws Exception {
        // Replaces the campaigns with the fullscreen one alone.
        TestServer.data("campaigns.json", "{\"checksum\":\"c2\",\"campaigns\":[" + FULL + "]}");
        assertTrue(ok(facade::fetchInAppMessage));
        Dialog dialog = open("full");
        assertEquals("Full title", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_title)).getText().toString());

        ((Button) dialog.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second)).performClick();
        // The second button, Hide, closes the dialog and reports actionId hide.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("hide", clicks.get(0).get("actionId"));
        // Submitting an empty task and waiting for it lets the loader's executor reach that point
        // before the trigger is logged.
        loader().executor.submit(() -> { }).get();
        facade.event("full");
        stored();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging full after Hide brings up no new dialog; the latest one is still the closed
        // dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        String bulk = flushed("POST /api/v6/event/bulk/", "in_app_message_action", "\"string:hide\"");
        assertTrue(bulk, bulk.contains("\"string:impression\""));
    }

    @Test
    public void openShowsTheStickyBannerWhoseTapOpensItsLinkAndClosesIt() throws Exception {
        TestServer.data("campaigns.json", "{\"checksum\":\"c3\",\"campaigns\":[" + BANNER + "]}");
        assertTrue(ok(facade::fetchInAppMessage));
        Dialog banner = open("banner");
        assertEquals("Banner text", ((TextView) banner.findViewById(R.id.com_selvedex_inappmessage_slideup_textview)).getText().toString());

        View decor = banner.getWindow().getDecorView();
        // A down and an up at the same point of the decor view act as a tap on the banner.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // The tap starts an activity for the banner's link, reports banner-tap and closes the
        // banner.
        assertEquals("jallara://promo", shadowOf(activity.get()).getNextStartedActivity().getDataString());
        assertEquals("banner-tap", clicks.get(0).get("actionId"));
        assertFalse(banner.isShowing());
        // a banner whose colour the device cannot read is not shown, and the app goes on
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the # from every #FFFFFF leaves colours the device cannot parse.
        TestServer.data("campaigns.json", "{\"checksum\":\"c4\",\"campaigns\":[" + BANNER.replace("#FFFFFF", "FFFFFF") + "]}");
        assertTrue(ok(facade::fetchInAppMessage));
        // Open still reports success even though no new dialog comes up.
        assertTrue(ok(c -> facade.openInAppMessage("banner", c)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(banner, ShadowDialog.getLatestDialog());
        String bulk = flushed("POST /api/v6/event/bulk/", "in_app_message_action", "\"string:banner-tap\"");
        assertTrue(bulk, bulk.contains("\"string:impression\""));
    }

    @Test
    public void aLoggedEventShowsTheMessageItTriggersOnceUntilTheAppPauses() throws Exception {
        assertTrue(ok(facade::fetchInAppMessage));
        // Logging purchase shows the purchase-thanks modal once a round trip and an idle have run.
        facade.event("purchase");
        stored();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Thank you!", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // A second purchase before any pause shows nothing, and the latest dialog is still the
        // dismissed one.
        facade.event("purchase");
        stored();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // After a pause and a resume the same trigger shows a fresh dialog.
        activity.pause().resume();
        stored();
        facade.event("purchase");
        stored();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theModalDownloadsItsImageOnceAndItsClickOpensTheLink() throws Exception {
        // Writes an 8 by 4 PNG under the server's images folder so the campaign's banner.png can
        // be downloaded.
        Path images = Files.createDirectories(TestServer.dataDir.resolve("images"));
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", images.resolve("banner.png").toFile());
        TestServer.data("campaigns.json", EXAMPLE);
        assertTrue(ok(facade::fetchInAppMessage));
        // Image requests counted before any open, so the final check sees exactly one more
        // download across two opens.
        long downloads = imageDownloads();
        Dialog dialog = open("purchase-thanks");
        ImageView image = dialog.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        // Waits for the loader's executor before idling the looper, so the downloaded image is in
        // place when visibility is read.
        loader().executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, image.getVisibility());

        // Clicking the image closes the dialog, starts the link activity and reports image-promo.
        image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("jallara://promo", shadowOf(activity.get()).getNextStartedActivity().getDataString());
        assertEquals("image-promo", clicks.get(0).get("actionId"));
        // The second open shows the image again.
        ImageView again = open("purchase-thanks").findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        assertEquals(View.VISIBLE, again.getVisibility());
        loader().executor.submit(() -> { }).get();
        flushed("POST /api/v6/event/bulk/", "in_app_message_action", "\"string:image-promo\"");
        // Two opens caused only one GET.
        assertEquals(downloads + 1, imageDownloads());
    }

    static long imageDownloads() {
        // Counts recorded request lines for the image path.
        return TestServer.requests.stream().filter(line -> line.startsWith("GET /images/banner.png")).count();
    }

    /**
     * Builds a modal text campaign triggered by custom:go. fields is appended as written, so a
     * non-empty value must start with a comma: campaign("x", "") ends with
     * "triggers":["custom:go"]}.
     */
    static String campaign(String id, String fields) {
        return "{\"campaign_id\":\"" + id + "\",\"type\":\"modal\",\"layout\":\"text\",\"portrait_available\":true,"
                + "\"triggers\":[\"custom:go\"]" + fields + "}";
    }

    @Test
    public void theTriggeredMessageIsTheFirstInOrderThatMayShowNow() throws Exception {
        InAppImageLoader loader = loader();
        long now = System.currentTimeMillis();
        // Seven campaigns in this order: one that ended a second ago, one that starts later, a
        // landscape-only one, one hidden for today, one capped per day, one capped in total, and a
        // plain one.
        String response = "{\"checksum\":\"r1\",\"campaigns\":[" + campaign("ended", ",\"end_datetime\":" + (now - 1000))
                + "," + campaign("future", ",\"start_datetime\":" + (now + 86400000))
                + "," + campaign("landscape", ",\"portrait_available\":false,\"landscape_available\":true")
                + "," + campaign("hidden", "")
                + "," + campaign("daily", ",\"frequency_cap\":{\"per_day\":1}")
                + "," + campaign("once", ",\"frequency_cap\":{\"total\":1}")
                + "," + campaign("last", "") + "]}";
        loader.insertApiResponseToTable(response);
        loader.hideForToday("hidden");

        // With false the first candidate is landscape, as the ended and future campaigns fall
        // outside their time window. With true, landscape and hidden are skipped as well, which
        // leaves daily.
        assertEquals("landscape", loader.getTriggeredMessage("custom:go", false).getCampaignId());
        assertEquals("daily", loader.getTriggeredMessage("custom:go", true).getCampaignId());
        // Inserting the same response again, and then one with only the checksum, still leaves
        // daily capped for the day, so once comes next; after once has shown, last is the only one
        // left.
        loader.insertApiResponseToTable(response);
        loader.insertApiResponseToTable("{\"checksum\":\"r1\"}");
        assertEquals("once", loader.getTriggeredMessage("custom:go", true).getCampaignId());
        assertEquals("last", loader.getTriggeredMessage("custom:go", true).getCampaignId());
        // No campaign has the trigger custom:other.
        assertNull(loader.getTriggeredMessage("custom:other", true));

        // Lookup by id ignores the hide-for-today and the frequency caps, but the time window and,
        // with true, the orientation still apply.
        assertEquals("hidden", loader.getMessageByCampaignId("hidden", true).getCampaignId());
        assertEquals("once", loader.getMessageByCampaignId("once", true).getCampaignId());
        assertNull(loader.getMessageByCampaignId("ended", true));
        assertNull(loader.getMessageByCampaignId("future", true));
        assertNull(loader.getMessageByCampaignId("landscape", true));
    }

    @Test
    public void aMessageWithMissingOrMalformedJsonColumnsReadsAsEmpty() {
        // Text that is not valid JSON, such as not json and [, reads as no buttons and null values
        // instead of throwing.
        DfnInAppMessage bad = new DfnInAppMessage("c", "modal", "text", null, null, null, null, null, null,
                "not json", null, null, null, "{}", null, null, null, null, 0, 1, "[", null, null);
        assertEquals(0, bad.getNumberOfButtons());
        assertNull(bad.getImageClickActionId());
        assertNull(bad.getTitleText());
        assertNull(bad.getStickyBannerAlign());
        assertNull(bad.growthEventParam);
    }
}
