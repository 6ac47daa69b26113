/*
 * Covers how results leave the SDK. Code 8 closes the windows and sends the merchant a URL-decoded
 * result with the order id. Alerts forward their code once confirmed. A wallet user record is kept
 * in shared preferences, bound to device serial, app_id and mode. Payment data is saved and
 * removed under named keys.
 */
package cn.bravitor.sdk.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import org.junit.Test;

public class OutcomeTest extends Merchant {

    @Test
    public void tellClosesTheWindowsAndReportsADecodedResult() {
        pay(order(), "2");
        web window = await(() -> service.wapview);
        service.operate(8, new String[]{"1", "%E6%94%AF%E4%BB%98%E6%88%90%E5%8A%9F"});
        // Idling lets the posted message reach the Handler before the window and got are checked.
        idle();
        assertFalse(window.isShowing());
        assertEquals(List.of("1 {order_id=A-1001, result=支付成功}"), got);
    }

    @Test
    public void anAlertWithACodeSendsItOnConfirm() {
        // Code 38 takes code and text as an array, and code 7 takes a map with type notify; each
        // sends its code and text only after the positive button.
        service.operate(38, new String[]{"77", "余额不足"});
        click(dialogWith("余额不足"), DialogInterface.BUTTON_POSITIVE);
        service.operate(7, map("type", "notify", "msg", "已退款", "code", "78"));
        click(dialogWith("已退款"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("77 余额不足", "78 已退款"), got);
    }

    /** a wallet user's record, saved as the SDK saves it */
    private static void saveUser(String serial, String appId, String mode, String remember) {
        // Ten |-separated fields: id, account, email, balance, status, remember flag, serial,
        // app_id, mode and save time. Code 35 encrypts the record, and code 27 given that
        // ciphertext stores it.
        String record = String.join("|", "42", "zhang", "z@example.com", "1500", "1", remember, serial, appId, mode,
                String.valueOf(System.currentTimeMillis()));
        service.operate(27, service.operate(35, record));
    }

    private static String serial() {
        return (String) service.operate(14, null);
    }

    @Test
    public void readsBackTheWalletUserOfThisDeviceAndOrder() {
        service.orderInfo = map("mode", "0", "app_id", "20001", "order_id", "A-1001");
        saveUser(serial(), "20001", "0", "Y");
        // Reading with "r" returns only the first six fields, and only when serial, app_id and
        // mode match the current device and order.
        assertEquals("{id=42, account=zhang, email=z@example.com, balance=1500, status=1, remember=Y}",
                String.valueOf(service.operate(27, "r")));
    }

    @Test
    public void refusesAndClearsAUserOfAnotherDeviceAppOrModeAndKeepsModesApart() {
        service.orderInfo = map("mode", "0", "app_id", "20001", "order_id", "A-1001");
        // Each record differs from the order in one field (serial mc-0, app_id 20002 or mode 1).
        // Each read gives nologin and blanks the USER_TEST preference.
        String[][] others = {{"mc-0", "20001", "0"}, {serial(), "20002", "0"}, {serial(), "20001", "1"}};
        for (String[] other : others) {
            saveUser(other[0], other[1], other[2], "Y");
            assertEquals("nologin", service.operate(27, "r"));
            assertEquals("", activity.getSharedPreferences("SHARED_BRAVITOR", Context.MODE_PRIVATE).getString("USER_TEST", null));
        }

        saveUser(serial(), "20001", "0", "Y");
        // With the order in mode 1 the read gives nologin, yet the mode-0 record survives, as the
        // next read shows.
        service.orderInfo.put("mode", "1");
        assertEquals("nologin", service.operate(27, "r"));
        service.orderInfo.put("mode", "0");
        assertEquals("zhang", ((java.util.Map<?, ?>) service.operate(27, "r")).get("account"));
    }

    @Test
    public void tellForgetsTheUserUnlessRemembered() {
        service.orderInfo = map("mode", "0", "app_id", "20001", "order_id", "A-1001");
        saveUser(serial(), "20001", "0", "Y");
        // Code 8 keeps the user when remember is Y and clears it when it is N.
        service.operate(8, new String[]{"1", "ok"});
        assertEquals("zhang", ((java.util.Map<?, ?>) service.operate(27, "r")).get("account"));

        saveUser(serial(), "20001", "0", "N");
        service.operate(8, new String[]{"1", "ok"});
        assertEquals("nologin", service.operate(27, "r"));
    }

    @Test
    public void savesReadsAndRemovesPaymentData() {
        // Code 41 saves under CARD, code 43 under UPPAY, and code 42 reads by name. Code 44
        // removes one key and leaves the other; a removed key reads as an empty string.
        service.operate(41, "card-6222");
        service.operate(43, "uppay-1");
        assertEquals("card-6222", service.operate(42, "CARD"));
        assertEquals("uppay-1", service.operate(42, "UPPAY"));
        service.operate(44, "CARD");
        assertEquals("", service.operate(42, "CARD"));
        assertEquals("uppay-1", service.operate(42, "UPPAY"));
    }
}
