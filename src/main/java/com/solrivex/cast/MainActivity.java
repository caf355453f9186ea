/*
 * Builds a layered screen and routes traffic between its layers. A stage holds the native player
 * view under a transparent WebView, with the update modal above it and the settings overlay on
 * top. The page drives the player through PageBridge. The player reports back through Callback,
 * which becomes guarded calls to window functions. Each key-down goes first to the update modal,
 * then to the overlay, and only then to the menu shortcut and normal dispatch. Resume goes to the
 * update manager, while pause and destroy go to the player.
 */
package com.solrivex.cast;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;

/**
 * The receiver page in a WebView over the native player layer, with the update modal and the
 * settings overlay on top. The page drives the player through the bridge registered as
 * BRIDGE_NAME.
 */
public class MainActivity extends Activity
        implements OverlayMenuController.Actions, NativePlayerController.Callback {

    /**
     * Loaded once in onCreate; reload and clear-cache reload the current page.
     */
    static final String RECEIVER_URL = "https://appcast.example/receiver/";
    /**
     * The JavaScript global name of PageBridge; Harness looks the interface up by this same name.
     */
    static final String BRIDGE_NAME = "DVACastNative";

    private WebView webView;
    private NativePlayerController player;
    private UpdateManager updateManager;
    private OverlayMenuController overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Transparent, so the native video shows under the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl below, so the page already finds the bridge on its first load.
        webView.addJavascriptInterface(new PageBridge(), BRIDGE_NAME);
        // The player gets the WebView's user agent and this activity as its Callback.
        player = new NativePlayerController(this, webView.getSettings().getUserAgentString(), this);

        FrameLayout stage = new FrameLayout(this);
        // Child order is z-order: the player is added first, so it draws under the page.
        stage.addView(player.getView(), matchParent());
        stage.addView(webView, matchParent());
        // Built before the overlay, whose constructor already asks for the version.
        updateManager = new UpdateManager(this);
        overlay = new OverlayMenuController(this, stage, this);

        FrameLayout root = new FrameLayout(this);
        root.addView(stage, matchParent());
        // Root children must stay in this order (0 stage, 1 update modal, 2 overlay);
        // Harness.layer picks layers by these indexes.
        root.addView(updateManager.getView(), matchParent());
        root.addView(overlay.getView(), matchParent());
        setContentView(root);

        webView.loadUrl(RECEIVER_URL);
        // false for the start-up check; onCheckUpdates passes true when asked from the menu.
        updateManager.checkForUpdates(false);
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // A handler returning true ends dispatch, so while the modal takes a key neither the
            // overlay nor the page sees it.
            if (updateManager.handleKeyDown(keyCode, event) || overlay.handleKeyDown(keyCode, event)) return true;
            // A repeat count above 0 means the key auto-repeated, so OK is being held. A plain OK
            // press has repeat 0 and falls through to the page.
            boolean okHeld = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && event.getRepeatCount() > 0;
            if (keyCode == KeyEvent.KEYCODE_MENU || okHeld) {
                overlay.show();
                return true;
            }
        }
        // Key-ups and unclaimed key-downs take normal dispatch to the focused view, usually the
        // WebView.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateManager.onHostResume();
    }

    @Override
    protected void onPause() {
        // The player is paused before super.onPause.
        player.onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing the player ends its playback thread; PlayerBridgeTest waits for that thread to
        // go after destroy.
        player.release();
        super.onDestroy();
    }

    // ── NativePlayerController.Callback ──

    @Override
    public void onNativeEvent(String snapshotJson) {
        // The JSON is spliced in raw, so it must be a valid JavaScript object literal.
        callPage("onNativePlayerEvent", snapshotJson);
    }

    @Override
    public void onNativeVisibilityChanged(boolean visible) {
        callPage("onNativePlayerVisibility", String.valueOf(visible));
    }

    /** Calls window.name(argument) when the page defines it. */
    private void callPage(String name, String argument) {
        // The && guard makes the call a no-op when the page lacks the function. An empty argument
        // gives a call with no arguments. For example, name onNativePlayerVisibility with "false"
        // becomes "window.onNativePlayerVisibility && window.onNativePlayerVisibility(false)". The
        // result is dropped because the callback is null.
        webView.evaluateJavascript("window." + name + " && window." + name + "(" + argument + ")", null);
    }

    // ── OverlayMenuController.Actions ──

    @Override
    public void onReloadPage() {
        // Media stops first so the player layer does not keep playing under the reloaded page.
        player.stopMedia();
        webView.reload();
    }

    @Override
    public void onOpenSubtitleSettings() {
        callPage("openSubtitleSettings", "");
    }

    @Override
    public void onClearCache() {
        // true also clears the WebView's disk cache; the app cache folder is emptied next, then
        // the page reloads.
        webView.clearCache(true);
        deleteContents(getCacheDir());
        webView.reload();
        Toast.makeText(this, "Đã dọn bộ nhớ đệm", Toast.LENGTH_SHORT).show();
    }

    /**
     * Depth first: a folder is emptied before its own delete, because File.delete does not remove
     * a non-empty folder. dir itself is kept. listFiles gives null for a non-folder or a read
     * error, which ends that branch.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    @Override
    public void onCheckUpdates() {
        updateManager.checkForUpdates(true);
    }

    @Override
    public void onFetchHistory(Runnable onSuccess) {
        updateManager.fetchHistoryAsync(onSuccess);
    }

    @Override
    public String getVersionName() {
        return updateManager.getLocalVersionName();
    }

    @Override
    public long getVersionCode() {
        return updateManager.getLocalVersionCode();
    }

    /**
     * The page's calls arrive on a background thread. snapshot() answers at once from the
     * player's volatile cache; every other call runs on the main thread.
     */
    public class PageBridge {
        @JavascriptInterface
        public void load(String url, String contentType, double startSeconds, boolean startPaused,
                         boolean startMuted, double speed) {
            // JavaScript numbers arrive as double; the speed is narrowed to float for the player.
            runOnUiThread(() -> player.loadMedia(url, contentType, startSeconds, startPaused, startMuted, (float) speed));
        }

        @JavascriptInterface
        public void play() { runOnUiThread(player::play); }

        @JavascriptInterface
        public void pause() { runOnUiThread(player::pause); }

        @JavascriptInterface
        public void seek(double seconds) { runOnUiThread(() -> player.seekTo(seconds)); }

        @JavascriptInterface
        public void mute(boolean muted) { runOnUiThread(() -> player.setMuted(muted)); }

        @JavascriptInterface
        public void rate(double speed) { runOnUiThread(() -> player.setPlaybackRate((float) speed)); }

        /** true fills the screen (crops), false fits the whole picture. */
        @JavascriptInterface
        public void fill(boolean fill) { runOnUiThread(() -> player.setResizeMode(fill)); }

        @JavascriptInterface
        public void stop() { runOnUiThread(player::stopMedia); }

        @JavascriptInterface
        public String snapshot() { return player.getSnapshotJson(); }

        /**
         * Goes through the same overlay.show as the menu key; OverlayTest opens it this way.
         */
        @JavascriptInterface
        public void openSettings() { runOnUiThread(overlay::show); }
    }
}
