/*
 * Robolectric tests that run the payment SDK against a loopback PayServer from a bare host
 * activity. setUp resets process state and sends the SDK's debug host to the server. openCheckout
 * calls init and then pay, and showCheckout builds the checkout from the intent the game started,
 * then waits until channel rows exist. pick clicks the first channel, waits for the order on the
 * server and for some outcome, and returns what was started for a result. finishStarted hands that
 * screen's result back. Each test checks the code at the front of the strings the listener
 * collects.
 */
package com.bravitor.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravitor.pay.network.ResponseHandler;
import com.bravitor.xyljy.R;
import com.switfpass.pay.activity.PayPlugin;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalrilin.qile.kot.wxapi.WXPayEntryActivity;

import loopback.PayServer;
import support.FreshProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    static final String APP_ID = "10001";
    static final String KEY = "openkey10001";

    private PayServer server;
    private Activity game;
    /**
     * Each callback appends status, a space, then msg, so a result starts with its three-digit
     * code and any JSON in msg starts at index 4, which the substring(4) calls rely on.
     */
    private final List<String> results = new ArrayList<>();
    private final OnYdPayListener listener = new OnYdPayListener() {
        public void onPayResult(int status, String msg) {
            results.add(status + " " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        server = new PayServer(APP_ID, KEY);
        // In debug mode with DEBUG_MODE_HOST set, the SDK's requests go to the loopback server,
        // which is how server.order later sees the placed order.
        Contants.mIsDebug = true;
        Contants.DEBUG_MODE_HOST = server.baseUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void init() throws Exception {
        YdPay.getInstance().init(game, APP_ID, KEY);
        // init answers on another thread: the pause lets its reply arrive, and idling the main
        // looper then runs whatever it posted there.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the checkout as the game does and waits for the server's channels to show. */
    private YdCheckoutActivity openCheckout(int price) throws Exception {
        init();
        YdPay.getInstance().pay(game, "ORD42", "60 gems", "user7", "gem60", price, "role9", listener);
        return showCheckout();
    }

    private YdCheckoutActivity showCheckout() throws Exception {
        // pay started the checkout from the game activity, and this intent carries the order
        // details.
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Robolectric keeps each start in a second list too: take it there as well, so that pick
        // waits for the checkout's own start.
        shadowOf(game).getNextStartedActivityForResult();
        // Robolectric records started activities but does not launch them, so the checkout is
        // built here from the recorded intent.
        final YdCheckoutActivity checkout = Robolectric.buildActivity(YdCheckoutActivity.class, intent).setup().get();
        // Channel rows are filled in only after the server's channel list arrives, so the test
        // waits for at least one.
        FreshProcess.waitFor(() -> channels(checkout).getChildCount() > 0);
        return checkout;
    }

    private static LinearLayout channels(Activity checkout) {
        return (LinearLayout) checkout.findViewById(R.id.activity_user_order_info_channel_list);
    }

    /** Picks the first channel and returns what the checkout then started for a result. */
    private ShadowActivity.IntentForResult pick(YdCheckoutActivity checkout) throws Exception {
        // Clicking a row places the order first, so the next wait checks that the server holds
        // ORD42.
        channels(checkout).getChildAt(0).performClick();
        FreshProcess.waitFor(() -> server.order("ORD42") != null);
        // A channel ends in one of three ways: a listener result, a screen started for a result,
        // or a plain start. Waiting for any of them covers every path the tests pick.
        FreshProcess.waitFor(() -> !results.isEmpty() || shadowOf(checkout).peekNextStartedActivityForResult() != null
                || shadowOf(checkout).peekNextStartedActivity() != null);
        // This returns null when the channel reported straight to the listener or made a plain
        // start.
        return shadowOf(checkout).getNextStartedActivityForResult();
    }

    /** Runs the screen that the checkout started and hands its result back, as Android does. */
    private void finishStarted(YdCheckoutActivity checkout, ShadowActivity.IntentForResult started, Activity screen) {
        // receiveResult delivers the screen's result code and data to the checkout's
        // onActivityResult, matched through the intent it was started with.
        shadowOf(checkout).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void refusedInitBlocksPay() throws Exception {
        // The server refuses this key, and init reports that asynchronously, so the wait is for
        // the success flag to be false.
        YdPay.getInstance().init(game, APP_ID, "wrong-key");
        FreshProcess.waitFor(() -> !YdPay.getInstance().isSDKInitSuccess());
        YdPay.getInstance().pay(game, "ORD42", "60 gems", "user7", "gem60", 600, "", listener);
        // After a refused init, pay must start no checkout.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payWithBadArgumentsOpensNoScreen() throws Exception {
        init();
        // An empty order id, a zero price and an empty product id for payFixed are each rejected
        // before any screen starts.
        YdPay.getInstance().pay(game, "", "60 gems", "user7", "gem60", 600, "", listener);
        YdPay.getInstance().pay(game, "ORD42", "60 gems", "user7", "gem60", 0, "", listener);
        YdPay.getInstance().payFixed(game, "ORD42", "60 gems", "user7", "", "", listener);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void checkoutShowsServerChannelsAndPriceAndCancelledAlipayReports203() throws Exception {
        // Channels in these tests differ in their last two values, and those decide which path
        // pick takes.
        server.addChannel("Z", "支付宝", "APP", "ZFB");
        YdCheckoutActivity checkout = openCheckout(600);
        assertTrue(YdPay.getInstance().isSDKInitSuccess());
        // The price of 600 is in hundredths, so it shows as 6.00 followed by the currency sign:
        // 600 / 100 = 6.00.
        assertEquals("6.00元", ((TextView) checkout.findViewById(R.id.activity_user_order_info_price)).getText().toString());
        assertEquals("支付宝", ((TextView) channels(checkout).getChildAt(0)
                .findViewById(R.id.activity_user_order_info_channel_item_name)).getText().toString());
        // No answer is primed for PayTask here, so the payment comes back unpaid and the listener
        // gets 203.
        pick(checkout);
        FreshProcess.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("203 "));
        // The role argument passed to pay reaches the server as the order's userpara.
        assertEquals("role9", server.order("ORD42").getString("userpara"));
    }

    @Test
    public void alipayMarkedPaidReports200WithOrderJson() throws Exception {
        server.addChannel("Z", "支付宝", "APP", "ZFB");
        YdCheckoutActivity checkout = openCheckout(600);
        // Primes the next PayTask payment to answer "9000", after which the flow reports 200.
        PayTask.answerNextPayment("9000");
        pick(checkout);
        FreshProcess.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("200 "));
        // substring(4) drops the leading "200 " and leaves the order JSON.
        JSONObject order = new JSONObject(results.get(0).substring(4));
        assertEquals("ORD42", order.getString("orderId"));
        assertEquals(600, order.getInt("price"));
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void webPayPageFinishingReportsPaid() throws Exception {
        // This channel opens the web pay page for a result instead of paying in place.
        server.addChannel("Z", "支付宝", "WAP", "ZFBWAP");
        YdCheckoutActivity checkout = openCheckout(600);
        ShadowActivity.IntentForResult started = pick(checkout);
        YdWebPayActivity page = Robolectric.buildActivity(YdWebPayActivity.class, started.intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.contenter);
        // The page loads the server's pay page for this order.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "pay/page/ORD42"));
        // With checkActivities on, startActivity throws when no installed activity resolves an
        // intent, so the next link's target cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=wallet;package=com.absent.wallet;end");
        // An intent link whose app cannot be started must leave the page open.
        assertFalse(page.isFinishing());
        // A link carrying the order number on the finish address makes the page finish itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ydpay.finish.com/?orderNo=ORD42");
        assertTrue(page.isFinishing());
        finishStarted(checkout, started, page);
        FreshProcess.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("200 "));
    }

    @Test
    public void agreementPageOpensAtItsOwnAddressWhenGivenNone() {
        // The agreement action without an address still loads the page's own fixed agreement
        // address.
        YdWebPayActivity page = Robolectric.buildActivity(YdWebPayActivity.class,
                new Intent().putExtra("action", "agreement")).setup().get();
        assertFalse(page.isFinishing());
        assertEquals("https://pay.paygate.example/PaymentAgreement.html",
                shadowOf((WebView) page.findViewById(R.id.contenter)).getLastLoadedUrl());
    }

    @Test
    public void orderQueryKeepsNonAsciiOrderNumbersIntact() throws Exception {
        final List<String> answers = new ArrayList<>();
        // The query goes straight to PayRequests, with no init or checkout, using an order number
        // that is not ASCII.
        PayRequests.queryOrder(APP_ID, KEY, "订单42", new ResponseHandler() {
            public void onStart() {
            }

            public void onError(int errorCode) {
                answers.add("error " + errorCode);
            }

            public void onSuccess(String json) {
                answers.add(json);
            }
        });
        FreshProcess.waitFor(() -> !answers.isEmpty());
        // The server answering statusCode 200 is this test's check that the order number arrived
        // intact.
        assertEquals(200, new JSONObject(answers.get(0)).getInt("statusCode"));
    }

    @Test
    public void qrScreenLoadsItsImage() throws Exception {
        server.addChannel("W", "微信", "QR", "WXQR");
        YdCheckoutActivity checkout = openCheckout(600);
        ShadowActivity.IntentForResult started = pick(checkout);
        // Only create has run, so the pay button must not be clickable before the image loads.
        ActivityController<YdQrActivity> loading = Robolectric.buildActivity(YdQrActivity.class, started.intent).create();
        assertFalse(loading.get().findViewById(R.id.qr_pay_btn).isClickable());
        // The rest of the lifecycle runs here, and the price shows in the same hundredths form as
        // on the checkout.
        final YdQrActivity qr = loading.start().resume().visible().get();
        assertEquals("6.00元", ((TextView) qr.findViewById(R.id.qr_price_tv)).getText().toString());
        FreshProcess.waitFor(() -> ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable() != null);
        // Opening the QR screen asks for a runtime permission.
        assertNotNull(shadowOf(qr).getLastRequestedPermission());
    }

    @Test
    public void paidWeChatResultArrivesThroughEntryActivityBroadcast() throws Exception {
        server.addChannel("W", "微信", "WXAPP", "WX");
        YdCheckoutActivity checkout = openCheckout(600);
        // Primes the next WXAPIFactory payment to answer 0, which ends as a paid result.
        WXAPIFactory.answerNextPayment(0);
        pick(checkout);
        // This path's answer arrives as a plain started activity, not as a result, so it is read
        // from the plain list.
        Intent fromWeChat = shadowOf(checkout).getNextStartedActivity();
        // The entry activity finishes at once, and its broadcast brings the paid result to the
        // listener.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup().get();
        assertTrue(entry.isFinishing());
        FreshProcess.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("200 "));
        // The order JSON's payWay carries the picked channel's display name.
        assertEquals("微信", new JSONObject(results.get(0).substring(4)).getString("payWay"));
    }

    @Test
    public void cancelledPlugInPaymentReports203() throws Exception {
        server.addChannel("W", "微信", "APP", "SWIFT");
        YdCheckoutActivity checkout = openCheckout(600);
        ShadowActivity.IntentForResult started = pick(checkout);
        // The plug-in channel is started with request code 4.
        assertEquals(4, started.requestCode);
        PayPlugin plugIn = Robolectric.buildActivity(PayPlugin.class, started.intent).setup().get();
        // The plug-in never set a result, so the result code is RESULT_CANCELED and the listener
        // gets 203.
        finishStarted(checkout, started, plugIn);
        FreshProcess.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("203 "));
    }

    @Test
    public void payFixedTakesThePriceFromTheServer() throws Exception {
        // payFixed passes no price, so the checkout must show the server's price for gem60: 600
        // shows as 6.00.
        server.addProduct("gem60", 600);
        server.addChannel("Z", "支付宝", "APP", "ZFB");
        init();
        YdPay.getInstance().payFixed(game, "ORD42", "60 gems", "user7", "gem60", "", listener);
        // payFixed is called directly, so the checkout is opened with showCheckout rather than
        // openCheckout.
        YdCheckoutActivity checkout = showCheckout();
        assertEquals("6.00元", ((TextView) checkout.findViewById(R.id.activity_user_order_info_price)).getText().toString());
    }

    @Test
    public void glwxReturnQueriesTheOrderStatus() throws Exception {
        server.addChannel("W", "微信", "WXWAP", "GLWX");
        YdCheckoutActivity checkout = openCheckout(600);
        ShadowActivity.IntentForResult started = pick(checkout);
        // This channel's web page is started with request code 64.
        assertEquals(64, started.requestCode);
        // The order is marked paid before the page opens, so only a status query can find the
        // payment.
        server.markPaid("ORD42");
        YdWebPayActivity page = Robolectric.buildActivity(YdWebPayActivity.class, started.intent).setup().get();
        // Backing out never reaches the finish link, yet the report is still 200 because the
        // order's status is queried on return.
        page.onBackPressed();
        finishStarted(checkout, started, page);
        FreshProcess.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("200 "));
        // The paid report must not contain the name of the channel that is not in use.
        assertFalse(results.get(0).contains("支付宝"));
    }
}
