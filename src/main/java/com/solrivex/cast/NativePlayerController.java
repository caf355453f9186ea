/*
 * Plays one URL at a time inside a self-built view tree of container, aspect frame and
 * SurfaceView; the player is created lazily on the first loadMedia. Player listener callbacks and
 * a periodic main-thread tick both update the shared status fields, and publishState turns those
 * fields into a JSON snapshot. That snapshot is cached for getSnapshotJson and, for forced events,
 * passed to the Callback. stopMedia resets the fields and hides the view but keeps the player for
 * reuse; release frees the player, and a later loadMedia builds a new one.
 */
package com.solrivex.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Native ExoPlayer playback (HLS or progressive) on a SurfaceView, reporting
 * its state as JSON snapshots through {@link Callback}.
 *
 * Unsupported video is reported when no video track of a video group is selected
 * or supported, when a codec-shaped playback error occurs, or when playback runs
 * for a while without a rendered first frame and a known video size.
 */
public class NativePlayerController {

    /**
     * onNativeEvent receives only snapshots published with forceNotify set.
     * onNativeVisibilityChanged gets true from every non-blank loadMedia, and false from stopMedia
     * only when something was active.
     */
    public interface Callback {
        void onNativeEvent(String snapshotJson);
        void onNativeVisibilityChanged(boolean visible);
    }

    private final Context context;
    private final String userAgent;
    private final Callback callback;
    /**
     * Tied to the main looper, so the tick runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final FrameLayout container;
    private final AspectRatioFrameLayout aspectFrame;
    private final SurfaceView surfaceView;
    /**
     * Built in ensurePlayer and shared by every media source that loadMedia creates; it stays null
     * until the first load.
     */
    private DefaultDataSource.Factory dataSourceFactory;
    private ExoPlayer exoPlayer;

    private String currentUrl = "";
    private boolean isActive = false;
    private boolean firstFrameRendered = false;
    private boolean hasVideoTrackGroup = false;
    private boolean videoUnsupported = false;
    private boolean isCodecError = false;
    private boolean muted = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private String lastErrorMsg = "";
    /**
     * Milliseconds spent both playing and READY since the last load, summed tick by tick. A
     * lastTickElapsedMs of 0 means there is no baseline yet, so the next tick only records the
     * time.
     */
    private long readyPlayingAccumMs = 0L;
    private long lastTickElapsedMs = 0L;

    private static final long TICK_INTERVAL_MS = 280L;
    /**
     * At the 280 ms tick spacing, this takes about 12 ticks of uninterrupted playback to reach.
     */
    private static final long UNSUPPORTED_VIDEO_TIMEOUT_MS = 3200L;

    private boolean ticking = false;
    /**
     * Volatile so that getSnapshotJson, when called from another thread, sees the latest string.
     * The initial idle snapshot has no url key, which every publishState output includes.
     */
    private volatile String cachedSnapshotJson = "{\"active\":false,\"pos\":0,\"dur\":0,\"playing\":false,\"paused\":true,\"buffering\":false,\"ended\":false,\"ready\":false,\"firstFrame\":false,\"vw\":0,\"vh\":0,\"muted\":false,\"err\":\"\",\"unsupportedVideo\":false,\"codecError\":false,\"event\":\"idle\"}";

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ticking || exoPlayer == null || !isActive) return;
            long nowElapsed = SystemClock.elapsedRealtime();
            boolean playing = exoPlayer.isPlaying();
            int state = exoPlayer.getPlaybackState();

            if (playing && state == Player.STATE_READY) {
                // Only intervals between 1 and 1999 ms are counted. For example, ticks at 10000
                // and 10280 add 280, while a 2500 ms gap caused by a stalled handler adds nothing.
                if (lastTickElapsedMs > 0) {
                    long dt = nowElapsed - lastTickElapsedMs;
                    if (dt > 0 && dt < 2000) readyPlayingAccumMs += dt;
                }
                lastTickElapsedMs = nowElapsed;
                // Runs at most once per load, because videoUnsupported stays true afterwards, and
                // only when a video track group exists, so audio-only media never trips it.
                if (!videoUnsupported && hasVideoTrackGroup && readyPlayingAccumMs >= UNSUPPORTED_VIDEO_TIMEOUT_MS) {
                    // Playing long enough without a visible frame and video size: treat as black video.
                    if (!(firstFrameRendered && videoWidth > 0 && videoHeight > 0)) {
                        videoUnsupported = true;
                        isCodecError = true;
                        lastErrorMsg = "black_video_no_frames";
                        publishState("videoUnsupported", true);
                    }
                }
            } else {
                // Clearing the baseline keeps time spent paused or buffering out of the
                // accumulator.
                lastTickElapsedMs = 0;
            }

            // Tick snapshots refresh only the cache and do not notify the callback.
            publishState("tick", false);
            // The loop reschedules itself while playing or buffering; otherwise it ends and clears
            // ticking, so startTickingIfNeeded can start it again.
            if (playing || state == Player.STATE_BUFFERING) {
                handler.postDelayed(this, TICK_INTERVAL_MS);
            } else {
                ticking = false;
            }
        }
    };

    /**
     * Builds the views hidden and without focus or click handling. No player exists until
     * loadMedia calls ensurePlayer.
     */
    public NativePlayerController(Context context, String userAgent, Callback callback) {
        this.context = context;
        this.userAgent = userAgent;
        this.callback = callback;

        container = new FrameLayout(context);
        container.setVisibility(FrameLayout.GONE);
        container.setFocusable(false);
        container.setClickable(false);

        aspectFrame = new AspectRatioFrameLayout(context);
        aspectFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        aspectFrame.setFocusable(false);
        aspectFrame.setClickable(false);

        surfaceView = new SurfaceView(context);
        surfaceView.setFocusable(false);
        surfaceView.setClickable(false);
        aspectFrame.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        container.addView(aspectFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public View getView() { return container; }
    public boolean isActive() { return isActive && !currentUrl.isEmpty(); }
    public String getSnapshotJson() { return cachedSnapshotJson; }

    /**
     * Returns at once if a player exists, so the listener below is attached only once per player
     * instance.
     */
    private void ensurePlayer() {
        if (exoPlayer != null) return;

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(20000)
                .setUserAgent(userAgent != null && !userAgent.isEmpty() ? userAgent : "DVACastTV/3.5");
        dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // Lets the selector pick tracks beyond the device's reported limits instead of selecting
        // none. Failures then surface through onPlayerError or the black-video check in the tick.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .build());

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(15000, 45000, 2000, 4000)
                .build();

        exoPlayer = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // With false, the player does not handle audio focus itself.
        exoPlayer.setAudioAttributes(audioAttributes, false);
        exoPlayer.setVideoSurfaceView(surfaceView);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Every state event is ignored once stopMedia has cleared isActive.
                if (!isActive) return;
                if (state == Player.STATE_READY) {
                    startTickingIfNeeded();
                    publishState("ready", true);
                } else if (state == Player.STATE_BUFFERING) {
                    startTickingIfNeeded();
                    publishState("buffering", true);
                } else if (state == Player.STATE_ENDED) {
                    stopTicking();
                    publishState("ended", true);
                } else {
                    publishState("idle", true);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isActive) return;
                if (isPlaying) {
                    // Sets the baseline at the start of playback so the first tick measures real
                    // elapsed play time.
                    lastTickElapsedMs = SystemClock.elapsedRealtime();
                    startTickingIfNeeded();
                    publishState("playing", true);
                } else {
                    lastTickElapsedMs = 0L;
                    publishState("paused", true);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (!isActive) return;
                firstFrameRendered = true;
                videoUnsupported = false;
                isCodecError = false;
                // Clears only the two messages this class sets for itself; native_ error messages
                // from onPlayerError are kept.
                if ("black_video_no_frames".equals(lastErrorMsg) || "codec_unsupported".equals(lastErrorMsg)) lastErrorMsg = "";
                publishState("firstFrame", true);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Unlike the other handlers, this one has no isActive check, so the size is stored
                // even when inactive. The aspect ratio includes pixel shape: 1440x1080 with a
                // ratio of 1.333 gives 1920/1080, about 1.78.
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                if (videoSize.width > 0 && videoSize.height > 0) {
                    float aspect = (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
                    if (aspect > 0) aspectFrame.setAspectRatio(aspect);
                    // Sends a size notification only before the first frame; after that, size
                    // changes update the layout silently.
                    if (!firstFrameRendered) publishState("videoSize", true);
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (!isActive) return;
                boolean foundVideo = false;
                boolean videoSupported = false;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                    foundVideo = true;
                    for (int i = 0; i < group.length; i++) {
                        // A group counts as supported if any track in it is selected or is
                        // supported once exceeding capabilities is allowed.
                        if (group.isTrackSelected(i) || group.isTrackSupported(i, true)) {
                            videoSupported = true;
                            break;
                        }
                    }
                }
                hasVideoTrackGroup = foundVideo;
                // hasVideoTrackGroup is refreshed on every track change, but the unsupported flag
                // and message are set only once per load.
                if (foundVideo && !videoSupported && !videoUnsupported) {
                    videoUnsupported = true;
                    isCodecError = true;
                    lastErrorMsg = "codec_unsupported";
                    publishState("videoUnsupported", true);
                }
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (!isActive) return;
                if (reason == Player.DISCONTINUITY_REASON_SEEK) publishState("seeked", true);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!isActive) return;
                stopTicking();
                // Non-codec errors leave videoUnsupported as it was and only set the error
                // message.
                int code = error.errorCode;
                // Decoder and container-format errors count as codec errors.
                boolean codecError = code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                        || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                        || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                        || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                        || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                        || code == PlaybackException.ERROR_CODE_DECODING_FAILED;
                isCodecError = codecError;
                if (codecError) videoUnsupported = true;
                // For example, a decoding failure produces
                // "native_codec_ERROR_CODE_DECODING_FAILED".
                lastErrorMsg = (codecError ? "native_codec_" : "native_err_") + error.getErrorCodeName();
                publishState("error", true);
            }
        });
    }

    /**
     * startPosition is in seconds and speed is clamped. A null or blank URL behaves exactly like
     * stopMedia.
     */
    public void loadMedia(String url, String contentType, double startPosition, boolean startPaused, boolean startMuted, float speed) {
        String clean = url == null ? "" : url.trim();
        if (clean.isEmpty()) {
            stopMedia();
            return;
        }
        ensurePlayer();
        currentUrl = clean;
        isActive = true;
        firstFrameRendered = false;
        hasVideoTrackGroup = false;
        videoUnsupported = false;
        isCodecError = false;
        lastErrorMsg = "";
        videoWidth = 0;
        videoHeight = 0;
        readyPlayingAccumMs = 0L;
        lastTickElapsedMs = 0L;
        muted = startMuted;

        if (container.getVisibility() != FrameLayout.VISIBLE) {
            container.setVisibility(FrameLayout.VISIBLE);
        }
        if (callback != null) callback.onNativeVisibilityChanged(true);

        String lower = clean.toLowerCase(Locale.ROOT);
        // Treats the URL as HLS if the content type says so or the URL contains .m3u8 or
        // hls-proxy; everything else is progressive.
        boolean hls = "hls".equalsIgnoreCase(contentType)
                || lower.contains(".m3u8")
                || lower.contains("hls-proxy");

        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(Uri.parse(clean));
        if (hls) itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        MediaItem item = itemBuilder.build();

        BaseMediaSource mediaSource;
        if (hls) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(item);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
        }

        // Positions of 0.5 s or less start from 0; 12.3456 s becomes 12346 ms.
        long startMs = startPosition > 0.5 ? Math.round(startPosition * 1000.0) : 0L;
        // Stops any previous item before the new source replaces it, and the starting position is
        // passed together with it.
        exoPlayer.stop();
        exoPlayer.setMediaSource(mediaSource, startMs);
        exoPlayer.setVolume(startMuted ? 0f : 1f);
        exoPlayer.setPlaybackSpeed(clampRate(speed));
        exoPlayer.setPlayWhenReady(!startPaused);
        exoPlayer.prepare();
        startTickingIfNeeded();
        publishState("loading", true);
    }

    /**
     * Resets all per-load fields but keeps the player for the next loadMedia. The stopped snapshot
     * only updates the cache.
     */
    public void stopMedia() {
        stopTicking();
        boolean wasActive = isActive;
        isActive = false;
        currentUrl = "";
        firstFrameRendered = false;
        hasVideoTrackGroup = false;
        videoUnsupported = false;
        isCodecError = false;
        lastErrorMsg = "";
        videoWidth = 0;
        videoHeight = 0;
        readyPlayingAccumMs = 0L;
        lastTickElapsedMs = 0L;
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.clearMediaItems();
            } catch (Exception ignored) {}
        }
        if (container.getVisibility() != FrameLayout.GONE) {
            container.setVisibility(FrameLayout.GONE);
        }
        // Reports hiding only if something was active, so repeated stops send no extra false
        // events.
        if (wasActive && callback != null) callback.onNativeVisibilityChanged(false);
        publishState("stopped", false);
    }

    public void play() {
        if (exoPlayer == null || !isActive) return;
        // Calling play after the end restarts from the beginning.
        if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) exoPlayer.seekTo(0);
        // A play after an error prepares the media again.
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE) exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        startTickingIfNeeded();
        publishState("playing", true);
    }

    public void pause() {
        if (exoPlayer == null || !isActive) return;
        exoPlayer.setPlayWhenReady(false);
        publishState("paused", true);
    }

    public void seekTo(double seconds) {
        if (exoPlayer == null || !isActive) return;
        // Negative times become 0, and a known duration caps the value: a 90 s seek on a 60 s
        // stream goes to 60000 ms.
        long ms = Math.max(0, Math.round(seconds * 1000.0));
        long duration = exoPlayer.getDuration();
        if (duration != C.TIME_UNSET && duration > 0) ms = Math.min(duration, ms);
        exoPlayer.seekTo(ms);
        publishState("seeked", true);
    }

    public void setMuted(boolean value) {
        // Takes effect even with no player, but the next loadMedia overwrites it with startMuted.
        muted = value;
        if (exoPlayer != null) exoPlayer.setVolume(value ? 0f : 1f);
        publishState("mute", true);
    }

    public void setPlaybackRate(float speed) {
        // Out-of-range speeds fall back to normal speed instead of being rejected.
        if (exoPlayer != null) exoPlayer.setPlaybackSpeed(clampRate(speed));
    }

    public void setResizeMode(boolean fill) {
        aspectFrame.setResizeMode(fill ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * Pauses only if the player was set to play, but always stops the tick loop.
     */
    public void onHostPause() {
        if (exoPlayer != null && isActive && exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(false);
            publishState("paused", true);
        }
        stopTicking();
    }

    /**
     * Does not hide the view, notify the callback or reset per-load fields. A later loadMedia
     * creates a new player through ensurePlayer.
     */
    public void release() {
        stopTicking();
        isActive = false;
        currentUrl = "";
        if (exoPlayer != null) {
            try {
                exoPlayer.clearVideoSurfaceView(surfaceView);
                exoPlayer.release();
            } catch (Exception ignored) {}
            exoPlayer = null;
        }
    }

    private float clampRate(float speed) {
        // Speeds from 0.25 to 2.5 pass through unchanged; 3.0, 0.1, NaN or infinity become 1.
        if (!Float.isFinite(speed) || speed < 0.25f || speed > 2.5f) return 1f;
        return speed;
    }

    /**
     * The ticking flag stops double scheduling, and removeCallbacks clears any pending tick before
     * the new post.
     */
    private void startTickingIfNeeded() {
        if (!ticking && isActive && exoPlayer != null) {
            ticking = true;
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, TICK_INTERVAL_MS);
        }
    }

    private void stopTicking() {
        ticking = false;
        // Clearing the baseline keeps a later restart from counting the stopped gap as play time.
        lastTickElapsedMs = 0L;
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Player values are read only while active, so an inactive snapshot reports 0 and idle.
     * Positions are converted from ms to seconds, paused comes from playWhenReady rather than
     * isPlaying, and ready is also true at the end. Any exception is swallowed, which leaves the
     * previous cached snapshot in place.
     */
    private void publishState(String event, boolean forceNotify) {
        try {
            long pos = 0L;
            long dur = 0L;
            int state = Player.STATE_IDLE;
            boolean playWhenReady = false;
            boolean actuallyPlaying = false;
            if (exoPlayer != null && isActive) {
                pos = Math.max(0, exoPlayer.getCurrentPosition());
                long rawDuration = exoPlayer.getDuration();
                dur = rawDuration == C.TIME_UNSET || rawDuration <= 0 ? 0 : rawDuration;
                state = exoPlayer.getPlaybackState();
                playWhenReady = exoPlayer.getPlayWhenReady();
                actuallyPlaying = exoPlayer.isPlaying();
            }
            JSONObject json = new JSONObject();
            json.put("active", isActive);
            json.put("url", currentUrl);
            json.put("pos", pos / 1000.0);
            json.put("dur", dur / 1000.0);
            json.put("playing", actuallyPlaying);
            json.put("paused", !playWhenReady);
            json.put("buffering", isActive && state == Player.STATE_BUFFERING);
            json.put("ended", isActive && state == Player.STATE_ENDED);
            json.put("ready", isActive && (state == Player.STATE_READY || state == Player.STATE_ENDED));
            json.put("firstFrame", firstFrameRendered);
            json.put("vw", videoWidth);
            json.put("vh", videoHeight);
            json.put("muted", muted);
            json.put("err", lastErrorMsg);
            json.put("unsupportedVideo", videoUnsupported);
            json.put("codecError", isCodecError);
            json.put("event", event);
            String value = json.toString();
            cachedSnapshotJson = value;
            if (forceNotify && callback != null) callback.onNativeEvent(value);
        } catch (Exception ignored) {}
    }
}
