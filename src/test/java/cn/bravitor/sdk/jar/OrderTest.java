/*
 * Covers how the SDK takes an order in: looking it up on the platform by token, and refusing it
 * without a network, with a wrong set of keys, or with an unknown token or mode. Each field is
 * checked against its pattern before the cashier opens. Tests that skip the lookup fill
 * service.orderInfo from looked() and call operate(9, false) directly; a missing field gives an
 * alert whose confirm finishes the Activity.
 */
package cn.bravitor.sdk.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.LinkedHashMap;

import org.junit.Test;

public class OrderTest extends Merchant {

    @Test
    public void looksTheOrderUpOnThePlatformAndGoesOn() {
        String token = order();
        pay(token, "2");
        // The progress dialog appears synchronously, before the lookup answers.
        assertTrue(dialog() instanceof loading);
        await(() -> service.wapview);
        LinkedHashMap<String, String> order = (LinkedHashMap<String, String>) service.operate(45, null);
        // 15 fields from the lookup plus the 3 added in pay give 18.
        assertEquals(18, order.size());
        assertEquals("月卡", order.get("subject"));
        assertEquals("600", order.get("total_fee"));
        assertEquals(token, order.get("token_id"));
    }

    @Test
    public void refusesWithoutNetworkOrWithABadMapOrAnUnknownTokenOrMode() {
        network(false);
        pay(order(), "2");
        assertEquals("连接服务器失败，请检查网络", toast());

        network(true);
        // A sign key, and then a map missing banner, each produce the same refusal toast
        // synchronously, before any request.
        LinkedHashMap<String, String> extra = map("token_id", order(), "mode", "0", "pay_type", "1", "pay_way", "2", "banner", "B", "sign", "x");
        sdk.bravitor(extra);
        assertEquals("非法操作！", toast());
        extra.remove("sign");
        extra.remove("banner");
        sdk.bravitor(extra);
        assertEquals("非法操作！", toast());

        // A well-formed 32-character token the platform doesn't know is refused only after the
        // round trip, with 001 appended to the toast.
        pay("0123456789abcdefghij0123456789ab", "2");
        await(() -> "非法操作！001".equals(toast()));
        assertNull(service.wapview);

        // Mode 2 has no entry in config's two-element host arrays; the test only waits for the
        // progress dialog to close.
        sdk.bravitor(map("token_id", order(), "mode", "2", "pay_type", "1", "pay_way", "2", "banner", "B"));
        Dialog progress = dialog();
        await(() -> !progress.isShowing());
    }

    @Test
    public void aBadFieldFromThePlatformStopsThePayment() {
        pay(order("mch_id", "12ab"), "2");
        await(() -> toast().startsWith("12ab格式有误"));
        assertNull(service.wapview);
    }

    /** the 15 fields that the SDK holds before pay() adds context, mch_sign and serial */
    private static LinkedHashMap<String, String> looked() {
        return map("mode", "0", "token_id", "0123456789abcdefghij0123456789ab", "pay_type", "1", "pay_way", "2", "banner", "B",
                "mch_id", "10001", "app_id", "20001", "order_id", "A-1001", "subject", "月卡", "remark", "r",
                "quantity", "1", "price", "600", "total_fee", "600", "reserve", "-", "charge_via", "0");
    }

    @Test
    public void eachPatternRejectsItsField() {
        // One bad value per pattern: a four-digit app_id, a space in order_id, a zero price, a
        // non-numeric pay_type and a short token. Each toast begins with the offending value, and
        // no cashier opens.
        String[][] bad = {{"app_id", "0123"}, {"order_id", "A 1"}, {"price", "0"}, {"pay_type", "1a"}, {"token_id", "short"}};
        for (String[] field : bad) {
            service.orderInfo = looked();
            service.orderInfo.put(field[0], field[1]);
            service.operate(9, false);
            assertTrue(field[0], toast().startsWith(field[1] + "格式有误"));
            assertNull(service.wapview);
        }
        service.orderInfo = looked();
        service.operate(9, false);
        assertNotNull(service.wapview);
    }

    @Test
    public void aWrongCountAlertsAndItsConfirmFinishesTheActivity() {
        service.orderInfo = looked();
        // Dropping a single field is enough to trigger the incomplete-data alert instead of the
        // per-field checks.
        service.orderInfo.remove("remark");
        service.operate(9, false);
        Dialog alert = dialogWith("支付数据不完整17");
        assertTrue(text(alert).contains("报告异常"));
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(service.wapview);
    }
}
