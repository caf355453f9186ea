/*
 * Builds a settings overlay entirely in code and switches it between a settings view and a
 * release-history view inside one card. The constructor builds the whole view tree once, hidden.
 * The host attaches getView() and then drives it through show(), hide() and handleKeyDown(). Each
 * show() resets to the settings view, re-reads the network address, the auto-start preference and
 * the current release date, blurs the background view on API 31+, and animates the card in. Most
 * tiles call hide() and then an Actions callback. The changelog card opens the history view, which
 * lists UpdateHistoryStore entries and rebuilds that list when onFetchHistory reports back. The
 * showing and showingHistory flags gate key handling and that late refresh.
 */
package com.solrivex.cast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Native Settings overlay with two views:
 *   settings — Network info, 2×2 action tiles (Reload / Cache / AutoStart / Update),
 *              subtitle settings tile, Changelog navigator card, and a hint line.
 *   history  — Scrollable list of past release entries
 *              (version badge, date, title, change lines per entry).
 *
 * On API 31+ the background view behind this panel is blurred while it is showing.
 */
public class OverlayMenuController {

    /** External side-effects that the hosting Activity needs to perform. */
    public interface Actions {
        /**
         * Called by the reload tile only after hide() has run, so isShowing() is already false
         * when it runs; the same order holds for onClearCache, onCheckUpdates and
         * onOpenSubtitleSettings.
         */
        void onReloadPage();
        void onOpenSubtitleSettings();
        void onClearCache();
        void onCheckUpdates();
        /** Requests the update history; the callback refreshes the history list. */
        void onFetchHistory(Runnable onSuccess);
        /**
         * Read when the version pill is built in the constructor and again on every show() for the
         * changelog badge, so the pill keeps the value from construction time.
         */
        String getVersionName();
        /**
         * Compared with each history entry's versionCode to choose the current or newer tag, and
         * passed to UpdateHistoryStore to find the current release date.
         */
        long getVersionCode();
    }

    private final Context context;
    private final Actions actions;
    /**
     * May be null; every use checks for null first, so no blur is applied and no fallback focus
     * target exists in that case.
     */
    private final View backgroundToBlur;

    /**
     * Outermost view handed to the host; it starts GONE and acts as a dimmed backdrop that closes
     * the overlay when tapped.
     */
    private FrameLayout overlayRoot;
    private LinearLayout mainCard;
    private LinearLayout settingsSection;
    private LinearLayout historySection;
    private ScrollView historyScrollView;
    private LinearLayout historyListContainer;

    /**
     * ipValueView and adbHintView are filled only by refreshNetworkInfo(), which runs on each
     * show(), so they can be stale while the overlay stays open.
     */
    private TextView ipValueView;
    private TextView adbHintView;
    private TextView autoStartBadge;
    private TextView changelogBadge;

    /**
     * Its generated id is the Down target of closeBtn after returning from the history view, and
     * it receives focus at that point.
     */
    private View tileChangelog;   // card that opens history view
    /**
     * Kept as a field because show() points closeBtn's Down focus back at it each time the overlay
     * opens.
     */
    private View cacheTile;
    private TextView headerTitleTv;
    private TextView headerSubTv;

    private FrameLayout backBtn;  // visible only in history view
    private FrameLayout closeBtn;

    /**
     * True from show() until hide(). It guards both methods against repeated calls, and the
     * history refresh and handleKeyDown check it.
     */
    private boolean showing = false;
    /**
     * True only while the history section is visible. Back/Escape reads it to choose between
     * returning to settings and closing.
     */
    private boolean showingHistory = false;
    /**
     * Whatever had focus in the window when show() ran; hide() gives focus back to it after the
     * fade-out.
     */
    private View previouslyFocused;
    /**
     * Set to the reload tile in buildUi(); show() posts a focus request to it so D-pad input
     * starts on the top-left tile.
     */
    private View firstTile;

    /**
     * Builds every view up front, so nothing is laid out or focused until the host adds getView()
     * to its hierarchy and calls show().
     */
    public OverlayMenuController(Context context, View backgroundToBlur, Actions actions) {
        this.context = context;
        this.backgroundToBlur = backgroundToBlur;
        this.actions = actions;
        buildUi();
    }

    /**
     * show() captures the previous focus through getRootView() of this view, so it should be
     * attached to the window before show() is called.
     */
    public View getView() { return overlayRoot; }
    public boolean isShowing() { return showing; }

    private void buildUi() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A zero or negative metric would make every size below collapse, so fixed dp fallbacks
        // are used in its place.
        int screenW = dm.widthPixels > 0 ? dm.widthPixels : UiHelper.dp(context, 960);
        int screenH = dm.heightPixels > 0 ? dm.heightPixels : UiHelper.dp(context, 540);
        // The panel takes the smaller of the dp(640) value and 90% of the screen width. On a
        // 1920-pixel-wide screen, 90% is 1728 pixels, and the dp(640) result wins whenever it is
        // below that.
        int panelWidth = Math.min(UiHelper.dp(context, 640), Math.round(screenW * 0.90f));
        // Caps the history list height at the smaller of the dp(300) value and 54% of the screen
        // height. For a 1080-pixel-high screen the percentage gives round(583.2) = 583 pixels.
        int historyListMaxH = Math.min(UiHelper.dp(context, 300), Math.round(screenH * 0.54f));

        overlayRoot = new FrameLayout(context);
        overlayRoot.setVisibility(View.GONE);
        overlayRoot.setBackground(UiHelper.createOverlayBackdropDrawable());
        // Being clickable lets the backdrop receive taps outside the card; mainCard is also
        // clickable, so taps on the card are consumed there and do not reach this hide() listener.
        overlayRoot.setClickable(true);
        // Not focusable, so D-pad focus lands on the tiles and header buttons rather than on the
        // backdrop.
        overlayRoot.setFocusable(false);
        // Clipping is turned off here and on the nested containers so that children drawing beyond
        // their bounds are not cut off at any level.
        overlayRoot.setClipChildren(false);
        overlayRoot.setClipToPadding(false);
        overlayRoot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hide(); }
        });

        // Wraps the panel so the settings view can still scroll on screens shorter than the card.
        ScrollView contentScrollView = new ScrollView(context);
        contentScrollView.setVerticalScrollBarEnabled(false);
        contentScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentScrollView.setClipChildren(false);
        contentScrollView.setClipToPadding(false);

        // The width is fixed to the computed panelWidth while the height follows content;
        // Gravity.CENTER centres the panel in the backdrop.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
            panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlayParams.setMargins(
            UiHelper.dp(context, 16),
            UiHelper.dp(context, 12),
            UiHelper.dp(context, 16),
            UiHelper.dp(context, 12));

        FrameLayout panelFrame = new FrameLayout(context);
        panelFrame.setClipChildren(false);
        panelFrame.setClipToPadding(false);
        int innerPad = UiHelper.dp(context, 6);
        // The padding around mainCard leaves room for the card's styling to draw just outside it
        // inside panelFrame.
        panelFrame.setPadding(innerPad, innerPad, innerPad, innerPad);

        // ── Main card ─────────────────────────────────────────────────────────
        mainCard = new LinearLayout(context);
        mainCard.setOrientation(LinearLayout.VERTICAL);
        mainCard.setPadding(
            UiHelper.dp(context, 32), UiHelper.dp(context, 30),
            UiHelper.dp(context, 32), UiHelper.dp(context, 30));
        // Consumes taps on empty card space so they do not fall through to overlayRoot's hide()
        // listener.
        mainCard.setClickable(true);
        mainCard.setClipChildren(false);
        mainCard.setClipToPadding(false);
        UiHelper.applyGlassCardStyle(mainCard, context, 40, UiHelper.COLOR_SURFACE_GLASS, 24);

        // ── Header row ──
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setClipChildren(false);
        headerRow.setClipToPadding(false);
        LinearLayout.LayoutParams headerRowLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerRowLp.bottomMargin = UiHelper.dp(context, 14);

        // Back button (hidden in main view)
        backBtn = createHeaderIconButton(R.drawable.ic_back, "Quay lại Cài đặt");
        // A generated id is required because other views name this button in their setNextFocus*Id
        // links, which refer to ids, not to views.
        backBtn.setId(View.generateViewId());
        backBtn.setVisibility(View.GONE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchToSettingsView(); }
        });
        // The same square size is reused for the close button so both header buttons match.
        int backBtnSize = UiHelper.dp(context, 40);
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(backBtnSize, backBtnSize);
        backLp.rightMargin = UiHelper.dp(context, 12);
        headerRow.addView(backBtn, backLp);

        android.widget.ImageView logoView = new android.widget.ImageView(context);
        logoView.setImageResource(R.drawable.splash_logo);
        logoView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
            UiHelper.dp(context, 36), UiHelper.dp(context, 36));
        logoLp.rightMargin = UiHelper.dp(context, 12);
        headerRow.addView(logoView, logoLp);

        LinearLayout headerText = new LinearLayout(context);
        headerText.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 makes the text column take all space left between the logo
        // and the close button, so the subtitle ellipsizes instead of pushing the close button
        // out.
        LinearLayout.LayoutParams headerTextLp =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        // Title line + version pill, side by side
        LinearLayout titleLine = new LinearLayout(context);
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);

        headerTitleTv = new TextView(context);
        headerTitleTv.setText("Cài đặt");
        headerTitleTv.setTextColor(UiHelper.COLOR_TEXT_PRIMARY);
        headerTitleTv.setTextSize(19);
        headerTitleTv.setSingleLine(true);
        headerTitleTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titleLine.addView(headerTitleTv);

        // verPill is declared further down the class, which is legal for fields. Its text is set
        // once here, not on show().
        verPill = new TextView(context);
        verPill.setText("v" + actions.getVersionName());
        verPill.setTextColor(UiHelper.COLOR_TEXT_PRIMARY);
        verPill.setTextSize(11);
        verPill.setSingleLine(true);
        verPill.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        verPill.setPadding(UiHelper.dp(context, 10), UiHelper.dp(context, 3),
            UiHelper.dp(context, 10), UiHelper.dp(context, 3));
        // createGlassRect is called with the same arguments for several pills and cards. Each call
        // makes its own background object.
        verPill.setBackground(UiHelper.createGlassRect(context, 24, UiHelper.COLOR_SURFACE_GLASS, 0, 0));
        LinearLayout.LayoutParams vpLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vpLp.leftMargin = UiHelper.dp(context, 8);
        titleLine.addView(verPill, vpLp);

        headerSubTv = new TextView(context);
        headerSubTv.setText("DVA Cast TV · Thiết lập trình phát & rạp phim");
        headerSubTv.setTextColor(UiHelper.COLOR_TEXT_MUTED);
        headerSubTv.setTextSize(11.5f);
        headerSubTv.setSingleLine(true);
        headerSubTv.setEllipsize(TextUtils.TruncateAt.END);
        headerSubTv.setPadding(0, UiHelper.dp(context, 2), 0, 0);

        headerText.addView(titleLine);
        headerText.addView(headerSubTv);
        headerRow.addView(headerText, headerTextLp);

        // Always visible in both views; it is the hub of the focus grid, reached Up from the top
        // tiles and Right from the right-hand tiles.
        closeBtn = createHeaderIconButton(R.drawable.ic_close, "Đóng Cài đặt");
        closeBtn.setId(View.generateViewId());
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hide(); }
        });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(backBtnSize, backBtnSize);
        closeLp.leftMargin = UiHelper.dp(context, 10);
        headerRow.addView(closeBtn, closeLp);

        mainCard.addView(headerRow, headerRowLp);

        // ── Settings section (network + tiles + changelog card + hint) ──
        settingsSection = new LinearLayout(context);
        settingsSection.setOrientation(LinearLayout.VERTICAL);
        settingsSection.setClipChildren(false);
        settingsSection.setClipToPadding(false);

        LinearLayout networkCard = new LinearLayout(context);
        networkCard.setOrientation(LinearLayout.HORIZONTAL);
        networkCard.setGravity(Gravity.CENTER_VERTICAL);
        networkCard.setPadding(
            UiHelper.dp(context, 14), UiHelper.dp(context, 10),
            UiHelper.dp(context, 14), UiHelper.dp(context, 10));
        networkCard.setBackground(UiHelper.createGlassRect(context, 24, UiHelper.COLOR_SURFACE_GLASS, 0, 0));
        LinearLayout.LayoutParams networkCardLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        networkCardLp.bottomMargin = UiHelper.dp(context, 12);

        FrameLayout wifiIconFrame = new FrameLayout(context);
        wifiIconFrame.setBackground(UiHelper.createGlassRect(context, 14, UiHelper.COLOR_SURFACE_GLASS, 0, 0));
        android.widget.ImageView wifiIcon = new android.widget.ImageView(context);
        wifiIcon.setImageResource(R.drawable.ic_wifi);
        wifiIcon.setColorFilter(android.graphics.Color.parseColor("#64D2FF"));
        wifiIconFrame.addView(wifiIcon, new FrameLayout.LayoutParams(
            UiHelper.dp(context, 18), UiHelper.dp(context, 18), Gravity.CENTER));
        LinearLayout.LayoutParams wifiFrameLp = new LinearLayout.LayoutParams(
            UiHelper.dp(context, 34), UiHelper.dp(context, 34));
        wifiFrameLp.rightMargin = UiHelper.dp(context, 12);
        networkCard.addView(wifiIconFrame, wifiFrameLp);

        LinearLayout networkText = new LinearLayout(context);
        networkText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams networkTextLp =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        TextView titleTv = new TextView(context);
        titleTv.setText("Kết nối mạng của thiết bị");
        titleTv.setTextColor(UiHelper.COLOR_TEXT_PRIMARY);
        titleTv.setTextSize(12);
        titleTv.setSingleLine(true);
        titleTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // Placeholder text until refreshNetworkInfo() writes the real hint on show().
        adbHintView = new TextView(context);
        adbHintView.setText("ADB nội bộ: adb connect ...:5555");
        adbHintView.setTextColor(UiHelper.COLOR_TEXT_MUTED);
        adbHintView.setTextSize(11);
        adbHintView.setSingleLine(true);
        adbHintView.setEllipsize(TextUtils.TruncateAt.END);
        networkText.addView(titleTv);
        networkText.addView(adbHintView);
        networkCard.addView(networkText, networkTextLp);

        // Shows "..." until the first show() replaces it with the address that UiHelper returns.
        ipValueView = new TextView(context);
        ipValueView.setText("...");
        ipValueView.setTextColor(Color.WHITE);
        ipValueView.setTextSize(13);
        ipValueView.setSingleLine(true);
        ipValueView.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        ipValueView.setPadding(UiHelper.dp(context, 12), UiHelper.dp(context, 5),
            UiHelper.dp(context, 12), UiHelper.dp(context, 5));
        ipValueView.setBackground(UiHelper.createGlassRect(context, 24, UiHelper.COLOR_SURFACE_GLASS, 0, 0));
        networkCard.addView(ipValueView);

        settingsSection.addView(networkCard, networkCardLp);

        LinearLayout tilesRow1 = new LinearLayout(context);
        tilesRow1.setOrientation(LinearLayout.HORIZONTAL);
        tilesRow1.setClipChildren(false);
        tilesRow1.setClipToPadding(false);
        LinearLayout.LayoutParams tiles1Lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tiles1Lp.bottomMargin = UiHelper.dp(context, 10);

        LinearLayout tilesRow2 = new LinearLayout(context);
        tilesRow2.setOrientation(LinearLayout.HORIZONTAL);
        tilesRow2.setClipChildren(false);
        tilesRow2.setClipToPadding(false);
        LinearLayout.LayoutParams tiles2Lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tiles2Lp.bottomMargin = UiHelper.dp(context, 10);

        // Each action tile calls hide() before its callback, so the overlay starts closing before
        // the host reacts.
        View reloadTile = createHorizontalActionTile(R.drawable.ic_reload, "#64D2FF",
            "Khởi tạo lại mã QR", "Tạo phiên kết nối & mã ghép nối mới", null,
            new View.OnClickListener() {
                @Override public void onClick(View v) { hide(); actions.onReloadPage(); }
            });
        cacheTile = createHorizontalActionTile(R.drawable.ic_clean, "#FFD60A",
            "Dọn bộ nhớ đệm", "Làm sạch dữ liệu tạm & tối ưu trình phát", null,
            new View.OnClickListener() {
                @Override public void onClick(View v) { hide(); actions.onClearCache(); }
            });
        // Built outside the tile so the field can be updated later. It is filled by
        // refreshAutoStartBadge() and has no text until the first show().
        autoStartBadge = new TextView(context);
        autoStartBadge.setTextSize(10);
        autoStartBadge.setSingleLine(true);
        autoStartBadge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        autoStartBadge.setPadding(UiHelper.dp(context, 8), UiHelper.dp(context, 3),
            UiHelper.dp(context, 8), UiHelper.dp(context, 3));
        View autoStartTile = createHorizontalActionTile(R.drawable.ic_power, "#30D158",
            "Tự mở khi bật máy", "Khởi chạy rạp phim khi mở thiết bị", autoStartBadge,
            new View.OnClickListener() {
                // The only tile that leaves the overlay open: it flips the stored preference and
                // redraws the badge in place, so repeated presses toggle the badge back and forth.
                @Override public void onClick(View v) {
                    boolean next = !Prefs.isAutoStartEnabled(context);
                    Prefs.setAutoStartEnabled(context, next);
                    refreshAutoStartBadge();
                }
            });
        View updateTile = createHorizontalActionTile(R.drawable.ic_update, "#FF453A",
            "Cập nhật phiên bản", "Kiểm tra & cài đặt bản mới qua Wi-Fi", null,
            new View.OnClickListener() {
                @Override public void onClick(View v) { hide(); actions.onCheckUpdates(); }
            });
        // Width 0 with weight 1 splits each row evenly. The 5-unit right and left margins together
        // form the gap between the two tiles.
        LinearLayout.LayoutParams tileLeftLp = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tileLeftLp.rightMargin = UiHelper.dp(context, 5);
        LinearLayout.LayoutParams tileRightLp = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tileRightLp.leftMargin = UiHelper.dp(context, 5);
        tilesRow1.addView(reloadTile, tileLeftLp);
        tilesRow1.addView(cacheTile, tileRightLp);
        // Copies of the layout params are made because a LayoutParams object is attached to the
        // view it is added with, so sharing one between rows would tie both tiles to the same
        // instance.
        tilesRow2.addView(autoStartTile, new LinearLayout.LayoutParams(tileLeftLp));
        tilesRow2.addView(updateTile, new LinearLayout.LayoutParams(tileRightLp));
        settingsSection.addView(tilesRow1, tiles1Lp);
        settingsSection.addView(tilesRow2, tiles2Lp);

        // Subtitle settings tile (full-width single row)
        View tileSub = createHorizontalActionTile(R.drawable.ic_subtitles, "#FF375F",
            "Tuỳ chỉnh phụ đề", "Phông chữ, màu sắc, cỡ chữ, vị trí, viền chữ & dịch",
            null, new View.OnClickListener() {
                @Override public void onClick(View v) { hide(); actions.onOpenSubtitleSettings(); }
            });
        LinearLayout.LayoutParams tileSubLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tileSubLp.bottomMargin = UiHelper.dp(context, 10);
        settingsSection.addView(tileSub, tileSubLp);

        // Changelog navigator card (full-width)
        changelogBadge = new TextView(context);
        changelogBadge.setTextSize(10.5f);
        changelogBadge.setSingleLine(true);
        changelogBadge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        changelogBadge.setTextColor(UiHelper.COLOR_TEXT_PRIMARY);
        changelogBadge.setPadding(UiHelper.dp(context, 10), UiHelper.dp(context, 4),
            UiHelper.dp(context, 10), UiHelper.dp(context, 4));
        changelogBadge.setBackground(UiHelper.createGlassRect(context, 24, UiHelper.COLOR_SURFACE_GLASS, 0, 0));

        tileChangelog = createHorizontalActionTile(R.drawable.ic_update, "#BF5AF2",
            "Nhật ký cập nhật",
            "Xem chi tiết thay đổi theo từng phiên bản", changelogBadge,
            new View.OnClickListener() {
                // Stays inside the overlay: this card swaps sections instead of calling an Actions
                // method.
                @Override public void onClick(View v) { switchToHistoryView(); }
            });
        LinearLayout.LayoutParams changelogLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        changelogLp.bottomMargin = UiHelper.dp(context, 10);
        settingsSection.addView(tileChangelog, changelogLp);

        TextView shortcutHint = new TextView(context);
        shortcutHint.setText("Nhấn phím Back / Menu để đóng · Giữ OK bất kỳ lúc nào để mở Cài đặt");
        // Semi-transparent grey so the hint reads as secondary to the muted subtitles.
        shortcutHint.setTextColor(Color.argb(165, 176, 184, 200));
        shortcutHint.setTextSize(11);
        shortcutHint.setSingleLine(true);
        shortcutHint.setEllipsize(TextUtils.TruncateAt.END);
        shortcutHint.setGravity(Gravity.CENTER_HORIZONTAL);
        settingsSection.addView(shortcutHint, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mainCard.addView(settingsSection);

        // ── History view (initially hidden) ──
        historySection = new LinearLayout(context);
        historySection.setOrientation(LinearLayout.VERTICAL);
        historySection.setVisibility(View.GONE);

        // The inner scroll view keeps long histories within the fixed height, so the header stays
        // in place while entries scroll.
        historyScrollView = new ScrollView(context);
        historyScrollView.setVerticalScrollBarEnabled(true);
        historyScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Not focusable itself, so D-pad focus moves between the history cards and the view
        // scrolls to the focused card.
        historyScrollView.setFocusable(false);

        historyListContainer = new LinearLayout(context);
        historyListContainer.setOrientation(LinearLayout.VERTICAL);
        // The small right padding keeps card edges clear of the vertical scrollbar enabled above.
        historyListContainer.setPadding(0, 0, UiHelper.dp(context, 4), 0);
        historyScrollView.addView(historyListContainer,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams histScrollLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, historyListMaxH);
        historySection.addView(historyScrollView, histScrollLp);
        mainCard.addView(historySection);

        // ── Wire focus grid (main view) ──
        reloadTile.setId(View.generateViewId());
        cacheTile.setId(View.generateViewId());
        autoStartTile.setId(View.generateViewId());
        updateTile.setId(View.generateViewId());
        tileSub.setId(View.generateViewId());
        tileChangelog.setId(View.generateViewId());

        // The links below form a fixed D-pad grid: reload and cache on the first row, auto-start
        // and update on the second, then subtitle and changelog stacked below. A link that points
        // at the view itself stops focus leaving in that direction.
        reloadTile.setNextFocusRightId(cacheTile.getId());
        reloadTile.setNextFocusLeftId(reloadTile.getId());
        reloadTile.setNextFocusUpId(closeBtn.getId());
        reloadTile.setNextFocusDownId(autoStartTile.getId());

        cacheTile.setNextFocusLeftId(reloadTile.getId());
        // Right from either right-column tile goes to the close button, because nothing lies to
        // their right inside the card.
        cacheTile.setNextFocusRightId(closeBtn.getId());
        cacheTile.setNextFocusUpId(closeBtn.getId());
        cacheTile.setNextFocusDownId(updateTile.getId());

        autoStartTile.setNextFocusUpId(reloadTile.getId());
        autoStartTile.setNextFocusRightId(updateTile.getId());
        autoStartTile.setNextFocusLeftId(autoStartTile.getId());
        autoStartTile.setNextFocusDownId(tileSub.getId());

        updateTile.setNextFocusUpId(cacheTile.getId());
        updateTile.setNextFocusLeftId(autoStartTile.getId());
        updateTile.setNextFocusRightId(closeBtn.getId());
        updateTile.setNextFocusDownId(tileSub.getId());

        tileSub.setNextFocusUpId(autoStartTile.getId());
        tileSub.setNextFocusDownId(tileChangelog.getId());
        tileSub.setNextFocusLeftId(tileSub.getId());
        tileSub.setNextFocusRightId(tileSub.getId());

        tileChangelog.setNextFocusUpId(tileSub.getId());
        // Down from the last card wraps to the close button, so focus cycles through the card
        // instead of escaping the overlay.
        tileChangelog.setNextFocusDownId(closeBtn.getId());
        tileChangelog.setNextFocusLeftId(tileChangelog.getId());
        tileChangelog.setNextFocusRightId(tileChangelog.getId());

        // Default Down target while in the settings view. show() restores it and
        // switchToSettingsView() replaces it with the changelog card.
        closeBtn.setNextFocusDownId(cacheTile.getId());
        // Left from close goes to the back button. While that button is GONE, it cannot take focus
        // and the link has no effect in the settings view.
        closeBtn.setNextFocusLeftId(backBtn.getId());
        closeBtn.setNextFocusUpId(closeBtn.getId());
        closeBtn.setNextFocusRightId(closeBtn.getId());

        backBtn.setNextFocusRightId(closeBtn.getId());
        // No Down link: the back button shows only in history view, where the focus search leads
        // down to the first history card.
        backBtn.setNextFocusDownId(View.NO_ID);
        backBtn.setNextFocusLeftId(backBtn.getId());
        backBtn.setNextFocusUpId(backBtn.getId());

        // Kept so show() can focus the reload tile without looking it up again.
        firstTile = reloadTile;

        panelFrame.addView(mainCard, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentScrollView.addView(panelFrame, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll view is the overlay's only child and carries the centred, width-limited
        // params computed above.
        overlayRoot.addView(contentScrollView, overlayParams);
    }

    private TextView verPill;

    /**
     * Builds a square, focusable icon button. The content description is the text accessibility
     * services read, since the button has no visible label.
     */
    private FrameLayout createHeaderIconButton(int iconRes, String description) {
        FrameLayout btn = new FrameLayout(context);
        btn.setContentDescription(description);
        UiHelper.applyFocusableTileStyle(btn, context, 20, UiHelper.COLOR_SURFACE_GLASS, UiHelper.COLOR_BTN_FOCUSED);

        android.widget.ImageView iconView = new android.widget.ImageView(context);
        iconView.setImageResource(iconRes);
        iconView.setColorFilter(Color.WHITE);
        btn.addView(iconView, new FrameLayout.LayoutParams(
            UiHelper.dp(context, 18), UiHelper.dp(context, 18), Gravity.CENTER));
        return btn;
    }

    /**
     * Builds a row tile: a tinted icon in a rounded frame, then a weighted text column with a
     * title line and a subtitle. accentColor must be a string Color.parseColor accepts, or it
     * throws. extraTrailing may be null.
     */
    private View createHorizontalActionTile(int iconRes, String accentColor,
            String title, String subtitle, TextView extraTrailing,
            View.OnClickListener onClick) {
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(
            UiHelper.dp(context, 14), UiHelper.dp(context, 12),
            UiHelper.dp(context, 14), UiHelper.dp(context, 12));
        UiHelper.applyFocusableTileStyle(tile, context, 24, UiHelper.COLOR_SURFACE_GLASS, UiHelper.COLOR_BTN_FOCUSED);
        tile.setOnClickListener(onClick);

        FrameLayout iconFrame = new FrameLayout(context);
        iconFrame.setBackground(UiHelper.createGlassRect(context, 14, UiHelper.COLOR_SURFACE_GLASS, 0, 0));
        android.widget.ImageView icon = new android.widget.ImageView(context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.parseColor(accentColor));
        iconFrame.addView(icon, new FrameLayout.LayoutParams(
            UiHelper.dp(context, 20), UiHelper.dp(context, 20), Gravity.CENTER));
        LinearLayout.LayoutParams iconFrameLp = new LinearLayout.LayoutParams(
            UiHelper.dp(context, 38), UiHelper.dp(context, 38));
        iconFrameLp.rightMargin = UiHelper.dp(context, 12);
        tile.addView(iconFrame, iconFrameLp);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        LinearLayout titleLine = new LinearLayout(context);
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleTv = new TextView(context);
        titleTv.setText(title);
        titleTv.setTextColor(Color.WHITE);
        titleTv.setTextSize(14);
        titleTv.setSingleLine(true);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // The weighted title takes the leftover width and ellipsizes, which keeps any trailing
        // badge fully visible at the right of the line.
        titleLine.addView(titleTv, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // A view can have only one parent, so each badge passed here must be new and must not
        // already sit in another layout, or addView throws.
        if (extraTrailing != null) {
            LinearLayout.LayoutParams extraLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            extraLp.leftMargin = UiHelper.dp(context, 8);
            titleLine.addView(extraTrailing, extraLp);
        }

        TextView subtitleTv = new TextView(context);
        subtitleTv.setText(subtitle);
        subtitleTv.setTextColor(UiHelper.COLOR_TEXT_MUTED);
        subtitleTv.setTextSize(11.5f);
        subtitleTv.setSingleLine(true);
        subtitleTv.setEllipsize(TextUtils.TruncateAt.END);
        subtitleTv.setPadding(0, UiHelper.dp(context, 2), 0, 0);

        text.addView(titleLine);
        text.addView(subtitleTv);
        tile.addView(text, textLp);
        return tile;
    }

    // ── View switching ───────────────────────────────────────────────────────

    private void switchToSettingsView() {
        // Mirrors the reset in show(), but puts focus on the changelog card the user came from
        // instead of the first tile.
        showingHistory = false;
        backBtn.setVisibility(View.GONE);
        headerTitleTv.setText("Cài đặt");
        headerSubTv.setText("DVA Cast TV · Thiết lập trình phát & rạp phim");
        settingsSection.setVisibility(View.VISIBLE);
        historySection.setVisibility(View.GONE);
        // Back from history view: Down from the close button leads to the changelog card instead
        // of the cache tile, until show() sets it back.
        closeBtn.setNextFocusDownId(tileChangelog.getId());
        // Posted so the request runs after the current event is handled and the section is visible
        // again; a view inside a GONE parent cannot take focus.
        tileChangelog.post(new Runnable() {
            @Override public void run() { tileChangelog.requestFocus(); }
        });
    }

    /**
     * Shows the stored history right away, then asks the host to fetch fresh data and redraws only
     * if the overlay is still open on the history view when the fetch reports back.
     */
    private void switchToHistoryView() {
        showingHistory = true;
        backBtn.setVisibility(View.VISIBLE);
        headerTitleTv.setText("Nhật ký cập nhật");
        headerSubTv.setText("Lịch sử phiên bản & tính năng mới của DVA Cast TV");
        settingsSection.setVisibility(View.GONE);
        historySection.setVisibility(View.VISIBLE);
        // The settings tiles are hidden, so Down from the close button is left to the focus
        // search, which finds the first history card.
        closeBtn.setNextFocusDownId(View.NO_ID);
        // Runs before the fetch so the list is never empty while waiting; the later call replaces
        // these views rather than adding to them.
        populateHistoryList();
        // Refresh the list once the history fetch completes, if still in history view
        actions.onFetchHistory(new Runnable() {
            @Override public void run() {
                if (showing && showingHistory) populateHistoryList();
            }
        });
        // Focus goes to the back button, which switchToHistoryView() has just made visible, posted
        // so it runs after that change takes effect.
        backBtn.post(new Runnable() {
            @Override public void run() { backBtn.requestFocus(); }
        });
    }

    /**
     * Rebuilds the list from scratch each call. Entries appear in the order UpdateHistoryStore
     * returns them. An empty history leaves the container empty with no placeholder.
     */
    private void populateHistoryList() {
        // Clearing first lets the fetch callback call this again without duplicating cards.
        historyListContainer.removeAllViews();
        List<UpdateHistoryStore.HistoryEntry> history = UpdateHistoryStore.getHistory(context);
        long currentCode = actions.getVersionCode();

        for (int i = 0; i < history.size(); i++) {
            UpdateHistoryStore.HistoryEntry entry = history.get(i);
            // Picks at most one tag per card. With current code 12, an entry with code 12 gets the
            // current tag, code 13 gets the newer tag, and code 11 gets none.
            boolean isCurrent = entry.versionCode == currentCode;
            boolean isNewer = entry.versionCode > currentCode;

            LinearLayout itemCard = new LinearLayout(context);
            itemCard.setOrientation(LinearLayout.VERTICAL);
            itemCard.setPadding(
                UiHelper.dp(context, 16), UiHelper.dp(context, 14),
                UiHelper.dp(context, 16), UiHelper.dp(context, 14));
            // Cards get the same style as the settings tiles, which makes them the D-pad stops
            // that the scroll view follows.
            UiHelper.applyFocusableTileStyle(itemCard, context, 24,
                UiHelper.COLOR_SURFACE_GLASS, UiHelper.COLOR_BTN_FOCUSED);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only gaps between cards get a margin; the last card has none, so the list ends flush
            // with the scroll area.
            if (i < history.size() - 1) cardLp.bottomMargin = UiHelper.dp(context, 10);

            // Header: version badge + "ĐANG DÙNG" / "BẢN MỚI" tag + date
            LinearLayout headerLine = new LinearLayout(context);
            headerLine.setOrientation(LinearLayout.HORIZONTAL);
            headerLine.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams headerLineLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLineLp.bottomMargin = UiHelper.dp(context, 6);

            TextView verBadge = new TextView(context);
            verBadge.setText("v" + entry.versionName);
            verBadge.setTextColor(Color.WHITE);
            verBadge.setTextSize(12);
            verBadge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            verBadge.setPadding(UiHelper.dp(context, 10), UiHelper.dp(context, 3),
                UiHelper.dp(context, 10), UiHelper.dp(context, 3));
            verBadge.setBackground(UiHelper.createGlassRect(context, 24, UiHelper.COLOR_SURFACE_GLASS, 0, 0));
            headerLine.addView(verBadge);

            if (isCurrent) {
                TextView currentTag = new TextView(context);
                currentTag.setText("ĐANG DÙNG");
                currentTag.setTextColor(UiHelper.COLOR_GREEN);
                currentTag.setTextSize(10);
                currentTag.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                currentTag.setPadding(UiHelper.dp(context, 8), UiHelper.dp(context, 3),
                    UiHelper.dp(context, 8), UiHelper.dp(context, 3));
                currentTag.setBackground(
                    UiHelper.createGlassRect(context, 24, Color.argb(40, 48, 209, 88), 0, 0));
                LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tagLp.leftMargin = UiHelper.dp(context, 8);
                headerLine.addView(currentTag, tagLp);
            } else if (isNewer) {
                TextView newTag = new TextView(context);
                newTag.setText("BẢN MỚI");
                newTag.setTextColor(Color.parseColor("#FFD60A"));
                newTag.setTextSize(10);
                newTag.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                newTag.setPadding(UiHelper.dp(context, 8), UiHelper.dp(context, 3),
                    UiHelper.dp(context, 8), UiHelper.dp(context, 3));
                newTag.setBackground(
                    UiHelper.createGlassRect(context, 24, Color.argb(40, 255, 214, 10), 0, 0));
                LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tagLp.leftMargin = UiHelper.dp(context, 8);
                headerLine.addView(newTag, tagLp);
            }

            View spacer = new View(context);
            // A zero-width view with weight 1 takes all free space in the header line, pushing the
            // date to the right end.
            headerLine.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

            TextView dateTv = new TextView(context);
            // A null date would make setText show nothing as well, but checking it here keeps the
            // null case explicit and ends both cases on the empty string.
            dateTv.setText(entry.date != null && !entry.date.isEmpty() ? entry.date : "");
            dateTv.setTextColor(UiHelper.COLOR_TEXT_MUTED);
            dateTv.setTextSize(11.5f);
            headerLine.addView(dateTv);

            itemCard.addView(headerLine, headerLineLp);

            // Title
            TextView titleTv = new TextView(context);
            titleTv.setText(entry.title);
            titleTv.setTextColor(UiHelper.COLOR_TEXT_PRIMARY);
            titleTv.setTextSize(13.5f);
            titleTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLp.bottomMargin = UiHelper.dp(context, 5);
            itemCard.addView(titleTv, titleLp);

            // Body: bullet list joined by newline
            StringBuilder bulletText = new StringBuilder();
            for (int ci = 0; ci < entry.changes.size(); ci++) {
                if (ci > 0) bulletText.append('\n');
                bulletText.append("•  ").append(entry.changes.get(ci));
            }
            TextView bodyTv = new TextView(context);
            bodyTv.setText(bulletText.toString());
            bodyTv.setTextColor(UiHelper.COLOR_TEXT_MUTED);
            bodyTv.setTextSize(12);
            bodyTv.setLineSpacing(UiHelper.dp(context, 3), 1.0f);
            itemCard.addView(bodyTv);

            historyListContainer.addView(itemCard, cardLp);
        }

        // Scroll back to the top of the list
        historyScrollView.scrollTo(0, 0);
    }

    // ── State refresh ────────────────────────────────────────────────────────

    private void refreshNetworkInfo() {
        String ip = UiHelper.getWifiIpAddress(context);
        ipValueView.setText(ip);
        if (ip.contains(".")) {
            adbHintView.setText("ADB nội bộ: adb connect " + ip + ":5555");
        } else {
            adbHintView.setText("Kiểm tra lại kết nối Wi-Fi / LAN trên thiết bị");
        }
    }

    /**
     * Reads the stored preference rather than a cached flag, so the badge matches the preference
     * after every toggle and every show().
     */
    private void refreshAutoStartBadge() {
        boolean enabled = Prefs.isAutoStartEnabled(context);
        autoStartBadge.setText(enabled ? "BẬT" : "TẮT");
        autoStartBadge.setTextColor(enabled ? UiHelper.COLOR_GREEN : UiHelper.COLOR_TEXT_MUTED);
        // A new background is built on each refresh so the tint follows the state: green-tinted
        // when enabled, the plain glass colour when disabled.
        autoStartBadge.setBackground(UiHelper.createGlassRect(context, 24,
            enabled ? Color.argb(46, 48, 209, 88) : UiHelper.COLOR_SURFACE_GLASS, 0, 0));
    }

    /**
     * The badge text is "v", the version name, " · ", the release date and a chevron. Version name
     * 2.1 with date D gives "v2.1 · D  ›".
     */
    private void refreshChangelogBadge() {
        String currentDate = UpdateHistoryStore.getCurrentReleaseDate(context, actions.getVersionCode());
        changelogBadge.setText("v" + actions.getVersionName() + " · " + currentDate + "  ›");
    }

    // ── Show / Hide ──────────────────────────────────────────────────────────

    public void show() {
        // Opening twice would overwrite previouslyFocused with a view inside the overlay, so later
        // calls are ignored until hide().
        if (showing) return;
        showing = true;
        showingHistory = false;
        // Captured before any overlay view gets focus, so hide() can return focus to what the user
        // had before.
        previouslyFocused = overlayRoot.getRootView().findFocus();

        // Reset to main view
        backBtn.setVisibility(View.GONE);
        headerTitleTv.setText("Cài đặt");
        headerSubTv.setText("DVA Cast TV · Thiết lập trình phát & rạp phim");
        settingsSection.setVisibility(View.VISIBLE);
        historySection.setVisibility(View.GONE);
        // Undoes the Down target that switchToSettingsView() or switchToHistoryView() may have set
        // during the last session.
        closeBtn.setNextFocusDownId(cacheTile.getId());

        // All three badges are refreshed on each show(), so changes made while the overlay was
        // closed appear when it reopens.
        refreshNetworkInfo();
        refreshAutoStartBadge();
        refreshChangelogBadge();

        // RenderEffect exists only from API 31 (S), so older devices get the plain backdrop
        // without blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && backgroundToBlur != null) {
            backgroundToBlur.setRenderEffect(
                RenderEffect.createBlurEffect(24f, 24f, Shader.TileMode.CLAMP));
        }
        // Alpha is set to 0 before the view becomes VISIBLE so it does not flash at full opacity
        // before the fade starts.
        overlayRoot.setAlpha(0f);
        overlayRoot.setVisibility(View.VISIBLE);
        mainCard.setScaleX(0.95f);
        mainCard.setScaleY(0.95f);
        overlayRoot.animate().alpha(1f).setDuration(200).start();
        mainCard.animate().scaleX(1f).scaleY(1f)
            .setDuration(220).setInterpolator(new DecelerateInterpolator()).start();

        // Posted because the overlay has only just become VISIBLE, and focus can move to the tile
        // only after that is handled.
        firstTile.post(new Runnable() {
            @Override public void run() { firstTile.requestFocus(); }
        });
    }

    /**
     * Flags are cleared at once, so key events and the history callback stop acting on the overlay
     * while it is still fading out.
     */
    public void hide() {
        if (!showing) return;
        showing = false;
        showingHistory = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && backgroundToBlur != null) {
            // The blur is removed at the start of the fade rather than at its end, so the
            // background sharpens while the panel fades.
            backgroundToBlur.setRenderEffect(null);
        }
        // The view stays VISIBLE through the 170 ms fade. Only the end action sets it to GONE and
        // moves focus back, to the saved view if any, else to backgroundToBlur.
        overlayRoot.animate().alpha(0f).setDuration(170)
            .withEndAction(new Runnable() {
                @Override public void run() {
                    overlayRoot.setVisibility(View.GONE);
                    if (previouslyFocused != null) previouslyFocused.requestFocus();
                    else if (backgroundToBlur != null) backgroundToBlur.requestFocus();
                }
            })
            .start();
    }

    /**
     * Returns true if the overlay consumed the key event.
     * KEYCODE_BACK / KEYCODE_ESCAPE in history view → go back to settings view.
     * KEYCODE_BACK / KEYCODE_ESCAPE in main view, or KEYCODE_MENU in any view → close overlay.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // While hidden, every key is left to the host by returning false.
        if (!showing) return false;
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (showingHistory) { switchToSettingsView(); return true; }
            hide();
            return true;
        }
        // Menu closes from either view, unlike Back, which steps out of the history view first.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            return true;
        }
        // Any other key, including D-pad movement and OK, is not consumed here and goes on to
        // normal dispatch.
        return false;
    }
}
