/*
 * Drives the WAP path against the loopback Platform: pay(token, "2") opens service.wapview, a
 * window whose WebView loads /wap/pay, and returnFrom imitates following the page's link to
 * /wap/return. Results reach got asynchronously, so the checks poll with await.
 */
package cn.bravitor.sdk.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;

public class WapTest extends Merchant {

    /** starts a WAP payment of token and gives the cashier window's page */
    private WebView cashier(String token) {
        pay(token, "2");
        // The lambda yields null until wapview exists and its decor view holds a WebView.
        return (WebView) await(() -> service.wapview == null ? null : find(service.wapview.getWindow().getDecorView(), v -> v instanceof WebView));
    }

    private static void returnFrom(WebView page) {
        // For example, .../wap/pay?token_id=T becomes .../wap/return?token_id=T; the client must
        // answer true, intercepting that URL instead of loading it.
        String url = shadowOf(page).getLastLoadedUrl().replace("/wap/pay", "/wap/return");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
    }

    @Test
    public void opensTheCashierPageAndReportsAPaidOrder() {
        String token = order();
        WebView page = cashier(token);
        assertEquals(platform.url() + "/wap/pay?token_id=" + token, shadowOf(page).getLastLoadedUrl());

        platform.paid(token);
        returnFrom(page);
        assertEquals(List.of("1 {order_id=A-1001, result=支付成功}"), await(() -> got.isEmpty() ? null : got));
        assertFalse(service.wapview.isShowing());
    }

    @Test
    public void anUnpaidOrderPromptsAndItsButtonAsksAgain() {
        String token = order();
        returnFrom(cashier(token));
        // While the order is unpaid, get_order_status answers code 0, so the SDK shows this prompt
        // and reports no result.
        Dialog prompt = dialogWith("获取订单支付结果失败，请重新获取！");
        assertTrue(got.isEmpty());

        platform.paid(token);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("1 {order_id=A-1001, result=支付成功}"), await(() -> got.isEmpty() ? null : got));
    }

    @Test
    public void backAsksThenCancelsThePayment() {
        cashier(order());
        web window = service.wapview;
        window.onBackPressed();
        Dialog ask = dialogWith("确定取消本次支付？");
        // The negative choice only dismisses the question; the window stays open and got stays
        // empty until the positive choice cancels.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(window.isShowing());

        window.onBackPressed();
        click(dialogWith("确定取消本次支付？"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(window.isShowing());
        assertEquals(List.of("-1002 {order_id=A-1001, result=用户取消支付！}"), got);
    }
}
