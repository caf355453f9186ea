/*
 * Static helpers shared by the code-built views. They cover ARGB colour constants, dp-to-pixel
 * conversion and fresh Drawables built on each call. One helper turns D-pad focus state into a
 * filled, white-ringed tile. getWifiIpAddress tries WifiManager first, then scans wired
 * interfaces, and falls back to a fixed text.
 */
package com.solrivex.cast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Shared sizes, colours and backgrounds of the code-built views, and the device's IP address.
 */
public final class UiHelper {

    /**
     * Alpha 46 of 255, about 18% white: the translucent glass fill.
     */
    public static final int COLOR_SURFACE_GLASS = Color.argb(46, 255, 255, 255);
    public static final int COLOR_TEXT_PRIMARY = Color.parseColor("#F2F2F7");
    public static final int COLOR_TEXT_MUTED = Color.parseColor("#B0B8C8");
    public static final int COLOR_BTN_FOCUSED = Color.parseColor("#0A84FF");
    public static final int COLOR_GREEN = Color.parseColor("#30D158");
    public static final int COLOR_ACCENT_RED = Color.parseColor("#FF453A");
    public static final int COLOR_ACCENT_PINK = Color.parseColor("#FF375F");

    private UiHelper() {}

    /**
     * Rounds value times density. At density 2.0, 12 gives 24 px; at 1.5, 3 gives 4.5, which
     * rounds to 5.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Dims whatever lies behind the settings overlay. */
    public static Drawable createOverlayBackdropDrawable() {
        // Alpha 150 of 255, about 59% black.
        return new ColorDrawable(Color.argb(150, 0, 0, 0));
    }

    /** The update modal's full-screen background. */
    public static Drawable createCastBackgroundDrawable() {
        // Runs top to bottom, from a near-opaque dark blue-grey to an almost opaque near-black.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(235, 28, 28, 38), Color.argb(245, 8, 8, 12)});
    }

    /** A rounded rectangle; a stroke width of 0 draws no border. */
    public static GradientDrawable createGlassRect(Context context, int radiusDp, int fillColor,
                                                   int strokeWidthDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setColor(fillColor);
        // Only a positive width adds a stroke; 0 or a negative width leaves strokeColor unused.
        if (strokeWidthDp > 0) drawable.setStroke(dp(context, strokeWidthDp), strokeColor);
        return drawable;
    }

    public static void applyGlassCardStyle(View view, Context context, int radiusDp, int fillColor,
                                           int elevationDp) {
        // Every card gets the same 1 dp border in white at alpha 38.
        view.setBackground(createGlassRect(context, radiusDp, fillColor, 1, Color.argb(38, 255, 255, 255)));
        view.setElevation(dp(context, elevationDp));
    }

    /**
     * Makes the view a D-pad target: focusable and clickable, filled with focusedColor and ringed
     * in white while it has focus.
     */
    public static void applyFocusableTileStyle(View view, Context context, int radiusDp, int normalColor,
                                               int focusedColor) {
        // StateListDrawable uses the first entry whose states match, in the order added. A view
        // both focused and pressed therefore shows the focused ring. The empty state set matches
        // everything, so it must stay last.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                createGlassRect(context, radiusDp, focusedColor, 2, Color.WHITE));
        states.addState(new int[]{android.R.attr.state_pressed},
                createGlassRect(context, radiusDp, focusedColor, 0, 0));
        states.addState(new int[]{}, createGlassRect(context, radiusDp, normalColor, 0, 0));
        view.setBackground(states);
        // Focusable so the D-pad can land on it; clickable so OK on it runs performClick.
        view.setFocusable(true);
        view.setClickable(true);
    }

    /**
     * The IPv4 address on Wi-Fi, else on a wired (eth) interface. Never null: with no address the
     * text has no dot.
     */
    public static String getWifiIpAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            // 0 covers a missing service, no connection info or no Wi-Fi address, and moves on to
            // the wired scan.
            int ip = info != null ? info.getIpAddress() : 0;
            if (ip != 0) {
                // WifiInfo holds the address little-endian.
                return String.format(Locale.US, "%d.%d.%d.%d",
                        ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skips interfaces that are down, loopback, or named without an "eth" prefix. The
                // first IPv4 address on the first matching interface wins; IPv6 addresses are
                // passed over.
                if (!nif.isUp() || nif.isLoopback() || !nif.getName().startsWith("eth")) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        // Reached when Wi-Fi gives 0 and no wired interface has IPv4, or when any of the lookups
        // throws.
        return "Không có mạng";
    }
}
