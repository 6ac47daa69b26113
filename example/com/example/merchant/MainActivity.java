/*
 * Wires a merchant Activity to the payment SDK. onCreate builds a Pay, the merchant's subclass of
 * service, from this Activity and a main-looper Handler. pay() later builds an order map from a
 * platform token and passes it to the SDK's bravitor entry point. The Handler only prints each
 * message's what and obj, so results appear on standard output.
 */
package com.example.merchant;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedHashMap;

import cn.bravitor.sdk.jar.service;

/** A merchant's Activity: it hands the SDK itself and a Handler, then pays with an order's token. */
public class MainActivity extends Activity {

    /** The merchant's subclass of the SDK's service. */
    static class Pay extends service {
        Pay(Activity context, Handler callback) {
            super(context, callback);
        }

        void start(LinkedHashMap<String, String> order) {
            bravitor(order);
        }
    }

    private Pay pay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so messages the SDK sends back are handled on the UI thread.
        pay = new Pay(this, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("merchant's Handler got (" + msg.what + ", " + msg.obj + ")");
            }
        });
    }

    /** Pays the order behind token: pay_way 1 is quick pay, any other is WAP. */
    public void pay(String token, String payWay) {
        LinkedHashMap<String, String> order = new LinkedHashMap<>();
        order.put("token_id", token);
        // Mode "0" selects the first entry of config's host arrays.
        order.put("mode", "0");
        order.put("pay_type", "1");
        order.put("pay_way", payWay);
        order.put("banner", "Example");
        pay.start(order);
    }
}
