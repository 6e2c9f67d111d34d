package ca.pellador.app.play;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;

import ca.pellador.app.Session;
import ca.pellador.app.net.Http;
import ca.pellador.app.source.Channel;
import ca.pellador.app.util.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The one place playback lives.
 *
 * It tunes a single ExoPlayer itself and can attach that engine to whichever
 * PlayerView should render it, then hand it to the next holder with a view
 * switch instead of a reload. Listeners are told whenever the state changes.
 */
public final class LivePlayback {

    /* ------------ singleton ------------ */

    private static LivePlayback instance;
    private final Context app;
    private final Session s;
    private final Handler h = new Handler(Looper.getMainLooper());

    private LivePlayback(Context context) {
        // Only the application context is kept, because this singleton outlives any screen.
        this.app = context.getApplicationContext();
        this.s = Session.get(app);
    }

    public static synchronized LivePlayback get(Context context) {
        if (instance == null) instance = new LivePlayback(context);
        return instance;
    }

    /* ------------ state ------------ */

    private Channel channel;
    private List<Channel> nav = new ArrayList<>();
    private int index;
    private boolean suspended;          // stopped, but the channel is kept for resuming

    private boolean buffering;
    private boolean ended;              // a VOD finished
    private String error;               // human message, shown to the user

    private ExoPlayer player;
    private PlayerView view;
    private Owner owner;

    private int token;                  // bumped on every tune, guards old callbacks
    private int reconnects;             // consecutive reconnect attempts
    private static final int MAX_RECONNECTS = 3;
    private String lastUrl;
    private Map<String, String> lastHeaders;
    private boolean lastHls;
    private boolean triedOtherType;
    private long resumeAt = C.TIME_UNSET; // VOD position to seek to once the player is ready
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /* ------------ queries ------------ */

    public Channel channel()    { return channel; }
    public List<Channel> nav()  { return nav; }
    public int index()          { return index; }
    public boolean isActive()   { return channel != null; }
    public boolean isVod()      { return channel != null && channel.isVod(); }
    /**
     * A buffering flag left over from before a failure is hidden while an error is shown.
     */
    public boolean isBuffering(){ return buffering && error == null; }
    public boolean isEnded()    { return ended; }
    public String error()       { return error; }
    public boolean isPaused()   { return player != null && channel != null && !suspended && !player.getPlayWhenReady() && error == null; }

    /** True while a real picture should occupy the screen. */
    public boolean isShowingVideo() {
        return channel != null && !suspended && error == null && !ended;
    }

    public VideoSize videoSize() {
        return player == null ? VideoSize.UNKNOWN : player.getVideoSize();
    }

    public Player player() { return player; }

    public boolean isSame(Channel candidate) {
        return channel != null && candidate != null && channel.key.equals(candidate.key);
    }

    /* ------------ listeners ------------ */

    public void addListener(Listener l)    { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    private void changed() {
        // The copy-on-write set lets a listener remove itself while the set is being iterated.
        for (Listener l : listeners) l.onPlaybackChanged();
    }

    /* ------------ attaching a holder ------------ */

    /** Draw the current stream into `v`. Only one holder renders at a time. */
    public void attach(PlayerView v, Owner newOwner) {
        ensurePlayer();
        // On the first attach view is null, and switchTargetView just sets the player on v. The
        // else branch covers the same view having had its player cleared elsewhere.
        if (view != v) {
            // switchTargetView moves the very same player between surfaces,
            // so the picture continues without rebuilding the player.
            PlayerView.switchTargetView(player, view, v);
            view = v;
        } else if (v.getPlayer() != player) {
            v.setPlayer(player);
        }
        Owner previous = owner;
        owner = newOwner;
        // The previous owner is told only after owner has changed, so inside its callback
        // isOwner(previous) is already false.
        if (previous != null && previous != newOwner) previous.onPlayerTaken();
    }

    public boolean isOwner(Owner candidate) {
        return owner != null && owner == candidate;
    }

    /** Detach the attached view if `who` is the current owner. */
    public void release(Owner who) {
        // A holder that is no longer the owner can't detach the view the new owner is using.
        if (owner != who) return;
        if (view != null) view.setPlayer(null);
        view = null;
        owner = null;
    }

    private void ensurePlayer() {
        if (player != null) return;
        player = new ExoPlayer.Builder(app)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(30_000)
                .build();
        AudioAttributes attr =
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Passing true makes the player manage audio focus itself.
        player.setAudioAttributes(attr, true);
        // Playback pauses when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // buffering is recomputed on every state change, so it turns off on READY, ENDED
                // or IDLE.
                buffering = (state == Player.STATE_BUFFERING);
                if (state == Player.STATE_READY) {
                    // Reaching READY resets the count, so MAX_RECONNECTS limits consecutive drops
                    // rather than drops over the whole session.
                    reconnects = 0;
                    error = null;
                    if (resumeAt != C.TIME_UNSET) {
                        final long at = resumeAt;
                        // The offset is cleared before seeking. The seek brings the player back to
                        // STATE_READY, and a stale offset would make it seek again on every such
                        // return.
                        resumeAt = C.TIME_UNSET;
                        if (isVod() && at > 0) player.seekTo(at);
                    }
                } else if (state == Player.STATE_ENDED) {
                    // A live stream should never end, so ending is handled like a dropped
                    // connection.
                    if (isVod()) ended = true;  // a VOD genuinely finished
                    else reconnect();           // live stream ended = treat as a drop
                }
                changed();
            }
            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) { changed(); }
            @Override public void onVideoSizeChanged(VideoSize size) { changed(); }
            @Override public void onPlayerError(PlaybackException e) { handleError(e); }
        });
    }

    /* ------------ tuning ------------ */

    /** Start playing these channels from position `at`. */
    public void play(List<Channel> channels, int at) {
        if (channels == null || channels.isEmpty()) return;
        this.nav = new ArrayList<>(channels);
        // The index wraps in both directions. With 5 channels, at = -1 gives 4 and at = 7 gives 2.
        this.index = ((at % nav.size()) + nav.size()) % nav.size();
        tune(nav.get(index));
    }

    public void playOne(Channel c) {
        List<Channel> one = new ArrayList<>();
        one.add(c);
        play(one, 0);
    }

    /** Play a VOD, seeking to `resumeMs` once it is ready. */
    public void playVod(Channel movie, long resumeMs) {
        playOne(movie);
        // This runs after playOne because tune leaves resumeAt alone, and READY always arrives
        // later through the listener. A value of 0 or less clears any leftover offset.
        this.resumeAt = resumeMs <= 0 ? C.TIME_UNSET : resumeMs;
    }

    /* ------------ VOD seek bar ------------ */

    /** Current VOD position (ms), or 0 when there isn't a movie playing. */
    public long position() {
        if (player == null || channel == null) return 0;
        return Math.max(0, player.getCurrentPosition());
    }

    /** Total VOD length (ms), or 0 when it isn't known (and for live TV). */
    public long duration() {
        if (player == null || channel == null) return 0;
        long d = player.getDuration();
        // A duration of C.TIME_UNSET, which live streams report, comes back as 0.
        return d == C.TIME_UNSET || d < 0 ? 0 : d;
    }

    /** Move to the next/previous channel over the zap list. Wraps. */
    public void step(int delta) {
        if (nav.isEmpty() || isVod()) return;
        // The index wraps over the zap list. From index 0 with delta -1 over 4 channels, it moves
        // to 3.
        index = ((index + delta) % nav.size() + nav.size()) % nav.size();
        tune(nav.get(index));
    }

    /** Retune the current channel with a fresh URL and a fresh connection. */
    public void reload() {
        if (channel != null) tune(channel);
    }

    private void tune(final Channel c) {
        ensurePlayer();
        channel = c;
        suspended = false;
        ended = false;
        error = null;
        buffering = true;
        triedOtherType = false;
        reconnects = 0;
        lastUrl = null;
        // Each tune bumps the token. Resolve results and delayed reconnects carry the serial they
        // saw and are dropped if it no longer matches, so an old channel's late answer can't start
        // over a newer one. suspend and stop bump it too.
        final int serial = ++token;

        // The old stream stops before resolving starts, so it doesn't keep playing while the new
        // URL is fetched.
        player.stop();
        player.clearMediaItems();
        changed();

        // A local file plays directly, with no network and no URL building.
        if (c.isVod() && isLocal(c.vod.streamUrl)) {
            startStream(c.vod.streamUrl, new HashMap<String, String>(), false);
            return;
        }

        if (s.source == null) {
            fail("No provider is loaded.");
            return;
        }
        // Resolving runs on the session's io executor. Results come back on the main thread
        // through h.
        s.io.execute(() -> {
            try {
                String url = c.isVod() ? s.source.resolveVodUrl(c.vod) : s.source.resolveStreamUrl(c);
                Map<String, String> headers = c.isVod() ? s.source.vodHeaders(c.vod) : s.source.playbackHeaders(c);
                h.post(() -> {
                    // The serial is compared on the main thread, where token is written, so a tune
                    // made while resolving wins.
                    if (serial != token || player == null) return;
                    startStream(url, headers, Urls.looksLikeHls(url));
                });
            } catch (Throwable e) {
                final String why = Http.friendly(e);
                h.post(() -> {
                    if (serial != token) return;
                    fail("Couldn't open " + c.name + ".\n" + why);
                });
            }
        });
    }

    static boolean isLocal(String url) {
        // This treats file: and content: URIs and bare absolute paths as local.
        return url != null && (url.startsWith("file:") || url.startsWith("content:") || url.startsWith("/"));
    }

    private void startStream(String url, Map<String, String> headers, boolean hls) {
        lastUrl = url;
        lastHeaders = headers;
        lastHls = hls;

        // The provider's player identity and any auth token must reach every segment.
        Map<String, String> requestHeaders = new HashMap<>(headers);
        // User-Agent is taken out of the map and set on its own. All other provider headers go on
        // every request, including HLS segments.
        String ua = requestHeaders.remove("User-Agent");
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(ua != null ? ua : "PellaDor/1.0 (Android)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
                .setDefaultRequestProperties(requestHeaders);
        DefaultDataSource.Factory sources = new DefaultDataSource.Factory(app, http);

        // A bare absolute path is turned into a file URI, because Uri.parse would leave it without
        // a scheme.
        MediaItem item = MediaItem.fromUri(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url));
        BaseMediaSource ms;
        if (hls) {
            ms = new HlsMediaSource.Factory(sources).createMediaSource(item);
        } else {
            // These flags let the TS extractor start on non-IDR keyframes and find access units in
            // streams that lack delimiters.
            DefaultExtractorsFactory ex = new DefaultExtractorsFactory().setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                            | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
            ms = new ProgressiveMediaSource.Factory(sources, ex).createMediaSource(item);
        }
        player.setMediaSource(ms);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /* ------------ recovery ------------ */

    /** The stream dropped - reconnect a few times before giving up. */
    private void reconnect() {
        // lastUrl is null while a URL is still being resolved and after stop, so there is nothing
        // to reopen.
        if (player == null || lastUrl == null) return;
        if (reconnects >= MAX_RECONNECTS) {
            fail("The stream keeps stopping. Try another channel or come back later.");
            return;
        }
        reconnects++;
        final int serial = token;
        // The delay runs on the main handler. A tune, suspend or stop during the wait makes the
        // serial stale, and the retry is skipped.
        h.postDelayed(() -> {
            if (serial != token || player == null || suspended) return;
            startStream(lastUrl, lastHeaders, lastHls);
        }, 1500);
    }

    private void handleError(PlaybackException e) {
        if (player == null) return;

        // The player is rejoined at the live edge in place. This isn't counted as a reconnect and
        // doesn't surface an error.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition();   // fell behind the sliding live window
            player.prepare();
            return;
        }

        // A URL that was right for HLS is sometimes right for TS instead (or the
        // reverse) depending on the provider. Try the other type exactly once.
        boolean wrongType = e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || e.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                || e.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
        // triedOtherType is reset only in tune, so one tune makes at most one HLS/progressive
        // swap. Local files are excluded because their type is fixed.
        if (!triedOtherType && lastUrl != null && !isLocal(lastUrl) && (wrongType || e.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED)) {
            triedOtherType = true;
            startStream(lastUrl, lastHeaders, !lastHls);
            return;
        }

        // A dropped or timed-out connection is retryable.
        boolean network = e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        // The position is saved so the READY handler seeks the VOD back after the reconnect.
        if (network && reconnects < MAX_RECONNECTS) {
            if (isVod()) resumeAt = player.getCurrentPosition();
            reconnect();
            return;
        }

        fail(describe(e, isVod()));
    }

    static String describe(PlaybackException e, boolean vod) {
        String what = vod ? "title" : "channel";
        Throwable cause = e.getCause();
        // The HTTP status is checked before the error code, because a refused or missing stream
        // reads better than a generic IO code.
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            if (code == 401 || code == 403)
                return "The provider refused this " + what + " (HTTP " + code + "). Your account may not include it, or too many devices are watching.";
            if (code == 404)
                return "This " + what + " isn't available right now (HTTP 404).";
            return "The stream server answered with an error (HTTP " + code + ").";
        }
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "Can't reach the stream. Check your internet connection.";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                return "This device can't decode this " + what + "'s video format.";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                return "This stream type isn't supported.";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return "The file isn't there any more. If it was on a USB drive, check the drive is plugged in.";
            default:
                return "Playback stopped: " + e.getErrorCodeName();
        }
    }

    private void fail(String message) {
        error = message;
        buffering = false;
        // The channel is kept after a failure, so reload can retune it.
        if (player != null) player.stop();
        changed();
    }

    /* ------------ transport ------------ */

    public void togglePause() {
        if (player == null || channel == null) return;
        // A VOD that ended still has play-when-ready set, and toggling it replays from the start.
        if (player.getPlayWhenReady() && !ended) pause();
        else resume();
    }

    public void pause() {
        if (player == null || channel == null) return;
        player.setPlayWhenReady(false);
    }

    public void resume() {
        if (player == null || channel == null) return;
        if (player.getPlayWhenReady() && !ended) return;
        // Resuming after a VOD has ended starts it again from the beginning.
        if (ended && isVod()) {
            ended = false;
            player.seekTo(0);
        }
        // A paused non-HLS live stream has fallen behind - reopen it to rejoin
        // the live edge rather than resuming from where the pause happened.
        if (!isVod() && lastUrl != null && !lastHls) {
            startStream(lastUrl, lastHeaders, false);
            return;
        }
        // A live HLS item jumps to its live edge instead of resuming inside the old window.
        if (player.isCurrentMediaItemLive()) player.seekToDefaultPosition();
        player.setPlayWhenReady(true);
    }

    /** Jump the VOD play point. Accepts negative values. */
    public void seekBy(long deltaMs) {
        if (player == null || !isVod()) return;
        long dur = player.getDuration();
        long target = player.getCurrentPosition() + deltaMs;
        target = Math.max(0, target);
        // The target stays one second short of a known duration. For example, a 60000 ms title at
        // 50000 ms seeking +30000 lands on 59000.
        if (dur != C.TIME_UNSET && dur > 0) target = Math.min(target, dur - 1000);
        player.seekTo(target);
    }

    /* ------------ suspend ------------ */

    /**
     * Stop pulling data but keep the channel and the zap list so playback can
     * be resumed later; a VOD position is remembered.
     */
    public void suspend() {
        if (channel == null || suspended) return;
        suspended = true;
        token++;                                  // any in-flight resolve is now stale
        if (player != null) {
            // The position is kept so resumeSuspended can restore it.
            if (isVod()) resumeAt = player.getCurrentPosition();
            player.stop();
        }
        buffering = false;
        changed();
    }

    public boolean isSuspended() { return suspended; }

    /** Retune whatever was being watched before the suspend. */
    public void resumeSuspended() {
        if (channel == null || !suspended) return;
        long at = resumeAt;
        tune(channel);               // a live edge is rejoined, a VOD position restored
        // The remembered VOD position is put back after tune, so READY seeks to where the suspend
        // happened.
        resumeAt = at;
    }

    public void stop() {
        // nav and index are kept, so only the current channel is cleared.
        token++;
        channel = null;
        suspended = false;
        ended = false;
        error = null;
        buffering = false;
        lastUrl = null;
        resumeAt = C.TIME_UNSET;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        changed();
    }

    /** Select a channel from a list in the suspended state, without tuning it. */
    public void restoreSuspended(List<Channel> channels, int at) {
        // stop clears resumeAt and the error first. The channel is only selected here, and
        // resumeSuspended is what tunes it.
        stop();
        if (channels == null || channels.isEmpty()) return;
        nav = new ArrayList<>(channels);
        index = ((at % nav.size()) + nav.size()) % nav.size();
        channel = nav.get(index);
        suspended = true;
        changed();
    }

    /* ------------ callbacks ------------ */

    /** A holder that is rendering our video. */
    public interface Owner {
        /** Another holder grabbed the player. */
        void onPlayerTaken();
    }

    public interface Listener {
        /** State changed - re-render whatever you are showing. */
        void onPlaybackChanged();
    }
}
