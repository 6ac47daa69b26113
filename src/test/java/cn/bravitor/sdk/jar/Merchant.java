/*
 * Base class for the SDK tests. One Platform server starts when this class loads, and its URL goes
 * into bravitor.host before config is read. Before each test, a fresh Activity with mounted
 * storage and Wi-Fi gets a new service whose Handler records every message in got as "what obj".
 * The helpers create orders on the platform, toggle the network, install the quick-pay package,
 * and poll or inspect dialogs, toasts and view trees, idling the main looper so that work the SDK
 * posts actually runs.
 */
package cn.bravitor.sdk.jar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import platform.Platform;

/** A merchant app on a phone (network connected, storage mounted) with its subclass of service, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class Merchant {

    /**
     * Static, so every test class shares one server and the property is set before any test
     * touches config, whose host is fixed once loaded.
     */
    static final Platform platform = start();

    Activity activity;
    service sdk;
    /** what the merchant's Handler got, as "code result" */
    final List<String> got = new ArrayList<>();

    private static Platform start() {
        try {
            Platform started = new Platform();
            System.setProperty("bravitor.host", started.url());
            return started;
        } catch (IOException e) {
            // Wrapped because a static initializer can't throw the checked IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void merchantApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        network(true);
        // service keeps these windows in static fields; without clearing them, a window left by an
        // earlier test would still be seen.
        service.wapview = null;
        service.plugin = null;
        // Built as an anonymous subclass, the way a merchant supplies its own subclass of service.
        sdk = new service(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + " " + msg.obj);
            }
        }) {};
    }

    void network(boolean connected) {
        // Setting the active network info to null is how the connectivity shadow reports being
        // offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    void installQuickPayApp() {
        PackageInfo app = new PackageInfo();
        // A package named cn.bravitor.sdk is what the SDK's quick-pay app lookups find.
        app.packageName = "cn.bravitor.sdk";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(activity.getPackageManager()).installPackage(app);
    }

    /** a merchant's order on the platform, with fields changed by key, value pairs; its token */
    static String order(String... changes) {
        LinkedHashMap<String, String> order = map("mch_id", "10001", "app_id", "20001", "order_id", "A-1001",
                "subject", "月卡", "remark", "30天", "quantity", "1", "price", "600", "total_fee", "600", "reserve", "-", "pay_type", "1");
        // changes are key, value pairs that overwrite the defaults; order("mch_id", "12ab") keeps
        // every field except mch_id.
        order.putAll(map(changes));
        return platform.order(order);
    }

    void pay(String token, String payWay) {
        // Mode "0" selects URL_HOST[0], which is this class's Platform URL.
        sdk.bravitor(map("token_id", token, "mode", "0", "pay_type", "1", "pay_way", payWay, "banner", "Example"));
    }

    static LinkedHashMap<String, String> map(String... pairs) {
        // An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
        // Insertion order is kept, which query strings and toString comparisons depend on.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** idles the main looper until what gives something */
    static <T> T await(Supplier<T> what) {
        // Polls up to 200 times, 25 ms apart, about five seconds. Null and Boolean.FALSE both mean
        // "not yet", so a boolean supplier is awaited until it turns true.
        for (int i = 0; i < 200; i++) {
            idle();
            T found = what.get();
            if (found != null && !Boolean.FALSE.equals(found))
                return found;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("nothing came");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** the latest dialog once its text has words */
    static Dialog dialogWith(String words) {
        // Looks only at the latest dialog, so an older dialog with these words stops matching once
        // another dialog is shown.
        return await(() -> dialog() != null && text(dialog()).contains(words) ? dialog() : null);
    }

    static String toast() {
        // Gives an empty string rather than null when no toast was shown, so equality checks fail
        // instead of throwing.
        return ShadowToast.getLatestToast() == null ? "" : text(ShadowToast.getLatestToast().getView());
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    /** the texts of a view's TextViews, joined by "|" */
    static String text(View view) {
        // A TextView ends the descent there; Buttons are TextViews, so their labels are included
        // too.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.add(text(((ViewGroup) view).getChildAt(i)));
        // Leaves without text contribute empty strings, so runs of | can appear; callers only use
        // contains.
        return String.join("|", texts);
    }

    static View find(View view, Predicate<View> which) {
        // Depth-first and root first, returning the first view the predicate accepts, or null.
        if (which.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), which);
                if (found != null)
                    return found;
            }
        return null;
    }
}
