/*
 * Checks service.operate's helper codes one at a time against the local Platform server. Areas
 * covered: query-string building and parsing, map and JSON conversions, native crypto in both
 * directions, fallbacks for foreign or broken input, device and network facts, fetching and
 * opening pages, images and the quick-pay app's resources, and toasts, alerts and the progress
 * dialog. Each test runs on the fresh Activity and service that Merchant sets up.
 */
package cn.bravitor.sdk.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import platform.Platform;

public class HelpersTest extends Merchant {

    /**
     * Mixes Chinese, URL-reserved characters and an emoji outside the Basic Multilingual Plane, so
     * an encoding that handles only ASCII or two-byte characters would fail to round-trip it.
     */
    private static final String TEXT = "支付 token=abc&x=1 😀";

    @Test
    public void buildsAndParsesTheProtocolsText() throws Exception {
        // Code 5 joins a map into a query string with a leading &, URL-encoding values as UTF-8: 中
        // becomes %E4%B8%AD, the space becomes + and * becomes %2A.
        assertEquals("&a=1&b=%E4%B8%AD+%2A", service.operate(5, map("a", "1", "b", "中 *")));
        // Code 23 parses the other way, decoding %21 to ! and keeping an empty value as an empty
        // string.
        assertEquals("{code=1, message=ok!, x=}", String.valueOf(service.operate(23, "code=1&message=ok%21&x=")));
        List<ContentValues> rows = (List<ContentValues>) service.operate(24, "[{\"a\":\"1\"},{\"b\":\"2\"}]");
        assertEquals("1", rows.get(0).getAsString("a"));
        assertEquals("2", rows.get(1).getAsString("b"));
        assertEquals("{'a':'1','b':'2'}", service.operate(37, map("a", "1", "b", "2")));
        // Code 30 drops tmp_key and tmp_value and puts tmp_value under the key that tmp_key names,
        // so x=1 becomes x=3 and moves after y.
        assertEquals("{y=2, x=3}", String.valueOf(service.operate(30, map("x", "1", "y", "2", "tmp_key", "x", "tmp_value", "3"))));
        assertEquals("中文", service.operate(21, net.iharder.Base64.encodeObject("中文")));
    }

    @Test
    public void cryptoWorksBothWaysWithThePlatform() throws Exception {
        // Each pair runs one direction in the SDK and the other on the platform, so both sides
        // must agree. Code 46 encrypts what Platform.design decrypts, and code 15 decrypts
        // Platform.ensign; codes 35 and 33 do the same for the second cipher.
        assertEquals(TEXT, Platform.design((String) service.operate(46, TEXT)));
        assertEquals(TEXT, service.operate(15, Platform.ensign(TEXT)));
        assertEquals(TEXT, Platform.deaes((String) service.operate(35, TEXT)));
        assertEquals(TEXT, service.operate(33, Platform.ensign2(TEXT)));
        // Code 16 must produce the platform's signature, and codes 47 and 48 are plain standard
        // Base64 over UTF-8 bytes.
        assertEquals(Platform.sign(TEXT), service.operate(16, TEXT));
        String base64 = Base64.getEncoder().encodeToString(TEXT.getBytes(StandardCharsets.UTF_8));
        assertEquals(base64, service.operate(47, TEXT));
        assertEquals(TEXT, service.operate(48, base64));
    }

    @Test
    public void foreignOrBrokenAnswersFallBack() {
        String retval = "YmU2MWY0ZWVmNjFhYmY5YzMxYjMxMzJmYzY3NjM3Mjc4YTEwNTMzNjdiYWFmNmY4ODQ5OGRjY2VjNGYxNjIxNDU3NmRhNGI2NzYxOTc3OGRlZjZlZjQ0YTc4NzRjYzVh";
        // Input that is valid Base64 but not produced by ensign, a non-Base64 string, and Base64
        // of two ASCII bytes must each give null rather than throw; the same holds for code 33
        // with a short input.
        assertNull(service.operate(15, retval));
        assertNull(service.operate(15, "not base64!"));
        assertNull(service.operate(15, Base64.getEncoder().encodeToString("zz".getBytes(StandardCharsets.US_ASCII))));
        assertNull(service.operate(33, "0123"));

        // A reply without a code field comes back from the parser with code -1.
        assertEquals("-1", ((LinkedHashMap<?, ?>) service.operate(23, "a=1&b=2")).get("code"));

        network(false);
        service.orderInfo = map("mode", "0", "token_id", order());
        // With no active network, code 1 answers with a 6001 reply text instead of the platform's
        // response.
        assertEquals("code=6001&message=网络异常，请检查网络！", service.operate(1, map("action", "get_order_status")));
    }

    /** an Activity of a class under cn.bravitor.sdk */
    public static class Inside extends Activity {
    }

    @Test
    public void operateRefusesAnActivityUnderTheSdksPackage() {
        // Code 12 gives "8" for the merchant's Activity, but gives null once a service is built on
        // an Activity whose class lies under cn.bravitor.sdk.
        assertEquals("8", service.operate(12, null));
        // Only the constructor matters here: it replaces the Activity that the static operate
        // works with.
        new service(Robolectric.buildActivity(Inside.class).setup().get(), new Handler(Looper.getMainLooper())) {};
        assertNull(service.operate(12, null));
    }

    @Test
    public void tellsTheDeviceAndNetwork() {
        // Code 0 is 1 when a network is connected and -1 when there is no active network.
        assertEquals(1, service.operate(0, null));
        network(false);
        assertEquals(-1, service.operate(0, null));
        assertEquals("8", service.operate(12, null));
        String serial = (String) service.operate(14, null);
        // The serial is one of six two-letter prefixes, a dash, then lowercase hex digits.
        assertTrue(serial, serial.matches("(im|sn|is|mc|wf|pn)-[0-9a-f]+"));
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        String phone = (String) service.operate(28, null);
        // Code 28's phone description must contain av=8, the screen as width|height in pixels, and
        // the same serial that code 14 returns.
        assertTrue(phone, phone.contains("av=8") && phone.contains("dm=" + screen.widthPixels + "|" + screen.heightPixels)
                && phone.contains("sl=" + serial));
    }

    @Test
    public void fetchesOpensAndClosesAsAsked() {
        String token = order();
        service.orderInfo = map("mode", "0", "token_id", token, "order_id", "A-1001");
        LinkedHashMap<String, String> curl = map("curl_url", platform.url() + "/wap/pay?token_id=" + token, "curl_method", "get");
        // Code 22 performs the request given by curl_url and curl_method and returns the body,
        // here the cashier page naming the order's subject.
        assertTrue(((String) service.operate(22, curl)).contains("月卡"));

        assertEquals(service.orderInfo, service.operate(45, null));
        // Code 45 returns orderInfo itself. Code 32 opens a web window on the given URL, which
        // overrides the order's cashier URL, and code 40 hides it.
        service.operate(32, platform.url() + "/wap/other");
        WebView page = (WebView) find(service.wapview.getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals(platform.url() + "/wap/other", shadowOf(page).getLastLoadedUrl());
        service.operate(40, null);
        assertFalse(service.wapview.isShowing());
    }

    @Test
    public void readsImagesAndTheQuickPayAppsResources() {
        // Code 3 turns a .9.png name into a NinePatchDrawable; for an unknown name it falls back
        // to a bitmap whose first pixel is opaque 0xff1f3a5f.
        assertTrue(service.operate(3, "sb.9.png") instanceof NinePatchDrawable);
        BitmapDrawable missing = (BitmapDrawable) service.operate(3, "missing.png");
        assertEquals(0xff1f3a5f, missing.getBitmap().getPixel(0, 0));

        // Before the cn.bravitor.sdk package is installed, the class lookup (18) and the resource
        // lookup (17) give null. Afterwards they give the class and resource id 0.
        assertNull(service.operate(18, "cn.bravitor.sdk.plugin"));
        assertNull(service.operate(17, map("type", "drawable", "name", "icon")));
        installQuickPayApp();
        assertEquals(cn.bravitor.sdk.plugin.class.getName(), ((Class<?>) service.operate(18, "cn.bravitor.sdk.plugin")).getName());
        assertEquals(0, service.operate(17, map("type", "drawable", "name", "icon")));
    }

    @Test
    public void showsToastsAlertsAndTheProgressDialog() {
        // Code 4 URL-decodes its text before toasting it. Codes 29 and 34 show alerts whose
        // confirm neither messages the merchant nor finishes the Activity.
        service.operate(4, "已%E5%8F%96消");
        assertEquals("已取消", toast());
        service.operate(29, "提示一");
        click(dialogWith("提示一"), DialogInterface.BUTTON_POSITIVE);
        service.operate(34, "提示二");
        click(dialogWith("提示二"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(got.isEmpty());
        assertFalse(activity.isFinishing());

        // Code 19 shows the shared progress dialog with the given text, and code 20 hides it.
        service.operate(19, "请稍候");
        assertTrue(service.progress.isShowing());
        assertTrue(text(service.progress).contains("请稍候"));
        service.operate(20, null);
        assertFalse(service.progress.isShowing());
    }
}
