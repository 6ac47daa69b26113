/*
 * Drives one WAP payment from start to finish under Robolectric. It starts a local Platform
 * server, points the SDK at it through the bravitor.host system property, creates an order there
 * and pays its token through MainActivity with pay_way 2. It then waits for the SDK's cashier
 * dialog, reads the URL its WebView loaded, triggers a navigation to the return path, and waits
 * for the prompt the SDK shows next. await idles the main looper between polls, because the SDK's
 * dialogs and callbacks appear only once posted main-thread work runs.
 */
package com.example.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import platform.Platform;

/** Runs the merchant's side under Robolectric, as a phone would, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

    @Test
    public void run() throws Exception {
        Platform platform = new Platform();
        // Must be set before config is first loaded, because config reads bravitor.host into a
        // static final field once, at class initialisation.
        System.setProperty("bravitor.host", platform.url());
        String token = platform.order(Map.of("mch_id", "10001", "app_id", "20001", "order_id", "A-1001",
                "subject", "月卡", "remark", "30天", "quantity", "1", "price", "600", "total_fee", "600",
                "reserve", "-", "pay_type", "1"));
        System.out.println("platform at " + platform.url() + ", order token " + token);

        // Mounted external storage here, and a connected Wi-Fi network below, are set up before
        // the payment starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        activity.pay(token, "2");
        WebView cashier = await(() -> find(ShadowDialog.getLatestDialog(), WebView.class));
        String url = shadowOf(cashier).getLastLoadedUrl();
        System.out.println("the SDK opened the cashier window on " + url);

        Dialog window = ShadowDialog.getLatestDialog();
        // Gives the client the same URL with /wap/pay swapped for /wap/return, as if the page had
        // redirected there; web's client catches that path and queries the order status.
        shadowOf(cashier).getWebViewClient().shouldOverrideUrlLoading(cashier, url.replace("/wap/pay", "/wap/return"));
        // The window taken just before lets the poll tell the new prompt apart from the cashier
        // dialog, which stays the latest dialog until the SDK shows another.
        AlertDialog prompt = await(() -> ShadowDialog.getLatestDialog() != window ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        System.out.println("back from the page, the SDK says: " + shadowOf(prompt).getMessage());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper before each
     * try; the first non-null result is returned, otherwise the test fails.
     */
    private static <T> T await(java.util.function.Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = what.get();
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing came");
    }

    private static <T extends View> T find(Dialog dialog, Class<T> type) {
        // Null when no dialog has been shown yet, which keeps await polling.
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first search, root included, returning the first view of the requested type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
