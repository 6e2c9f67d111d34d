/*
 * Shows the shared LivePlayback player full screen and drives it from touch and remote keys. An
 * overlay of controls hides 5 seconds after the last interaction. The caller fills liveNav,
 * liveIndex, queue and showName before this screen opens. onPlaybackChanged repaints from the
 * player's state and, when a title ends, plays the next queued episode from its saved point or
 * closes. Progress goes to WatchProgress when the screen goes to the background, when a title ends
 * and when it closes. Closing stops the title or restores the recorded live list suspended, then
 * clears the statics.
 */
package ca.pellador.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import ca.pellador.app.R;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.VodItem;
import ca.pellador.app.util.WatchProgress;

import java.util.List;

/**
 * Full-screen player for movies, episodes and recordings, a view over {@link LivePlayback}.
 * The caller starts the title with {@link LivePlayback#playVod} before opening this screen.
 */
public class VodPlayerActivity extends BaseActivity implements LivePlayback.Listener, LivePlayback.Owner {

    /** The live channel list that was playing before, put back (suspended) when this screen closes. */
    public static List<Channel> liveNav;
    /**
     * Position in liveNav of the channel that was playing; read only together with liveNav.
     */
    public static int liveIndex;
    /** Episodes to play after the current one, in order. */
    public static List<VodItem> queue;
    /** The series name shown above an episode's title, or null. */
    public static String showName;

    /**
     * The controls stay up this long after the last key, tap or title change.
     */
    private static final long OVERLAY_MS = 5000L;
    /**
     * A step back is shorter than a step forward: 10 s against 30 s.
     */
    private static final long BACK_MS = 10_000L;
    private static final long FORWARD_MS = 30_000L;

    private LivePlayback playback;
    private WatchProgress watch;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlayerView playerView;
    private View overlay;
    private ProgressBar buffering;
    private TextView errorText;
    private TextView pausedText;
    private TextView vodTitle;
    private TextView time;
    private TextView duration;
    private ProgressBar progress;
    private Button btnPlay;

    /**
     * Key of the title whose name is shown; reset in onStart so the name and overlay are redrawn
     * when the screen comes back.
     */
    private String titleKey;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_vod_player);
        playback = LivePlayback.get(this);
        watch = new WatchProgress(this);

        playerView = findViewById(R.id.playerView);
        playerView.setUseController(false);
        overlay = findViewById(R.id.overlay);
        buffering = findViewById(R.id.buffering);
        errorText = findViewById(R.id.errorText);
        pausedText = findViewById(R.id.pausedText);
        vodTitle = findViewById(R.id.vodTitle);
        time = findViewById(R.id.time);
        duration = findViewById(R.id.duration);
        progress = findViewById(R.id.progress);
        // The bar runs 0..1000, so showTime sets it in tenths of a percent.
        progress.setMax(1000);
        btnPlay = findViewById(R.id.btnPlay);

        findViewById(R.id.root).setOnClickListener(v -> toggleOverlay());
        findViewById(R.id.btnPrev).setOnClickListener(v -> seek(-BACK_MS));
        findViewById(R.id.btnNext).setOnClickListener(v -> seek(FORWARD_MS));
        btnPlay.setOnClickListener(v -> togglePause());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is started by the caller; with nothing playing there is nothing to show.
        if (!playback.isActive()) { finish(); return; }
        playback.attach(playerView, this);
        playback.addListener(this);
        // A title suspended when the screen last went to the background carries on from where it
        // stopped.
        if (playback.isSuspended()) playback.resumeSuspended();
        titleKey = null;
        onPlaybackChanged();
        showOverlay();
        // Starts the once-a-second clock, which onStop and leave remove.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing is handled here, before the screen below starts and looks at the player.
        if (isFinishing()) leave();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
        playback.removeListener(this);
        // Only a real trip to the background saves and suspends: closing is left to leave, a
        // rotation keeps playing, and a screen that no longer owns the player leaves it alone.
        if (playback.isOwner(this) && !isFinishing() && !isChangingConfigurations()) {
            saveProgress();
            playback.suspend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playback.release(this);
    }

    /** Save where the title stopped, end the VOD and put back the live channel that was playing. */
    private void leave() {
        handler.removeCallbacksAndMessages(null);
        playback.removeListener(this);
        saveProgress();
        // restoreSuspended stops the VOD itself; the home screen's preview resumes the channel.
        if (liveNav != null) playback.restoreSuspended(liveNav, liveIndex);
        else playback.stop();
        // Cleared so a later player opened without a live list doesn't restore this one.
        liveNav = null;
        queue = null;
        showName = null;
    }

    private void saveProgress() {
        Channel c = playback.channel();
        // Nothing is saved before playback has got anywhere, so a quick exit keeps the old point.
        if (c == null || !c.isVod() || playback.position() <= 0) return;
        watch.save(c.key, playback.position(), playback.duration());
    }

    // ---- LivePlayback.Owner ----------------------------------------------------------

    @Override
    public void onPlayerTaken() {
        // Nothing to do: the player is only handed on once this screen closes.
    }

    // ---- playback --------------------------------------------------------------------

    @Override
    public void onPlaybackChanged() {
        if (isFinishing()) return;
        Channel current = playback.channel();
        // A null channel means playback was stopped elsewhere, so the screen closes.
        if (current == null) { finish(); return; }
        // Checked before repainting, so the next episode starts without the finished title's state
        // being drawn.
        if (playback.isEnded()) { playNext(); return; }

        // Only a change of title redraws the name and raises the controls, not each buffering or
        // pause change.
        if (!current.key.equals(titleKey)) {
            titleKey = current.key;
            // An episode of a show reads as "Show  ·  Episode"; a movie or recording shows its own
            // name.
            vodTitle.setText(showName != null ? showName + "  ·  " + current.name : current.name);
            showOverlay();
        }

        buffering.setVisibility(playback.isBuffering() ? View.VISIBLE : View.GONE);
        pausedText.setVisibility(playback.isPaused() ? View.VISIBLE : View.GONE);
        btnPlay.setText(playback.isPaused() ? getString(R.string.play) : "Pause");

        String message = playback.error();
        if (message != null) {
            // The overlay is raised once when an error first appears, not on every repaint while
            // it lasts.
            if (errorText.getVisibility() != View.VISIBLE) showOverlay();
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(message);
        } else {
            errorText.setVisibility(View.GONE);
        }
        showTime();
    }

    /** The title finished: the next queued episode starts, else the screen closes. */
    private void playNext() {
        // Saving at the end clears the finished title's resume point.
        saveProgress();
        if (queue == null || queue.isEmpty()) { finish(); return; }
        // Taken off the shared queue, so each episode plays once and the queue shrinks as the
        // season goes on.
        VodItem next = queue.remove(0);
        Channel ch = Channel.forVod(next);
        // Each episode starts from its own saved point, if it has one.
        playback.playVod(ch, watch.resumeAt(ch.key));
    }

    private void showTime() {
        long pos = playback.position();
        long len = playback.duration();
        time.setText(WatchProgress.clock(pos));
        duration.setText(len > 0 ? WatchProgress.clock(len) : "");
        // 30 minutes into a 120-minute title gives 250; min caps the bar at 1000 if the position
        // passes the length, and an unknown length leaves it at 0.
        progress.setProgress(len > 0 ? (int) Math.min(1000, pos * 1000 / len) : 0);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            showTime();
            // Reschedules itself every second until onStop or leave removes it.
            handler.postDelayed(this, 1000L);
        }
    };

    // ---- controls --------------------------------------------------------------------

    private void seek(long deltaMs) {
        playback.seekBy(deltaMs);
        showTime();
        showOverlay();
    }

    private void togglePause() {
        playback.togglePause();
        showOverlay();
    }

    private final Runnable hideOverlay = () -> overlay.setVisibility(View.GONE);

    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
        // On TV the play button takes focus so the centre key acts on it.
        if (tv && !btnPlay.hasFocus()) btnPlay.requestFocus();
        // Removing first restarts the 5-second count from this call.
        handler.removeCallbacks(hideOverlay);
        handler.postDelayed(hideOverlay, OVERLAY_MS);
    }

    private void toggleOverlay() {
        if (overlay.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideOverlay);
            overlay.setVisibility(View.GONE);
        } else {
            showOverlay();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seek(-BACK_MS); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seek(FORWARD_MS); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Reached only while the controls are hidden; a focused button takes it otherwise.
                showOverlay(); return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_INFO:
                showOverlay(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:  playback.resume(); showOverlay(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: playback.pause(); showOverlay(); return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePause(); return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Closing here goes through onPause, where leave saves and hands back the live
                // channel.
                finish(); return true;
            default: break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean useTvTheme() { return false; }
}
