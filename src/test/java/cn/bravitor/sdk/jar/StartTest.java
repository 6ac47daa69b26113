/*
 * Checks what the Merchant setup leaves behind: the service holds the activity's screen size,
 * operate(46, ...) answers in the platform's encoded form, and service.log reaches System.out only
 * while sdk.setlog(true) is on.
 */
package cn.bravitor.sdk.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import platform.Platform;

public class StartTest extends Merchant {

    @Test
    public void startLoadsTheLibraryReadsTheScreenAndLogsOnRequest() {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, service.width);
        assertEquals(screen.heightPixels, service.height);
        // Platform.design undoes Base64 and then hex AES, so this holds only if operate returns
        // the text in exactly that encoding.
        assertEquals("中文", Platform.design((String) service.operate(46, "中文")));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            sdk.setlog(false);
            service.log("quiet line");
            sdk.setlog(true);
            service.log("log line");
        } finally {
            // This is restored in finally so that a failing log call doesn't leave later tests
            // printing into this buffer or still logging.
            System.setOut(out);
            sdk.setlog(false);
        }
        assertTrue(printed.toString().contains("log line"));
        assertFalse(printed.toString().contains("quiet line"));
    }
}
