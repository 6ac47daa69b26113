/*
 * Stand-in for the quick-pay app's entry class (package cn.bravitor.sdk), which the SDK loads from
 * that app when it is installed. It takes no payments: pay() answers "error", so the SDK uses its
 * own payment dialog. It keeps the SDK's Handler in `back`, through which the real app sends the
 * upgrade prompts (-999, -998).
 */
package cn.bravitor.sdk;

import android.app.Activity;
import android.os.Handler;

import java.util.LinkedHashMap;

public class plugin {

    public static Handler back;
    public static LinkedHashMap<String, String> token;

    public plugin(Activity context, Handler callback, Handler back) {
        plugin.back = back;
    }

    public String pay(LinkedHashMap<String, String> token) {
        plugin.token = token;
        return "error";
    }
}
