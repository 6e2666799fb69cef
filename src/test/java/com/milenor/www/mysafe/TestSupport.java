package com.milenor.www.mysafe;

import static org.junit.Assert.fail;

import com.milenor.www.mysafe.commonUtils.HttpUtils;

import android.graphics.Rect;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stubserver.VendorServer;

/** What the tests share: the server stand-in at the address the build gives the app, and waiting for the app. */
public final class TestSupport {
    private static VendorServer server;

    private TestSupport() {
    }

    /** The server stand-in on the port of the Maven property mysafe.server, started once per JVM. */
    public static synchronized VendorServer server() throws Exception {
        if (server == null) {
            int port = java.net.URI.create(HttpUtils.HTTP_URL).getPort();
            try {
                server = VendorServer.start(port);
            } catch (BindException e) {
                throw new IllegalStateException("port " + port + " is taken", e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds: the app's network answers arrive on other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Whether a person can bring the whole view onto the screen (Robolectric's 320x470 dp), scrolling where the screen scrolls. */
    public static boolean reachable(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ShadowLooper.idleMainLooper();
        Rect shown = new Rect();
        boolean seen = view.getGlobalVisibleRect(shown);
        // the height it asks for: views above it may have squeezed it
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.requestLayout();
        return seen && shown.width() == view.getWidth() && shown.height() == view.getMeasuredHeight();
    }

    /** Waits until HttpUtils has no request in flight, so that one test's requests don't reach the next. */
    public static void waitForRequests() throws Exception {
        Field current = HttpUtils.class.getDeclaredField("currentRequestBean");
        current.setAccessible(true);
        waitUntil("the app's requests", () -> {
            try {
                return current.get(HttpUtils.getInstance()) == null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
