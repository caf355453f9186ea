package com.solrivex.cast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import updateserver.UpdateServer;

/** Starts the app as the system does and drives it through its views, keys and page bridge. */
final class Harness {
    private Harness() {}

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity start() {
        return launch().get();
    }

    /** MainActivity's layers, bottom to top: 0 player and page, 1 update modal, 2 settings overlay. */
    static View layer(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static View playerView(Activity activity) {
        return ((ViewGroup) layer(activity, 0)).getChildAt(0);
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) layer(activity, 0)).getChildAt(1);
    }

    static MainActivity.PageBridge bridge(Activity activity) {
        return (MainActivity.PageBridge) shadowOf(webView(activity)).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** The shown view whose text or description is exactly text, or null. */
    static View find(View view, String text) {
        if (!view.isShown()) return null;
        boolean match = text.equals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && text.equals(((TextView) view).getText().toString()));
        if (match) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the text, as OK on a focused tile does. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("not shown: " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** A remote's D-pad key through the window, whose focus search moves focus when no view takes it. */
    static void dpad(Activity activity, int keyCode) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** Lets posted work and the open/close animations finish. */
    static void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Idles the main looper in steps, with short real sleeps for the background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Real time for background threads, with the main looper idled meanwhile. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** The update-server stand-in on this machine's port 443, serving a new folder for each test. */
    static final class UpdateSite extends ExternalResource {
        Path folder;
        UpdateServer server;

        @Override
        protected void before() throws Exception {
            folder = Files.createTempDirectory("update-site");
            server = new UpdateServer(folder, Paths.get(System.getProperty("stub.keystore")),
                    System.getProperty("stub.password").toCharArray(), 443);
        }

        @Override
        protected void after() {
            server.close();
        }

        void put(String path, byte[] bytes) throws Exception {
            Path file = folder.resolve(path);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        }

        void putVersion(String json) throws Exception {
            put("cast/app-version.json", json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
