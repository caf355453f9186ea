/*
 * Runs an in-app update flow inside a full-screen overlay built for a D-pad driven activity. A
 * background thread fetches a JSON version manifest and compares its versionCode with the
 * installed one. When the server version is newer, it posts a prompt to the main thread. Accepting
 * the prompt starts a second thread that streams the APK to a file and posts throttled progress to
 * the overlay. After the download, the main thread checks the unknown-sources install permission,
 * detours through system settings if needed and resumes through onHostResume, then opens the
 * system package installer. The volatile flags isShowing, isDownloading and cancelRequested are
 * the state shared between the main thread and the worker threads.
 */
package com.solrivex.cast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Owns both the overlay views and the network work. Public entry points are checkForUpdates,
 * fetchHistoryAsync, handleKeyDown and onHostResume, and the host places getView() in its layout.
 */
public class UpdateManager {
    /**
     * Every request adds a timestamp query parameter, so each fetch uses a distinct URL.
     */
    private static final String VERSION_JSON_URL = "https://updates.example/cast/app-version.json";
    /**
     * Used when the manifest has no apkUrl, or one that fails isHttpsUrl.
     */
    private static final String DEFAULT_APK_URL = "https://updates.example/cast/app.apk";

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only on the main thread, by showOverlay and hide. It flips immediately rather than
     * after the animation, so repeated show or hide calls are no-ops. Queued progress updates also
     * read it.
     */
    private volatile boolean isShowing = false;
    /**
     * Blocks a second download, and blocks a new update check while one is running. It is cleared
     * on completion, on failure and on cancel.
     */
    private volatile boolean isDownloading = false;
    /**
     * Set on the main thread and polled by the download thread on every chunk read, which is why
     * it is volatile.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Used only on the main thread. It is set when the install-permission settings screen was
     * opened and consumed once by onHostResume.
     */
    private boolean pendingInstallAfterPerm = false;

    /**
     * Copied from the manifest in showUpdatePrompt and read later by the download thread. It
     * starts at the default so it is never null.
     */
    private String pendingApkUrl = DEFAULT_APK_URL;
    private String pendingVersionName = "";
    private String pendingChangelog = "";

    // UI components
    private FrameLayout overlayContainer;
    private LinearLayout cardContainer;
    
    // Modal prompt
    private LinearLayout promptBox;
    private TextView tvPromptTitle;
    private TextView tvPromptVersion;
    private TextView tvPromptChangelog;
    private TextView btnUpdateNow;
    private TextView btnUpdateLater;

    // Modal progress
    private LinearLayout progressBox;
    private TextView tvProgressStatus;
    private FrameLayout progressBarTrack;
    private View progressBarFill;
    private TextView tvStatPercent;
    private TextView tvStatBytes;
    private TextView tvStatSpeed;
    private TextView tvStatEta;
    private TextView btnCancelDownload;

    /**
     * Whatever held focus before the overlay appeared; focus is returned to it when the fade-out
     * finishes.
     */
    private View oldFocusedView;

    /**
     * Builds the whole view tree up front, hidden. Nothing here attaches the overlay to a window;
     * getView exposes it for the host to place.
     */
    public UpdateManager(Activity activity) {
        this.activity = activity;
        buildUi();
    }

    public View getView() {
        return overlayContainer;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Uses the long version code on API 28 and above and the int field below that. Any lookup
     * failure yields 1, so a manifest versionCode of 2 or more would still count as newer.
     */
    public long getLocalVersionCode() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns "1.0" when the name is null or the lookup throws. It is only used in display text.
     */
    public String getLocalVersionName() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : "1.0";
        } catch (Exception e) {
            return "1.0";
        }
    }

    /**
     * Builds one centered card holding two stages, the prompt box and the progress box. The stages
     * are switched by visibility instead of being rebuilt. Views that later methods update are
     * kept in fields so no lookups are needed.
     */
    private void buildUi() {
        overlayContainer = new FrameLayout(activity);
        overlayContainer.setVisibility(View.GONE);
        overlayContainer.setBackground(UiHelper.createCastBackgroundDrawable());
        // Clickable so touches on the backdrop are consumed instead of reaching the views
        // underneath.
        overlayContainer.setClickable(true);

        cardContainer = new LinearLayout(activity);
        cardContainer.setOrientation(LinearLayout.VERTICAL);
        cardContainer.setPadding(UiHelper.dp(activity, 32), UiHelper.dp(activity, 30), UiHelper.dp(activity, 32), UiHelper.dp(activity, 30));
        UiHelper.applyGlassCardStyle(cardContainer, activity, 40, UiHelper.COLOR_SURFACE_GLASS, 24);

        // Fixed 620dp width. The margins keep a gap from the screen edges when the screen is
        // narrower.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                UiHelper.dp(activity, 620),
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.gravity = Gravity.CENTER;
        cardParams.setMargins(UiHelper.dp(activity, 24), UiHelper.dp(activity, 20), UiHelper.dp(activity, 24), UiHelper.dp(activity, 20));

        // Header logo section
        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        headerParams.bottomMargin = UiHelper.dp(activity, 18);

        ImageView ivLogo = new ImageView(activity);
        ivLogo.setImageResource(R.drawable.splash_logo);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                UiHelper.dp(activity, 44),
                UiHelper.dp(activity, 44)
        );
        logoParams.rightMargin = UiHelper.dp(activity, 12);
        headerLayout.addView(ivLogo, logoParams);

        LinearLayout headerTextLayout = new LinearLayout(activity);
        headerTextLayout.setOrientation(LinearLayout.VERTICAL);
        TextView tvHeaderTitle = new TextView(activity);
        tvHeaderTitle.setText("Lê Văn Bình · Cập nhật hệ thống");
        tvHeaderTitle.setTextColor(UiHelper.COLOR_TEXT_PRIMARY);
        tvHeaderTitle.setTextSize(15);
        tvHeaderTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

        TextView tvHeaderSubtitle = new TextView(activity);
        tvHeaderSubtitle.setText("DVA Cast Android TV OTA");
        tvHeaderSubtitle.setTextColor(UiHelper.COLOR_TEXT_MUTED);
        tvHeaderSubtitle.setTextSize(12);

        headerTextLayout.addView(tvHeaderTitle);
        headerTextLayout.addView(tvHeaderSubtitle);
        headerLayout.addView(headerTextLayout);
        cardContainer.addView(headerLayout, headerParams);

        // --- PROMPT STAGE LAYOUT ---
        promptBox = new LinearLayout(activity);
        promptBox.setOrientation(LinearLayout.VERTICAL);

        tvPromptTitle = new TextView(activity);
        tvPromptTitle.setText("Có bản cập nhật mới — Bấm OK để cập nhật");
        tvPromptTitle.setTextColor(Color.WHITE);
        tvPromptTitle.setTextSize(21);
        tvPromptTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams promptTitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        promptTitleParams.bottomMargin = UiHelper.dp(activity, 14);
        promptBox.addView(tvPromptTitle, promptTitleParams);

        LinearLayout changelogCard = new LinearLayout(activity);
        changelogCard.setOrientation(LinearLayout.VERTICAL);
        changelogCard.setPadding(UiHelper.dp(activity, 20), UiHelper.dp(activity, 16), UiHelper.dp(activity, 20), UiHelper.dp(activity, 16));
        UiHelper.applyGlassCardStyle(changelogCard, activity, 24, UiHelper.COLOR_SURFACE_GLASS, 10);
        LinearLayout.LayoutParams changelogParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        changelogParams.bottomMargin = UiHelper.dp(activity, 20);

        tvPromptVersion = new TextView(activity);
        tvPromptVersion.setTextColor(Color.parseColor("#64D2FF"));
        tvPromptVersion.setTextSize(14);
        tvPromptVersion.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvPromptVersion.setPadding(0, 0, 0, UiHelper.dp(activity, 6));

        tvPromptChangelog = new TextView(activity);
        tvPromptChangelog.setTextColor(UiHelper.COLOR_TEXT_MUTED);
        tvPromptChangelog.setTextSize(13);
        tvPromptChangelog.setLineSpacing(UiHelper.dp(activity, 4), 1.0f);

        changelogCard.addView(tvPromptVersion);
        changelogCard.addView(tvPromptChangelog);
        promptBox.addView(changelogCard, changelogParams);

        LinearLayout buttonsLayout = new LinearLayout(activity);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

        btnUpdateNow = new TextView(activity);
        // Generated IDs are needed because the D-pad focus links below refer to views by ID.
        btnUpdateNow.setId(View.generateViewId());
        btnUpdateNow.setText("Cập nhật ngay (OK)");
        btnUpdateNow.setTextColor(Color.WHITE);
        btnUpdateNow.setTextSize(15);
        btnUpdateNow.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnUpdateNow.setGravity(Gravity.CENTER);
        btnUpdateNow.setPadding(UiHelper.dp(activity, 18), UiHelper.dp(activity, 14), UiHelper.dp(activity, 18), UiHelper.dp(activity, 14));
        UiHelper.applyFocusableTileStyle(btnUpdateNow, activity, 24, UiHelper.COLOR_SURFACE_GLASS, UiHelper.COLOR_BTN_FOCUSED);
        // OK on this button leaves the prompt stage and starts the download thread.
        btnUpdateNow.setOnClickListener(v -> startDownloadAndInstall());

        btnUpdateLater = new TextView(activity);
        btnUpdateLater.setId(View.generateViewId());
        btnUpdateLater.setText("Để sau");
        btnUpdateLater.setTextColor(UiHelper.COLOR_TEXT_PRIMARY);
        btnUpdateLater.setTextSize(15);
        btnUpdateLater.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnUpdateLater.setGravity(Gravity.CENTER);
        btnUpdateLater.setPadding(UiHelper.dp(activity, 18), UiHelper.dp(activity, 14), UiHelper.dp(activity, 18), UiHelper.dp(activity, 14));
        UiHelper.applyFocusableTileStyle(btnUpdateLater, activity, 24, UiHelper.COLOR_SURFACE_GLASS, UiHelper.COLOR_BTN_FOCUSED);
        btnUpdateLater.setOnClickListener(v -> hide());

        // D-pad focus linkage
        btnUpdateNow.setNextFocusRightId(btnUpdateLater.getId());
        // Every direction points back to the same button except Now→Right and Later→Left. The
        // D-pad can therefore only move between the two buttons and never to views behind the
        // modal.
        btnUpdateNow.setNextFocusLeftId(btnUpdateNow.getId());
        btnUpdateNow.setNextFocusUpId(btnUpdateNow.getId());
        btnUpdateNow.setNextFocusDownId(btnUpdateNow.getId());
        btnUpdateLater.setNextFocusLeftId(btnUpdateNow.getId());
        btnUpdateLater.setNextFocusRightId(btnUpdateLater.getId());
        btnUpdateLater.setNextFocusUpId(btnUpdateLater.getId());
        btnUpdateLater.setNextFocusDownId(btnUpdateLater.getId());

        // With weights 1.3 and 1.0, the update button gets about 57% of the row width and the
        // later button about 43%.
        LinearLayout.LayoutParams lpUpdateNow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f);
        lpUpdateNow.rightMargin = UiHelper.dp(activity, 8);
        LinearLayout.LayoutParams lpUpdateLater = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        lpUpdateLater.leftMargin = UiHelper.dp(activity, 8);

        buttonsLayout.addView(btnUpdateNow, lpUpdateNow);
        buttonsLayout.addView(btnUpdateLater, lpUpdateLater);
        promptBox.addView(buttonsLayout);
        cardContainer.addView(promptBox);

        // --- PROGRESS STAGE LAYOUT ---
        progressBox = new LinearLayout(activity);
        progressBox.setOrientation(LinearLayout.VERTICAL);
        // Hidden until startDownloadAndInstall swaps the stages.
        progressBox.setVisibility(View.GONE);

        TextView tvProgressTitle = new TextView(activity);
        tvProgressTitle.setText("Đang cập nhật ứng dụng Lê Văn Bình");
        tvProgressTitle.setTextColor(Color.WHITE);
        tvProgressTitle.setTextSize(20);
        tvProgressTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        progressBox.addView(tvProgressTitle);

        tvProgressStatus = new TextView(activity);
        tvProgressStatus.setText("Đang thiết lập kết nối an toàn tới máy chủ cập nhật...");
        tvProgressStatus.setTextColor(UiHelper.COLOR_TEXT_MUTED);
        tvProgressStatus.setTextSize(13);
        tvProgressStatus.setPadding(0, UiHelper.dp(activity, 6), 0, UiHelper.dp(activity, 18));
        progressBox.addView(tvProgressStatus);

        progressBarTrack = new FrameLayout(activity);
        UiHelper.applyGlassCardStyle(progressBarTrack, activity, 24, UiHelper.COLOR_SURFACE_GLASS, 4);
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiHelper.dp(activity, 16)
        );
        trackParams.bottomMargin = UiHelper.dp(activity, 18);

        progressBarFill = new View(activity);
        GradientDrawable gdFill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ UiHelper.COLOR_ACCENT_RED, UiHelper.COLOR_ACCENT_PINK });
        gdFill.setCornerRadius(UiHelper.dp(activity, 24));
        progressBarFill.setBackground(gdFill);

        // The fill starts at zero width, and updateProgressUi sets its pixel width from the track
        // width. The gradient's corner radius keeps its ends rounded at any width.
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBarTrack.addView(progressBarFill, fillParams);
        progressBox.addView(progressBarTrack, trackParams);

        LinearLayout statsLayout = new LinearLayout(activity);
        statsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statsParams.bottomMargin = UiHelper.dp(activity, 20);

        // Percent tile
        tvStatPercent = new TextView(activity);
        tvStatBytes = new TextView(activity);
        // The byte counter is passed as the tile's sub label, so only this tile has a second line.
        View tileProgress = buildStatTile("Tiến độ", tvStatPercent, tvStatBytes);

        // Speed tile
        tvStatSpeed = new TextView(activity);
        View tileSpeed = buildStatTile("Tốc độ tải", tvStatSpeed, null);

        // ETA tile
        tvStatEta = new TextView(activity);
        View tileEta = buildStatTile("Thời gian dự kiến", tvStatEta, null);

        LinearLayout.LayoutParams tileParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        tileParams1.rightMargin = UiHelper.dp(activity, 6);
        LinearLayout.LayoutParams tileParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        tileParams2.leftMargin = UiHelper.dp(activity, 6);
        tileParams2.rightMargin = UiHelper.dp(activity, 6);
        LinearLayout.LayoutParams tileParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        tileParams3.leftMargin = UiHelper.dp(activity, 6);

        statsLayout.addView(tileProgress, tileParams1);
        statsLayout.addView(tileSpeed, tileParams2);
        statsLayout.addView(tileEta, tileParams3);
        progressBox.addView(statsLayout, statsParams);

        btnCancelDownload = new TextView(activity);
        btnCancelDownload.setId(View.generateViewId());
        btnCancelDownload.setText("Hủy cập nhật");
        btnCancelDownload.setTextColor(Color.WHITE);
        btnCancelDownload.setTextSize(14);
        btnCancelDownload.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnCancelDownload.setGravity(Gravity.CENTER);
        btnCancelDownload.setPadding(UiHelper.dp(activity, 24), UiHelper.dp(activity, 12), UiHelper.dp(activity, 24), UiHelper.dp(activity, 12));
        UiHelper.applyFocusableTileStyle(btnCancelDownload, activity, 24, UiHelper.COLOR_SURFACE_GLASS, UiHelper.COLOR_BTN_FOCUSED);
        // Hides at once without waiting for the worker. The worker sees cancelRequested on its
        // next chunk, closes its streams and deletes the partial file. Because the flag is set,
        // the error path shows no failure toast.
        btnCancelDownload.setOnClickListener(v -> {
            cancelRequested = true;
            isDownloading = false;
            hide();
            Toast.makeText(activity, "Đã hủy quá trình cập nhật", Toast.LENGTH_SHORT).show();
        });

        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cancelParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressBox.addView(btnCancelDownload, cancelParams);
        cardContainer.addView(progressBox);

        overlayContainer.addView(cardContainer, cardParams);
    }

    /**
     * Styles the caller's value view with a "--" placeholder and adds it under the label. The
     * optional sub label is added only when non-null. The passed views stay referenced by fields
     * so updateProgressUi can write into them later.
     */
    private View buildStatTile(String label, TextView valView, TextView subLabelView) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(UiHelper.dp(activity, 16), UiHelper.dp(activity, 14), UiHelper.dp(activity, 16), UiHelper.dp(activity, 14));
        UiHelper.applyGlassCardStyle(tile, activity, 24, UiHelper.COLOR_SURFACE_GLASS, 8);

        TextView labelTv = new TextView(activity);
        labelTv.setText(label);
        labelTv.setTextColor(UiHelper.COLOR_TEXT_MUTED);
        labelTv.setTextSize(11);

        valView.setText("--");
        valView.setTextColor(Color.WHITE);
        valView.setTextSize(17);
        valView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        valView.setPadding(0, UiHelper.dp(activity, 4), 0, 0);

        tile.addView(labelTv);
        tile.addView(valView);

        if (subLabelView != null) {
            subLabelView.setText("Đang chuẩn bị...");
            subLabelView.setTextColor(Color.argb(190, 176, 184, 200));
            subLabelView.setTextSize(11);
            subLabelView.setPadding(0, UiHelper.dp(activity, 2), 0, 0);
            tile.addView(subLabelView);
        }
        return tile;
    }

    /**
     * Fetches the same manifest with shorter 6 s timeouts and only hands the raw body to
     * UpdateHistoryStore, without comparing versions or showing UI. Errors and non-200 responses
     * are swallowed.
     */
    public void fetchHistoryAsync(Runnable onComplete) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The timestamp query plus setUseCaches(false) keeps the fetch from being answered
                // by a cached copy.
                URL url = new URL(VERSION_JSON_URL + "?t=" + System.currentTimeMillis());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setUseCaches(false);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    UpdateHistoryStore.saveServerPayload(activity, response.toString());
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Posted to the main thread whether the request succeeded, failed or threw, so the
            // caller can always continue.
            if (onComplete != null) {
                mainHandler.post(onComplete);
            }
        }).start();
    }

    /**
     * Shows the prompt only when the server's versionCode is greater than the local one. With
     * userInitiated true, every outcome gives feedback: up to date, connection failure or error.
     * Background checks stay silent unless an update exists.
     */
    public void checkForUpdates(boolean userInitiated) {
        // While a download runs, no check starts, so a new prompt cannot replace the progress
        // stage.
        if (isDownloading) return;

        if (userInitiated) {
            Toast.makeText(activity, "Đang kiểm tra bản cập nhật mới...", Toast.LENGTH_SHORT).show();
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(VERSION_JSON_URL + "?t=" + System.currentTimeMillis());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setUseCaches(false);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String rawJson = response.toString();
                    UpdateHistoryStore.saveServerPayload(activity, rawJson);

                    JSONObject json = new JSONObject(rawJson);
                    // A missing versionCode becomes 0, which never exceeds the 1 fallback or any
                    // positive local code, so no prompt appears.
                    long serverVersionCode = json.optLong("versionCode", 0);
                    // With no versionName, the code itself is shown, e.g. versionCode 42 displays
                    // as "v42".
                    String serverVersionName = json.optString("versionName", String.valueOf(serverVersionCode));
                    String serverApkUrl = json.optString("apkUrl", DEFAULT_APK_URL);
                    String serverChangelog = json.optString("changelog", "Cải thiện hiệu năng trình phát và tối ưu trải nghiệm Android TV.");

                    long localVersionCode = getLocalVersionCode();

                    // Example: server 42 against local 41 shows the prompt. 41 against 41 only
                    // toasts "latest version" when userInitiated.
                    if (serverVersionCode > localVersionCode) {
                        // View changes must happen on the main thread, so the prompt is posted
                        // rather than called from this worker.
                        mainHandler.post(() -> showUpdatePrompt(serverVersionName, serverApkUrl, serverChangelog));
                    } else {
                        if (userInitiated) {
                            showToast("Bạn đang dùng phiên bản mới nhất (v" + getLocalVersionName() + ")");
                        }
                    }
                } else {
                    if (userInitiated) {
                        showToast("Không thể kết nối máy chủ cập nhật");
                    }
                }
            } catch (Exception e) {
                // Any exception, including malformed JSON, reports an error only for
                // user-initiated checks. Automatic checks fail silently.
                if (userInitiated) {
                    showToast("Lỗi kiểm tra cập nhật. Vui lòng thử lại sau.");
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Does nothing if the activity is finishing, because showing views then would be pointless.
     */
    private void showUpdatePrompt(String versionName, String apkUrl, String changelog) {
        if (activity.isFinishing()) return;

        // Only an absolute https URL with a non-empty host replaces the default. For example, an
        // http link or a malformed string falls back to DEFAULT_APK_URL.
        this.pendingApkUrl = (apkUrl != null && !apkUrl.isEmpty() && isHttpsUrl(apkUrl)) ? apkUrl : DEFAULT_APK_URL;
        this.pendingVersionName = versionName;
        this.pendingChangelog = changelog;

        tvPromptVersion.setText("Phiên bản hiện tại: v" + getLocalVersionName() + "   →   Mới nhất: v" + pendingVersionName);
        tvPromptChangelog.setText(pendingChangelog);

        promptBox.setVisibility(View.VISIBLE);
        progressBox.setVisibility(View.GONE);

        showOverlay();
        // Focus is requested in a post so it runs after the visibility change has been laid out.
        btnUpdateNow.post(() -> btnUpdateNow.requestFocus());
    }

    private void showOverlay() {
        if (isShowing) return;
        isShowing = true;

        // Captured before the overlay becomes visible, while the previous view still holds focus.
        oldFocusedView = overlayContainer.getRootView().findFocus();

        // Alpha and scale are reset before each show, so the fade and the 0.95→1 scale-up replay
        // even after an earlier hide.
        overlayContainer.setAlpha(0f);
        overlayContainer.setVisibility(View.VISIBLE);
        cardContainer.setScaleX(0.95f);
        cardContainer.setScaleY(0.95f);
        
        overlayContainer.animate().alpha(1f).setDuration(250).start();
        cardContainer.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
    }

    public void hide() {
        if (!isShowing) return;
        isShowing = false;

        // The view is set to GONE only in the end action, after the 200 ms fade. isShowing is
        // already false, so a show arriving during the fade starts a fresh animation.
        overlayContainer.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            overlayContainer.setVisibility(View.GONE);
            if (oldFocusedView != null) {
                oldFocusedView.requestFocus();
            }
        }).start();
    }

    /**
     * Runs on the main thread from the OK click. It swaps to the progress stage, then streams the
     * APK on a new thread in 16 KB chunks. Progress is posted at most about every 220 ms, and the
     * installer is started back on the main thread.
     */
    private void startDownloadAndInstall() {
        if (isDownloading) return;
        isDownloading = true;
        cancelRequested = false;

        promptBox.setVisibility(View.GONE);
        progressBox.setVisibility(View.VISIBLE);

        // A total of -1 means size unknown. The bytes tile shows only the downloaded count, and
        // the ETA shows its calculating label.
        updateProgressUi(0, 0, -1, 0, "Đang thiết lập kết nối an toàn tới máy chủ cập nhật...");

        btnCancelDownload.post(() -> btnCancelDownload.requestFocus());

        new Thread(() -> {
            HttpURLConnection conn = null;
            FileOutputStream outputStream = null;
            // The file location comes from ApkFileProvider, so the installer step and this writer
            // use the same path.
            File outFile = ApkFileProvider.getUpdateApkFile(activity);

            // Clean previous partial downloads
            if (outFile.exists()) {
                // Removes any leftover file from an earlier attempt before writing a new one.
                outFile.delete();
            }

            try {
                // Appends the timestamp with "&t=" if the URL already has a query and with "?t="
                // otherwise. For example, "…/app.apk?v=3" becomes "…/app.apk?v=3&t=<millis>".
                URL url = new URL(pendingApkUrl + (pendingApkUrl.contains("?") ? "&t=" : "?t=") + System.currentTimeMillis());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setInstanceFollowRedirects(true);

                int responseCode = conn.getResponseCode();
                // Any status other than 200 aborts with a toast. The return still runs the finally
                // block, which disconnects.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    failDownload("Máy chủ trả về mã lỗi " + conn.getResponseCode());
                    return;
                }

                // May be -1 when the server gives no usable length. In that case percent stays -1
                // for the whole loop.
                long fileSize = getContentLengthSafe(conn);
                InputStream inputStream = new BufferedInputStream(conn.getInputStream(), 16384);
                outputStream = new FileOutputStream(outFile);

                byte[] buffer = new byte[16384];
                int bytesRead;
                long downloadedBytes = 0;
                long startTime = SystemClock.elapsedRealtime();
                long lastUpdateBytes = 0;
                double smoothSpeed = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Checked before each write, so at most one more chunk is read after a cancel.
                    // The partial file is deleted and no UI is posted.
                    if (cancelRequested) {
                        outputStream.close();
                        inputStream.close();
                        outFile.delete();
                        return;
                    }

                    outputStream.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;

                    long currentTime = SystemClock.elapsedRealtime();
                    // Throttles UI posts to roughly one per 220 ms instead of one per 16 KB chunk.
                    if (currentTime - startTime >= 220) {
                        long elapsedMs = currentTime - startTime;
                        // Turns lastUpdateBytes into the bytes received since the previous UI
                        // update. It is reset to the running total after the update.
                        lastUpdateBytes = downloadedBytes - lastUpdateBytes;
                        double currentSpeed = (lastUpdateBytes * 1000.0) / Math.max(1, elapsedMs);

                        if (smoothSpeed <= 0) {
                            smoothSpeed = currentSpeed;
                        } else {
                            // Exponential smoothing. For example, a previous 100,000 B/s and a
                            // current 200,000 B/s give 0.65·100,000 + 0.35·200,000 = 135,000 B/s.
                            smoothSpeed = smoothSpeed * 0.65 + currentSpeed * 0.35;
                        }

                        int percent = -1;
                        if (fileSize > 0) {
                            // Example: 5,000,000 of 20,000,000 bytes gives 25. Math.min caps the
                            // value at 100 if more bytes arrive than the header announced.
                            percent = (int) Math.min(100, (downloadedBytes * 100) / fileSize);
                        }

                        String statusText;
                        // With unknown size, percent is -1, so the finishing message never appears
                        // during the loop.
                        if (percent >= 90) {
                            statusText = "Đang hoàn tất gói cài đặt. Xin vui lòng chờ trong giây lát...";
                        } else {
                            statusText = "Đang tải xuống phiên bản v" + pendingVersionName + ". Vui lòng không tắt nguồn máy chiếu...";
                        }

                        updateProgressUi(percent, downloadedBytes, fileSize, smoothSpeed, statusText);

                        lastUpdateBytes = downloadedBytes;
                        startTime = currentTime;
                    }
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Checked again because a cancel can arrive after the last chunk but before the
                // install step.
                if (cancelRequested) {
                    outFile.delete();
                    return;
                }

                // Final 100% screen update
                updateProgressUi(100, downloadedBytes, Math.max(downloadedBytes, fileSize), smoothSpeed, "Đang xác thực tính toàn vẹn gói cài đặt...");
                // Pauses so the final 100% frame is visible before the installer is launched.
                SystemClock.sleep(450);

                // isDownloading is cleared on the main thread, right before the install step that
                // also runs there.
                mainHandler.post(() -> {
                    isDownloading = false;
                    tvProgressStatus.setText("Tải xuống hoàn tất! Đang mở trình cài đặt hệ thống...");
                    proceedToInstallApk();
                });

            } catch (Exception e) {
                // Closes the output stream and removes the partial file, so a later
                // launchApkInstaller cannot find a truncated APK.
                if (outputStream != null) {
                    try { outputStream.close(); } catch (Exception ignored) {}
                }
                if (outFile.exists()) {
                    outFile.delete();
                }
                // A cancel often surfaces as an exception here; in that case the user has already
                // been told, so no error toast is shown.
                if (!cancelRequested) {
                    failDownload("Không thể tải tệp cập nhật. Vui lòng kiểm tra Wi-Fi và thử lại.");
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Posts the whole refresh to the main thread, so callers on the download thread can use it
     * directly.
     */
    private void updateProgressUi(int percent, long downloaded, long total, double speedBytesPerSec, String status) {
        mainHandler.post(() -> {
            // After hide, queued updates are dropped, so a cancelled or finished download does not
            // write into hidden views.
            if (!isShowing) return;

            tvProgressStatus.setText(status);
            int shownPercent = Math.max(0, percent);
            // A negative percent shows the loading label instead of a number. shownPercent clamps
            // the bar width to 0 in that case.
            tvStatPercent.setText(percent >= 0 ? shownPercent + "%" : "Đang tải...");

            String progressText = formatSize(downloaded);
            if (total > 0) {
                progressText += " / " + formatSize(total);
            }
            tvStatBytes.setText(progressText);

            tvStatSpeed.setText(speedBytesPerSec > 0 ? formatSpeed(speedBytesPerSec) : "Đang đo...");

            // ETA appears only with a known size and a smoothed speed above 1 KB/s. For example,
            // 2,000,000 bytes left at 500,000 B/s gives 4 s, with a floor of 1 s.
            if (total > 0 && speedBytesPerSec > 1024 && downloaded < total) {
                long remainingBytes = total - downloaded;
                long etaSeconds = Math.round(remainingBytes / speedBytesPerSec);
                tvStatEta.setText(formatDuration(Math.max(1, etaSeconds)));
            } else if (percent >= 100) {
                tvStatEta.setText("Hoàn tất");
            } else {
                tvStatEta.setText("Đang tính...");
            }

            int trackWidth = progressBarTrack.getWidth();
            // Width is 0 before the track has been laid out. The bar is then left alone and
            // catches up on a later update.
            if (trackWidth > 0) {
                ViewGroup.LayoutParams fillParams = progressBarFill.getLayoutParams();
                // Example: a 600 px track at 25% gives a 150 px fill.
                fillParams.width = (int) (trackWidth * shownPercent / 100.0f);
                progressBarFill.setLayoutParams(fillParams);
            }
        });
    }

    /**
     * Called from the download thread. It clears isDownloading, hides the overlay and shows a long
     * toast, all on the main thread.
     */
    private void failDownload(String errorMsg) {
        mainHandler.post(() -> {
            isDownloading = false;
            hide();
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Runs on the main thread after the download. From API 26 onward, if the app may not request
     * package installs, it opens this app's unknown-sources settings page and defers the install
     * to onHostResume. Otherwise it launches the installer at once.
     */
    private void proceedToInstallApk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                pendingInstallAfterPerm = true;
                tvProgressStatus.setText("Vui lòng bật 'Cho phép cài đặt từ nguồn này' để hoàn tất nâng cấp...");
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // If the settings screen cannot be opened, the deferred install is dropped and
                    // the overlay closes with a hint toast.
                    pendingInstallAfterPerm = false;
                    Toast.makeText(activity, "Hãy cấp quyền cài ứng dụng không rõ nguồn gốc trong Cài đặt", Toast.LENGTH_LONG).show();
                    hide();
                }
                return;
            }
        }
        launchApkInstaller();
    }

    /**
     * Does something only after proceedToInstallApk sent the user to settings. It re-checks the
     * permission and either launches the installer or hides with a toast. The flag is cleared
     * first, so this runs once per detour.
     */
    public void onHostResume() {
        if (pendingInstallAfterPerm) {
            pendingInstallAfterPerm = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(activity, "Chưa có quyền cài đặt bản cập nhật", Toast.LENGTH_SHORT).show();
                hide();
            } else {
                launchApkInstaller();
            }
        }
    }

    /**
     * Hides with a toast if the downloaded file is gone. From API 24 onward it hands the installer
     * a content URI from ApkFileProvider with a read grant; below that it uses a plain file URI.
     */
    private void launchApkInstaller() {
        try {
            File apkFile = ApkFileProvider.getUpdateApkFile(activity);
            if (!apkFile.exists()) {
                Toast.makeText(activity, "Không tìm thấy tệp APK vừa tải", Toast.LENGTH_SHORT).show();
                hide();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = ApkFileProvider.getUpdateApkUri();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Needed because the installer is started as a separate task. The overlay is hidden
            // right after the intent is sent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            hide();
        } catch (Exception e) {
            Toast.makeText(activity, "Không thể mở trình cài đặt hệ thống", Toast.LENGTH_LONG).show();
            hide();
        }
    }

    /**
     * Consumes Back and Escape only while the overlay is showing. During a download these keys
     * cancel it just like the cancel button does.
     */
    public boolean handleKeyDown(int keyCode, android.view.KeyEvent event) {
        if (!isShowing) return false;

        if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) {
            if (isDownloading) {
                cancelRequested = true;
                isDownloading = false;
                Toast.makeText(activity, "Đã hủy quá trình cập nhật", Toast.LENGTH_SHORT).show();
            }
            hide();
            return true;
        }
        // Other keys return false, so D-pad movement and OK reach the focused button.
        return false;
    }

    /**
     * Toasts are posted because the check thread calls this from off the main thread.
     */
    private void showToast(String message) {
        mainHandler.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Requires an https scheme and a non-empty host. Strings that the URL constructor rejects
     * return false instead of throwing.
     */
    private static boolean isHttpsUrl(String value) {
        try {
            URL url = new URL(value);
            return "https".equalsIgnoreCase(url.getProtocol())
                    && url.getHost() != null && !url.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses the header as a long, so lengths beyond the int range still work. Otherwise it falls
     * back to getContentLength, which yields -1 when the length is unknown.
     */
    private static long getContentLengthSafe(HttpURLConnection conn) {
        String contentLengthHeader = conn.getHeaderField("Content-Length");
        if (contentLengthHeader != null) {
            try {
                return Long.parseLong(contentLengthHeader.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return conn.getContentLength();
    }

    /**
     * Example: 512 gives "512 B", 1536 gives "2 KB", and 3,145,728 gives "3.00 MB". Locale.US
     * keeps the dot as the decimal separator.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        } else {
            return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
        }
    }

    /**
     * Same 1024-based thresholds as formatSize. For example, 135,000 B/s gives "132 KB/s".
     */
    private static String formatSpeed(double bytesPerSec) {
        if (bytesPerSec < 1024) {
            return String.format(Locale.US, "%.0f B/s", bytesPerSec);
        } else if (bytesPerSec < 1024 * 1024) {
            return String.format(Locale.US, "%.0f KB/s", bytesPerSec / 1024.0);
        } else {
            return String.format(Locale.US, "%.2f MB/s", bytesPerSec / (1024.0 * 1024.0));
        }
    }

    /**
     * Whole seconds below 60. Above that, minutes and leftover seconds, e.g. 125 gives "Còn ~2p
     * 5s".
     */
    private static String formatDuration(long seconds) {
        if (seconds < 60) {
            return "Còn ~" + seconds + " giây";
        } else {
            long min = seconds / 60;
            long sec = seconds % 60;
            return "Còn ~" + min + "p " + sec + "s";
        }
    }
}
