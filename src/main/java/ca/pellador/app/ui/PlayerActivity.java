/*
 * Plays the current channel of a shared LivePlayback full screen and paints a banner over it with
 * the channel name, logo, favourite state, clock and now/next guide lines. onStart attaches the
 * view and registers as listener, and onPlaybackChanged repaints on every change. onStop detaches
 * and suspends the stream unless the activity is finishing or being recreated. Remote keys, phone
 * gestures and typed channel numbers all end in step or play calls on the playback, with
 * session.nav as the channel list. Guide lookups run on session.io and come back to the UI thread,
 * and one main-looper handler drives the banner auto-hide, the clock tick and the delayed number
 * commit.
 */
package ca.pellador.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Program;
import ca.pellador.app.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The player surface, a view over {@link LivePlayback}. It paints the channel banner, maps remote keys
 * and touch gestures, and enters picture-in-picture when the user leaves.
 */
public class PlayerActivity extends BaseActivity implements LivePlayback.Listener, LivePlayback.Owner {

    /**
     * Index into session.nav of the channel to play; 0 when the extra is absent.
     */
    public static final String EXTRA_INDEX = "index";
    /**
     * The banner hides this long after the latest showOverlay call, since each call restarts the
     * timer.
     */
    private static final long OVERLAY_MS = 5000L;

    private Session session;
    private LivePlayback playback;
    /**
     * Carries hideOverlay, tick and commitNumber; onStop removes all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlayerView playerView;
    private View overlay;
    private ProgressBar buffering;
    private TextView errorText;
    private TextView numberEntry;
    private TextView chName;
    private TextView nowTitle;
    private TextView nextTitle;
    private TextView clock;
    private ProgressBar nowProgress;
    private ImageView logo;
    private Button btnFav;
    private View touchControls;
    private TextView pausedText;

    /**
     * Channel digits typed on the remote, at most 5, emptied when committed or when parsing fails.
     */
    private final StringBuilder digits = new StringBuilder();
    private GestureDetector gestures;

    /**
     * Key of the channel whose banner is painted; a different key from the playback triggers a
     * full rebind.
     */
    private String bannerKey;
    /**
     * Incremented by each refreshGuide; a background result paints only if its captured token
     * still matches, so only the newest lookup wins.
     */
    private int guideToken;
    /**
     * Programme found on air by the last showGuide, or null; the options dialog offers to record
     * it.
     */
    private Program nowShow;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_player);
        session = Session.get(this);
        playback = LivePlayback.get(this);

        playerView = findViewById(R.id.playerView);
        overlay = findViewById(R.id.overlay);
        buffering = findViewById(R.id.buffering);
        errorText = findViewById(R.id.errorText);
        numberEntry = findViewById(R.id.numberEntry);
        chName = findViewById(R.id.chName);
        nowTitle = findViewById(R.id.nowTitle);
        nextTitle = findViewById(R.id.nextTitle);
        clock = findViewById(R.id.clock);
        nowProgress = findViewById(R.id.nowProgress);
        logo = findViewById(R.id.logo);
        btnFav = findViewById(R.id.btnFav);
        View root = findViewById(R.id.root);
        touchControls = findViewById(R.id.touchControls);
        pausedText = findViewById(R.id.pausedText);
        TextView hint = findViewById(R.id.remoteHint);

        // On TV no gesture detector is built, so gestures stays null and dispatchTouchEvent passes
        // touches through unchanged.
        if (tv) {
            touchControls.setVisibility(View.GONE);
            hint.setText(R.string.hint_player_tv);
        } else {
            hint.setText(R.string.hint_player_phone);
            setUpGestures();
        }

        root.setOnClickListener(v -> toggleOverlay());
        findViewById(R.id.btnPrev).setOnClickListener(v -> step(-1));
        findViewById(R.id.btnNext).setOnClickListener(v -> step(1));
        btnFav.setOnClickListener(v -> toggleFavourite());

        root.requestFocus();
        hideSystemBars();

        // Playback starts here only on a fresh launch with nothing already playing and a non-empty
        // nav list; if it stays inactive, onStart closes the activity.
        if (saved == null && !playback.isActive() && session.nav != null && !session.nav.isEmpty()) {
            playback.play(session.nav, getIntent().getIntExtra(EXTRA_INDEX, 0));
        }
    }

    /** The guide's pick (CLEAR_TOP | SINGLE_TOP) reuses this player: play the picked channel. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the newly picked index rather than the launching
        // one.
        setIntent(intent);
        play(intent.getIntExtra(EXTRA_INDEX, 0));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With nothing playing there is nothing to show, so the activity closes before attaching.
        if (!playback.isActive()) { finish(); return; }
        // Attaches with this activity as owner; isOwner in onStop and the onPlayerTaken callback
        // depend on that.
        playback.attach(playerView, this);
        playback.addListener(this);
        // Picks up a stream that onStop suspended.
        if (playback.isSuspended()) playback.resumeSuspended();
        // Forces onPlaybackChanged to rebind the banner even for the same channel, so favourite
        // state and guide lines are fresh after a return.
        bannerKey = null;
        onPlaybackChanged();
        showOverlay();
        // Starts the clock loop, which reposts itself every 30 seconds until onStop clears the
        // handler.
        handler.post(tick);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the clock loop, the pending banner hide and any pending channel-number commit.
        handler.removeCallbacksAndMessages(null);
        playback.removeListener(this);
        // Suspends only a plain stop by the current owner; a finishing activity or a configuration
        // change leaves the stream as it is.
        if (playback.isOwner(this) && !isFinishing() && !isChangingConfigurations()) {
            playback.suspend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playback.release(this);
    }

    // ---- LivePlayback.Owner ----------------------------------------------------------

    @Override
    public void onPlayerTaken() {
        // Another owner has the player now; a picture-in-picture window closes, while a
        // full-screen player stays open.
        if (Pip.isIn(this)) finish();
    }

    // ---- picture-in-picture ----------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Not while a channel number is being typed.
        if (digits.length() == 0) Pip.enter(this, tv, playback);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(inPip, cfg);
        // In picture-in-picture all chrome is hidden and the auto-hide is cancelled; on return the
        // touch controls come back on phones and the banner is shown unless the activity is
        // closing.
        if (inPip) {
            handler.removeCallbacks(hideOverlay);
            overlay.setVisibility(View.GONE);
            touchControls.setVisibility(View.GONE);
            numberEntry.setVisibility(View.GONE);
        } else {
            if (!tv) touchControls.setVisibility(View.VISIBLE);
            if (!isFinishing()) showOverlay();
        }
    }

    // ---- playback --------------------------------------------------------------------

    @Override
    public void onPlaybackChanged() {
        Channel current = playback.channel();
        // Without a channel there is nothing to play, so the activity closes; the isFinishing
        // check avoids a second finish call.
        if (current == null) { if (!isFinishing()) finish(); return; }

        if (!current.key.equals(bannerKey)) {
            bannerKey = current.key;
            bindBanner(current);
            showOverlay();                               // a new channel comes with its banner
        }

        // Buffering, paused and error states are updated on every call, not only when the channel
        // changes.
        buffering.setVisibility(playback.isBuffering() ? View.VISIBLE : View.GONE);
        pausedText.setVisibility(playback.isPaused() ? View.VISIBLE : View.GONE);

        String message = playback.error();
        if (message != null) {
            // The banner is shown only when the error first appears, so repeated callbacks with
            // the same error do not keep restarting its timer.
            if (errorText.getVisibility() != View.VISIBLE) showOverlay();
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(message + "\n\nUp/down changes channel. Back returns to the guide.");
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Regaining focus hides the system bars again, since they can be shown while the window
        // was unfocused.
        if (focus) hideSystemBars();
    }

    private void hideSystemBars() {
        // API 30 and later use WindowInsetsController; swiped-in bars show briefly and hide again.
        // Older versions use the deprecated immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    // ---- navigation ------------------------------------------------------------------

    private Channel current() { return playback.channel(); }

    private void step(int delta) { playback.step(delta); }

    private void play(int index) { playback.play(session.nav, index); }

    // ---- banner ----------------------------------------------------------------------

    private void bindBanner(Channel channel) {
        // Number 12 named News gives "12   News"; a number of 0 or below shows the name alone.
        chName.setText((channel.number > 0 ? channel.number + "   " : "") + channel.name);
        ImageLoader.get().load(channel.logo, logo, R.drawable.ic_tv);

        // Without a profile there are no favourites, so the hollow star is shown.
        boolean fav = session.profile != null
                && session.store.favourites(session.profile.id).contains(channel.key);
        btnFav.setText(fav ? "★ Favourite" : "☆ Favourite");

        // Clears the previous channel's guide lines so they are not shown while the new lookup
        // runs.
        nowTitle.setText("");
        nextTitle.setText("");
        nowProgress.setVisibility(View.INVISIBLE);
        clock.setText(Ui.time(this, System.currentTimeMillis()));
        refreshGuide();
    }

    private void refreshGuide() {
        final Channel channel = current();
        if (channel == null || session.epg == null) return;
        final int token = ++guideToken;
        session.io.execute(() -> {
            List<Program> pair = session.epg.nowNext(channel);
            // When the stored guide has nothing for this channel and no short guide has been
            // stored yet, one is fetched from the source; any throwable is stored as null, and
            // nowNext is asked again either way.
            if (pair.isEmpty() && !session.epg.hasShort(channel)) {
                try { session.epg.putShort(channel, session.source.shortEpg(channel)); }
                catch (Throwable ignored) { session.epg.putShort(channel, null); }
                pair = session.epg.nowNext(channel);
            }
            final List<Program> result = pair;
            runOnUiThread(() -> {
                // Drops the result if a newer refresh started meanwhile or the activity is
                // closing.
                if (token != guideToken || isFinishing()) return;
                showGuide(result);
            });
        });
    }

    private void showGuide(List<Program> list) {
        long now = System.currentTimeMillis();
        Program on = null, up = null;
        // The first entry on air at now becomes Now; among the rest, the first starting at or
        // after now becomes Next. With 20:00–21:00 and 21:00–22:00 at 20:30, the first is Now and
        // the second Next.
        for (Program p : list) {
            if (on == null && p.isOnAt(now)) on = p;
            else if (up == null && p.start >= now) up = p;
        }
        nowShow = on;
        if (on != null) {
            nowTitle.setText("Now  " + Ui.range(this, on) + "   " + on.title);
            nowProgress.setVisibility(View.VISIBLE);
            nowProgress.setProgress(on.progressAt(now));
        } else {
            nowTitle.setText(getString(R.string.no_guide));
            nowProgress.setVisibility(View.INVISIBLE);
        }
        // With no upcoming entry the Next line is left blank.
        nextTitle.setText(up != null ? "Next  " + Ui.time(this, up.start) + "   " + up.title : "");
    }

    // ---- overlay ---------------------------------------------------------------------

    private final Runnable hideOverlay = () -> overlay.setVisibility(View.GONE);

    private void showOverlay() {
        // No banner is shown in picture-in-picture mode.
        if (Pip.isIn(this)) return;
        overlay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOverlay);
        handler.postDelayed(hideOverlay, OVERLAY_MS);
    }

    private void toggleOverlay() {
        if (overlay.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideOverlay);
            overlay.setVisibility(View.GONE);
        } else {
            showOverlay();
            // Opening the banner also refreshes the guide; hiding it does not.
            refreshGuide();
        }
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            clock.setText(Ui.time(PlayerActivity.this, System.currentTimeMillis()));
            // The guide is refreshed on each tick only while the banner is visible.
            if (overlay.getVisibility() == View.VISIBLE) refreshGuide();
            handler.postDelayed(this, 30_000L);
        }
    };

    // ----- Touch gestures (the controller) ---------------------------------------------

    @SuppressWarnings("deprecation")
    private void setUpGestures() {
        // Minimum vertical travel for a channel swipe, converted from 70 dp.
        final int threshold = dp(70);
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            // Fires only after the double-tap window passes, so a double tap pauses without also
            // toggling the banner.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleOverlay();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                togglePause();
                return true;
            }

            @Override public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                // The platform can report a fling without its down event; such flings are ignored.
                if (down == null) return false;
                float dy = up.getY() - down.getY();
                float dx = up.getX() - down.getX();
                // A proper vertical swipe: far enough, and more vertical than horizontal.
                if (Math.abs(dy) < threshold || Math.abs(dy) < Math.abs(dx) * 1.5f) return false;
                step(dy < 0 ? 1 : -1);                  // swipe up = next channel
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Touches take the normal view path on TV or when they land on the visible touch controls;
        // all others go only to the detector, so the root click listener never sees them and
        // single taps toggle the banner instead.
        if (gestures == null || touchOnControls(e)) return super.dispatchTouchEvent(e);
        gestures.onTouchEvent(e);
        return true;                                     // everything goes to the gestures
    }

    private boolean touchOnControls(MotionEvent e) {
        // The controls count as hit only while both the banner and the controls are visible.
        if (overlay.getVisibility() != View.VISIBLE || touchControls.getVisibility() != View.VISIBLE) return false;
        int[] at = new int[2];
        touchControls.getLocationOnScreen(at);
        float x = e.getRawX(), y = e.getRawY();
        // Compares raw screen coordinates with the controls' on-screen bounds; the right and
        // bottom edges are excluded.
        return x >= at[0] && x < at[0] + touchControls.getWidth()
                && y >= at[1] && y < at[1] + touchControls.getHeight();
    }

    // ----- Remote controls -------------------------------------------------------------

    private void togglePause() {
        playback.togglePause();
        // Each pause toggle shows the banner and restarts its timer.
        showOverlay();
    }

    /** Opens the device's guide on the playing channel; a pick there comes back in onNewIntent. */
    private void openGuide() {
        Intent i = guideIntent(this);
        Channel channel = current();
        if (channel != null) i.putExtra(GuideGridActivity.EXTRA_KEY, channel.key);
        startActivity(i);
    }

    private void showOptions() {
        final Channel channel = current();
        if (channel == null) return;
        boolean fav = session.profile != null
                && session.store.favourites(session.profile.id).contains(channel.key);
        // The programme is captured when the dialog opens, so the record item acts on what was
        // listed even if the guide refreshes meanwhile.
        final Program onNow = nowShow;
        String[] items = {
                fav ? "Remove from favourites" : "Add to favourites",
                RecordHelper.label(onNow),
                "TV guide",
                "Reload this channel",
                "Back to the guide",
        };
        new AlertDialog.Builder(this)
                .setTitle(channel.name)
                .setItems(items, (d, which) -> {
                    // Indexes follow the order of items; the last entry, and any other index,
                    // closes the player.
                    if (which == 0) toggleFavourite();
                    else if (which == 1) RecordHelper.record(this, channel, onNow);
                    else if (which == 2) openGuide();
                    else if (which == 3) playback.reload();
                    else finish();
                })
                .show();
    }

    private void toggleFavourite() {
        Channel c = current();
        if (c == null || session.profile == null) return;
        // Returns the new state: true means the channel was just added.
        boolean now = session.store.toggleFavourite(session.profile.id, c.key);
        btnFav.setText(now ? "★ Favourite" : "☆ Favourite");
        if (tv) Toast.makeText(this, (now ? "★ Added " : "Removed ") + c.name
                + (now ? " to favourites" : " from favourites"), Toast.LENGTH_SHORT).show();
        showOverlay();
    }

    /**
     * Kept as one instance so removeCallbacks can cancel the pending commit when another digit
     * arrives.
     */
    private final Runnable commitNumber = this::jumpToTypedNumber;

    private void jumpToTypedNumber() {
        numberEntry.setVisibility(View.GONE);
        if (digits.length() == 0) return;
        final int target;
        try { target = Integer.parseInt(digits.toString()); }
        catch (NumberFormatException e) { digits.setLength(0); return; }
        digits.setLength(0);

        List<Channel> nav = session.nav;
        // The first channel in the current list with the typed number is played.
        for (int i = 0; i < nav.size(); i++) if (nav.get(i).number == target) { play(i); return; }

        // Not in the current list: fall back to all channels.
        List<Channel> all = session.channels();
        for (Channel c : all) {
            if (c.number == target) {
                // The list becomes a copy of all channels, so later steps move through the full
                // list; typing 105 while browsing favourites that lack it switches to all channels
                // at that channel's position.
                session.nav = new ArrayList<>(all);
                playback.play(all, all.indexOf(c));
                return;
            }
        }
        // No channel anywhere has this number.
        Toast.makeText(this, "No channel " + target, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Up on the d-pad steps back one entry in the list, whereas a swipe up on a phone
            // steps forward.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                step(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                step(1); return true;
            case KeyEvent.KEYCODE_BACK: {
                // The first press only dismisses the banner.
                if (tv && overlay.getVisibility() == View.VISIBLE && digits.length() == 0) {
                    handler.removeCallbacks(hideOverlay);
                    overlay.setVisibility(View.GONE);
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Enter commits typed digits at once and cancels the delayed commit; with nothing
                // typed it toggles the banner.
                if (digits.length() > 0) { handler.removeCallbacks(commitNumber); jumpToTypedNumber(); }
                else toggleOverlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:  playback.resume(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: playback.pause(); showOverlay(); return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                finish(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showOverlay(); refreshGuide(); return true;
            case KeyEvent.KEYCODE_INFO:
                showOverlay(); refreshGuide(); return true;
            case KeyEvent.KEYCODE_MENU:
                showOptions(); return true;
            case KeyEvent.KEYCODE_GUIDE:
                openGuide(); return true;
            case KeyEvent.KEYCODE_BOOKMARK:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                toggleFavourite(); return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePause(); return true;
            default: break;
        }
        // Pressing 1, 0, 5 shows "105" and commits 1.8 s after the last key; a sixth digit is not
        // consumed here and goes to super.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && digits.length() < 5) {
            // Key codes 0 to 9 are consecutive, so the offset from KEYCODE_0 is the digit.
            digits.append((char) ('0' + (keyCode - KeyEvent.KEYCODE_0)));
            numberEntry.setText(digits);
            numberEntry.setVisibility(View.VISIBLE);
            handler.removeCallbacks(commitNumber);
            handler.postDelayed(commitNumber, 1800);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean useTvTheme() { return false; }
}
