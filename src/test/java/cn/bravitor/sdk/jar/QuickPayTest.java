/*
 * Covers the quick-pay path, pay_way 1. With the cn.bravitor.sdk app installed, the app receives
 * the token map and a BackHandler while the SDK's plugin dialog shows. Without the app, a prompt
 * offers to download and install it or to use the SDK's own dialog. Download tests wait for got,
 * then check the progress text, the installer Intent and the file size. The last tests drive the
 * plugin dialog's buttons and the app's upgrade messages sent through BackHandler.
 */
package cn.bravitor.sdk.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class QuickPayTest extends Merchant {

    /**
     * The message got receives once a download completes and the installer is opened.
     */
    private static final String DOWNLOADED = "3001 {order_id=A-1001, result=用户已下载完插件，跳到安装界面}";

    private static void press(Dialog dialog, String label) {
        // Finds a Button by its exact label; a missing label makes find return null and the click
        // throw NullPointerException.
        find(dialog.getWindow().getDecorView(), v -> v instanceof Button && label.equals(((Button) v).getText().toString())).performClick();
        idle();
    }

    @Test
    public void theInstalledAppGetsTheTokenAndItsErrorFallsBackToTheOwnDialog() {
        // plugin.token is static, so it is cleared to avoid seeing a previous test's order.
        cn.bravitor.sdk.plugin.token = null;
        installQuickPayApp();
        String token = order();
        pay(token, "1");
        plugin own = await(() -> service.plugin);
        assertTrue(own.isShowing());
        assertEquals(token, cn.bravitor.sdk.plugin.token.get("token_id"));
        assertTrue(cn.bravitor.sdk.plugin.back instanceof BackHandler);
    }

    @Test
    public void withoutTheAppItDownloadsItAndOpensTheInstaller() {
        File apk = new File(config.PATH_APK, "bravitor.apk");
        // Deleted so the SDK must download the file rather than find it already in place.
        apk.delete();
        pay(order(), "1");
        Dialog prompt = dialogWith("安装快捷版");
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(DOWNLOADED), await(() -> got.isEmpty() ? null : got));

        // The progress text ends on a percentage starting with a nonzero digit, and the dialog is
        // closed once the download finishes.
        assertTrue(text(service.progress), text(service.progress).matches(".*加载中…【[1-9][0-9]*%】.*"));
        assertFalse(service.progress.isShowing());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());
        // The saved file must be complete, 64 × 1024 = 65536 bytes.
        assertEquals(64 * 1024, apk.length());
    }

    @Test
    public void aCancelledDownloadOpensNoInstaller() throws Exception {
        File apk = new File(config.PATH_APK, "bravitor.apk");
        apk.delete();
        service.orderInfo = map("mode", "0", "order_id", "A-1001");
        service.operate(11, "bravitor.apk");
        // Cancelling sets dlStop and interrupts the thread. The loop still waits for the full
        // file, and the extra sleep and idle give any late completion message time to arrive, so
        // the empty got and missing Intent mean something.
        shadowOf(service.progress).getOnCancelListener().onCancel(service.progress);
        while (apk.length() < 64 * 1024)
            Thread.sleep(20);
        Thread.sleep(100);
        idle();
        assertTrue(got.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theOwnDialogShowsTheOrderOpensTheCashierClosesAndAsksAgain() {
        String token = order();
        pay(token, "1");
        // The negative button picks the SDK's own dialog instead of installing the app.
        click(dialogWith("使用普通版"), DialogInterface.BUTTON_NEGATIVE);
        plugin own = await(() -> service.plugin);
        assertTrue(text(own).contains("月卡") && text(own).contains("600"));

        press(own, "立即支付");
        WebView page = (WebView) find(service.wapview.getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals(platform.url() + "/wap/pay?token_id=" + token, shadowOf(page).getLastLoadedUrl());

        // Close asks for confirmation; confirming hides both the plugin dialog and the cashier
        // window.
        press(own, "关闭");
        click(dialogWith("确定退出本次支付？"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(own.isShowing());
        assertFalse(service.wapview.isShowing());

        // Marking the order paid makes reget's status query return code 1, which reaches the
        // merchant as a success.
        platform.paid(token);
        own.reget();
        assertEquals(List.of("1 {order_id=A-1001, result=支付成功}"), await(() -> got.isEmpty() ? null : got));
    }

    @Test
    public void theAppsUpgradePromptsCancelOrDownload() {
        installQuickPayApp();
        pay(order(), "1");
        await(() -> service.plugin);

        // -998 and -999 reach BackHandler as what. -998's negative button reports a cancel to the
        // merchant, and -999's positive button starts the download.
        cn.bravitor.sdk.plugin.back.sendEmptyMessage(-998);
        click(dialogWith("取消升级"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("-998 {order_id=A-1001, result=用户取消本次支付}"), got);

        cn.bravitor.sdk.plugin.back.sendEmptyMessage(-999);
        click(dialogWith("使用旧版本"), DialogInterface.BUTTON_POSITIVE);
        await(() -> got.contains(DOWNLOADED));
    }
}
