/*
 * Runs the home screen: a live TV guide grid with an in-place preview player, a programme detail
 * panel, a category drawer and a full-panel state view for welcome, loading and error messages.
 * onResume checks the active profile from the session store, and load fetches it on the session's
 * io executor before handing the result back to the UI thread. showPlaylist then builds the
 * category list and applyFilter pushes the filtered channels into GuideGrid, which reports focus,
 * clicks, menu presses and edge moves back through the Host callbacks. The shared LivePlayback is
 * attached in onStart, suspended in onStop and released in onDestroy, and its changes come back
 * through onPlaybackChanged. On TV, the touch-mode listener, focusGridSoon and dispatchKeyEvent
 * work together to keep some view focused for the remote.
 */
package ca.pellador.app.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;
import ca.pellador.app.epg.GridMath;
import ca.pellador.app.net.Http;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.record.RecordingStore;
import ca.pellador.app.source.Category;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Playlist;
import ca.pellador.app.source.Program;
import ca.pellador.app.source.VodItem;
import ca.pellador.app.update.UpdateChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as session listener, playback listener, playback owner (checked with isOwner(this)) and
 * GuideGrid host, so the same instance is passed to all three collaborators.
 */
public class MainActivity extends BaseActivity
        implements Session.Listener, LivePlayback.Listener, LivePlayback.Owner, GuideGrid.Host {

    /**
     * Each entry is both the label and the key of an app menu item. The dialog callback maps the
     * tapped position back to the id, and any id that matches no earlier branch falls through to
     * the final else, so a new entry needs its own branch.
     */
    private static final int[] APP_MENU = {
            R.string.settings, R.string.providers, R.string.movies, R.string.shows, R.string.recordings,
            R.string.donate_about };

    /**
     * Main-thread handler that runs the clock tick; onDestroy clears every callback and message
     * posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Session session;
    private LivePlayback livePlayback;
    private GuideGrid guide;

    // top
    private TextView sectionTitle, profileName, clock, status;
    // preview + detail
    private View previewIdle;
    private FrameLayout previewBox;
    private PlayerView previewView;
    private ProgressBar previewSpin;
    private TextView previewError, previewBadge;
    private TextView detailChannel, detailTitle, detailTime, detailDesc, detailHint;
    // grid
    private RecyclerView gridView;
    private TextView gridEmpty;
    // states
    private View liveSection, statePanel;
    private ProgressBar stateSpin;
    private TextView stateText;
    private Button stateButton, stateRetry;
    // drawer
    private View root, scrim, drawer, edgeTab;
    private RecyclerView drawerList;
    private CategoryAdapter catAdapter;

    /**
     * Channel and segment currently shown in the detail panel. A null detailCh means the idle
     * panel is showing, and both onGuideChanged and updateHint then skip their work.
     */
    private Channel detailCh;
    private GridMath.Seg detailSeg;

    /**
     * True while a provider load is in flight, so onResume does not start a second one. Only a
     * callback whose token still matches resets it.
     */
    private boolean busy;
    private boolean drawerOpen;
    /**
     * Per-gesture swipe state: set on ACTION_DOWN and read on the following moves in
     * dispatchTouchEvent.
     */
    private boolean swipeFromEdge;
    private boolean swipeOnPanel;
    private boolean swipeTaken;
    private float swipeX, swipeY;
    private String shownKey; // key of the channel last reflected in the preview box
    /**
     * Counts 30-second clock ticks, so that the guide is only advanced on every second one.
     */
    private int ticks;
    /**
     * "__all" and "__fav" are the ids of the two built-in sections that showPlaylist puts in front
     * of the playlist's own categories. Any other value is a playlist category id.
     */
    private String category = "__all";
    private String categoryName = "";
    private String query = "";
    /**
     * Starts true and is set again after each successful load, so the first non-empty filter
     * result moves TV focus into the grid exactly once.
     */
    private boolean focusPending = true;

    /**
     * Static, so it survives activity recreation within the process: the provider editor opens by
     * itself at most once per process.
     */
    private static boolean firstRunShown;

    /**
     * Bumped by every load. Each callback compares the token it captured, so results from an older
     * load are dropped. Example: a load gets token 1 and a retry gets token 2; when the first
     * finishes, 1 != 2 and its UI update is skipped.
     */
    private int loadToken;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_home);
        session = Session.get(this);
        livePlayback = LivePlayback.get(this);

        root = findViewById(R.id.root);
        sectionTitle = findViewById(R.id.sectionTitle);
        profileName = findViewById(R.id.profileName);
        clock = findViewById(R.id.clock);
        status = findViewById(R.id.status);
        liveSection = findViewById(R.id.liveSection);
        previewBox = findViewById(R.id.previewBox);
        previewView = findViewById(R.id.previewView);
        previewIdle = findViewById(R.id.previewIdle);
        previewSpin = findViewById(R.id.previewSpin);
        previewError = findViewById(R.id.previewError);
        previewBadge = findViewById(R.id.previewBadge);
        detailChannel = findViewById(R.id.detailChannel);
        detailTitle = findViewById(R.id.detailTitle);
        detailTime = findViewById(R.id.detailTime);
        detailDesc = findViewById(R.id.detailDesc);
        detailHint = findViewById(R.id.detailHint);
        gridView = findViewById(R.id.grid);
        gridEmpty = findViewById(R.id.gridEmpty);
        statePanel = findViewById(R.id.statePanel);
        stateSpin = findViewById(R.id.stateSpin);
        stateText = findViewById(R.id.stateText);
        stateButton = findViewById(R.id.stateButton);
        stateRetry = findViewById(R.id.stateRetry);
        scrim = findViewById(R.id.scrim);
        drawer = findViewById(R.id.drawer);
        edgeTab = findViewById(R.id.edgeTab);
        drawerList = findViewById(R.id.drawerList);

        sizeForDevice();

        // The window label is only looked up on TV, where sizeForDevice makes it visible; phones
        // pass null.
        guide = new GuideGrid(this, this, tv, gridView, (FrameLayout) findViewById(R.id.timeBar),
                tv ? (TextView) findViewById(R.id.windowLabel) : null);

        // A tapped drawer row goes through selectCategory, which re-filters the grid and then
        // closes the drawer.
        catAdapter = new CategoryAdapter(false, tv ? R.layout.item_category_tv : R.layout.item_category,
                category -> selectCategory(category));
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(catAdapter);
        ((TextView) findViewById(R.id.drawerHint))
                .setText(tv ? R.string.hint_drawer_tv : R.string.hint_drawer_phone);

        findViewById(R.id.btnMenu).setOnClickListener(v -> openAppMenu());
        edgeTab.setOnClickListener(v -> openDrawer());
        // Phones only, where the edge tab is reached by touch.
        if (!tv) excludeEdgeTabFromBackGesture();
        scrim.setOnClickListener(v -> closeDrawer());

        // Clicks on an idle preview do nothing; only an active stream can go full screen.
        previewBox.setOnClickListener(v -> {
            if (livePlayback.isActive()) goFullScreen();
        });

        // Half an hour per press.
        findViewById(R.id.btnEarlier).setOnClickListener(v -> guide.shift(-GuideGrid.STEP));
        findViewById(R.id.btnLater).setOnClickListener(v -> guide.shift(GuideGrid.STEP));
        findViewById(R.id.btnNow).setOnClickListener(v -> guide.shift(-GuideGrid.DAYS_AHEAD));

        // Guarantee a focus trap on TV: no state may ever leave the remote without
        // a focused view.
        root.getViewTreeObserver().addOnTouchModeChangeListener(inTouch -> {
            // Acts only when TV leaves touch mode, the drawer is closed and focus is outside the
            // grid, the preview box and the drawer.
            if (!tv || inTouch || drawerOpen || focusInGuideArea()) return;
            focusGridSoon();
        });

        // Reloads the active profile. Nothing happens if no profile is active.
        stateRetry.setOnClickListener(v -> {
            Profile p = session.store.getActive();
            if (p != null) load(p);
        });
        // Opens the provider editor; the id extra is added only when an active profile exists.
        stateButton.setOnClickListener(v -> {
            Intent i = new Intent(this, ProfileEditActivity.class);
            Profile p = session.store.getActive();
            if (p != null) i.putExtra("id", p.id);
            startActivity(i);
        });

        ((android.widget.EditText) findViewById(R.id.search))
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // The query is trimmed and lowercased with the default locale, so it
                        // compares against the lowercased channel names in applyFilter.
                        query = s.toString().trim().toLowerCase(Locale.getDefault());
                        applyFilter();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

        // The detail panel stays idle until the grid reports a focused or clicked cell.
        showIdleDetail();

        if (b == null) {
            // check for updates once, on first creation
            UpdateChecker.checkOnStartup(this);
        }
    }

    private void sizeForDevice() {
        // Paddings are larger on TV and smaller on phones.
        int pad = dp(tv ? 36 : 10);
        findViewById(R.id.content).setPadding(pad, dp(tv ? 22 : 8), pad, dp(tv ? 16 : 4));
        drawer.setPadding(drawer.getPaddingLeft() + (tv ? dp(24) : 0),
                tv ? dp(22) : drawer.getPaddingTop(),
                drawer.getPaddingRight(), tv ? dp(16) : drawer.getPaddingBottom());

        android.content.res.Configuration cfg = getResources().getConfiguration();
        float wDp = cfg.screenWidthDp;
        // Portrait is taken to mean the screen is taller than it is wide, in dp.
        boolean portrait = cfg.screenHeightDp > wDp;
        // The clock is hidden on phones, but tick still updates its text.
        if (!tv) clock.setVisibility(View.GONE);

        // The preview width is a share of the screen width with a cap, and its height is 16:9 plus
        // dp(6). Example: a phone in portrait, 400dp wide, gives min(208, 420) = 208 wide and 117
        // + 6 = 123 high.
        float boxW = Math.min(wDp * (tv ? 0.34f : (portrait ? 0.52f : 0.36f)), tv ? 560 : 420);
        ViewGroup.LayoutParams bp = previewBox.getLayoutParams();
        bp.width = dp(boxW);
        bp.height = dp(boxW * 9f / 16f) + dp(6);
        previewBox.setLayoutParams(bp);

        // guide time rail matches the channel-cell width on each device
        View corner = findViewById(R.id.timeCorner);
        ViewGroup.LayoutParams cp = corner.getLayoutParams();
        cp.width = tv ? getResources().getDimensionPixelSize(R.dimen.guide_channel_col)
                : dp(112);
        corner.setLayoutParams(cp);

        if (tv) {
            // TV hides the jump buttons and shows the window label instead
            findViewById(R.id.btnEarlier).setVisibility(View.GONE);
            findViewById(R.id.btnNow).setVisibility(View.GONE);
            findViewById(R.id.btnLater).setVisibility(View.GONE);
            findViewById(R.id.windowLabel).setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams dp = drawer.getLayoutParams();
        // TV uses a fixed dp(360). A phone uses the smaller of dp(300) and 82% of the pixel width;
        // on a 1080-pixel screen that is 886 pixels.
        dp.width = tv ? dp(360)
                : Math.min(dp(300), Math.round(getResources().getDisplayMetrics().widthPixels * 0.82f));
        drawer.setLayoutParams(dp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-attaches the shared playback to this screen's preview view and registers for its
        // changes while visible.
        livePlayback.attach(previewView, this);
        livePlayback.addListener(this);
        // Resumes the stream that onStop suspended.
        if (livePlayback.isSuspended()) livePlayback.resumeSuspended();
        // Both the playing channel and shownKey are captured before onPlaybackChanged overwrites
        // shownKey, so the check below sees the key that was shown before this screen was left.
        Channel playing = livePlayback.channel();
        String shown = shownKey;
        onPlaybackChanged(); // sync detail panel with whatever is playing
        // returning from full screen on another channel: focus that cell
        if (playing != null && shown != null && !playing.key.equals(shown) && !drawerOpen) {
            int idx = guide.channels().indexOf(playing);
            // Posted so the focus move runs after the grid has laid out.
            if (idx >= 0) gridView.post(() -> guide.focusCell(idx, System.currentTimeMillis()));
        }
        // Removing before posting keeps a repeated onStart from starting two tick loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session listener is only registered while resumed. Guide changes that arrive while
        // paused are picked up by the showPlaylist and updateStatus calls below.
        session.addListener(this);
        Profile active = session.store.getActive();
        // With no active profile, playback stops and the grid and drawer are emptied. The state
        // panel then shows either the unreadable-store message (when loadFailed) or the welcome
        // message.
        if (active == null) {
            livePlayback.stop();
            profileName.setText("");
            catAdapter.setItems(new ArrayList<>(), "__all");
            guide.setChannels(new ArrayList<>(), 0);
            boolean broken = session.store.loadFailed();
            showState(broken
                            ? "Your saved providers couldn't be unlocked on this device. "
                            + "Add your provider again."
                            : "Welcome to Maple Player. Add your IPTV provider to start watching.",
                    false, false, "Add provider");
            // The editor only opens by itself on the welcome path, never when the saved store
            // failed to load.
            if (!broken && !firstRunShown) {
                firstRunShown = true;
                startActivity(new Intent(this, ProfileEditActivity.class));
            }
            return;
        } else if (!session.isLoaded(active)) {
            // The profile is not in the session yet: start a load unless one is already running.
            if (!busy) load(active);
        } else {
            // The playlist is already loaded: redraw from it and let the session decide whether a
            // guide refresh is due. Passing false does not force one; the cell menu's refresh item
            // passes true.
            showPlaylist();
            session.refreshGuideIfNeeded(false);
        }
        updateStatus();
        // keep the remote trapped in the guide on TV
        if (tv && !drawerOpen && statePanel.getVisibility() != View.VISIBLE
                && !focusInGuideArea()) {
            focusGridSoon();
        }
    }

    private boolean focusInGuideArea() {
        View f = getCurrentFocus();
        // Counts as inside the guide area: anything within the grid or the drawer, or the preview
        // box itself.
        return f != null && (isInside(f, gridView) || f == previewBox || isInside(f, drawer));
    }

    @Override
    protected void onPause() {
        super.onPause();
        session.removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The clock stops while the screen is not visible; onStart posts it again.
        handler.removeCallbacks(tick);
        livePlayback.removeListener(this);
        // Suspend playback while backgrounded; onStart resumes it.
        if (livePlayback.isOwner(this) && !isChangingConfigurations()) {
            livePlayback.suspend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops all pending posts, including the tick.
        handler.removeCallbacksAndMessages(null);
        // Ownership is read before release so that the stop decision uses the state from before
        // this screen let go.
        boolean owner = livePlayback.isOwner(this);
        livePlayback.release(this);
        // Only a real finish while owning playback stops the stream; recreation leaves it running.
        if (isFinishing() && owner) livePlayback.stop();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Runs every 30 seconds. The clock updates each time, and guide.tick runs when ticks
            // is even, so on the 2nd, 4th, 6th run and so on, which is once a minute.
            clock.setText(Ui.time(MainActivity.this, System.currentTimeMillis()));
            if (++ticks % 2 == 0 && guide != null) guide.tick(); // every minute
            handler.postDelayed(this, 30000);
        }
    };

    // --- loading ----------------------------------------------------------

    private void load(Profile p) {
        busy = true;
        final int token = ++loadToken;
        // stop a stream that belongs to another provider
        Channel playing = livePlayback.channel();
        if (playing != null && !p.id.equals(playing.providerId)) livePlayback.stop();
        showState("Connecting to " + p.name + "…", true, false, null);
        profileName.setText(p.name + " · " + p.typeLabel());
        // Empties the grid so channels from the previous provider aren't left showing while the
        // new one connects.
        guide.setChannels(new ArrayList<>(), 0);
        // session.load runs off the main thread. Both outcomes come back through runOnUiThread and
        // are ignored if a newer load started or the activity is finishing.
        session.io.execute(() -> {
            try {
                session.load(p);
                runOnUiThread(() -> {
                    if (token != loadToken || isFinishing()) return;
                    busy = false;
                    // Re-arms the one-time focus move into the grid for the freshly loaded
                    // channels.
                    focusPending = true;
                    showPlaylist();
                    session.refreshGuideIfNeeded(false);
                });
            } catch (final Throwable e) {
                // The friendly message is built on the background thread and then captured by the
                // UI runnable.
                final String msg = Http.friendly(e);
                runOnUiThread(() -> {
                    if (token != loadToken || isFinishing()) return;
                    busy = false;
                    // The failure state offers both Retry and a button that opens the provider
                    // editor.
                    showState("Couldn't load " + p.name + ".\n" + msg, false, true,
                            getString(R.string.edit_provider));
                });
            }
        });
    }

    private void showState(String msg, boolean spinning, boolean retry, String buttonLabel) {
        statePanel.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the live section's space in the layout. Hiding the edge tab also blocks
        // the drawer, because the touch swipe checks that the state panel is visible.
        liveSection.setVisibility(View.INVISIBLE);
        edgeTab.setVisibility(View.GONE);
        stateSpin.setVisibility(spinning ? View.VISIBLE : View.GONE);
        stateText.setText(msg);
        stateRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
        stateButton.setVisibility(buttonLabel == null ? View.GONE : View.VISIBLE);
        if (buttonLabel != null) stateButton.setText(buttonLabel);
        // Retry wins focus over the other button so the remote always has a target. The
        // spinner-only state requests no focus.
        if (retry) stateRetry.requestFocus();
        else if (buttonLabel != null) stateButton.requestFocus();
    }

    private void hideState() {
        statePanel.setVisibility(View.GONE);
        liveSection.setVisibility(View.VISIBLE);
        edgeTab.setVisibility(View.VISIBLE);
    }

    private void showPlaylist() {
        Playlist pl = session.playlist;
        // Nothing is drawn until both the playlist and the profile are set.
        if (pl == null || session.profile == null) return;
        hideState();
        profileName.setText(session.profile.name
                + (pl.accountInfo != null && !pl.accountInfo.isEmpty() ? " · " + pl.accountInfo : ""));

        Set<String> favKeys = session.store.favourites(session.profile.id);
        List<Category> cats = new ArrayList<>();
        Category all = new Category("__all", getString(R.string.all_channels));
        // "All" counts every channel. "Favourites" counts only the playlist channels whose key is
        // in the favourite set, so saved keys that are missing from this playlist are not counted.
        all.count = pl.channels.size();
        cats.add(all);
        Category favs = new Category("__fav", getString(R.string.favourites));
        for (Channel c : pl.channels) if (favKeys.contains(c.key)) favs.count++;
        cats.add(favs);
        cats.addAll(pl.categories);

        // Keeps the previous section if its id still exists, otherwise falls back to All. Example:
        // if a new provider has no "sports" category, category becomes "__all". If ids repeat, the
        // last match wins.
        Category current = all;
        for (Category c : cats) if (c.id.equals(category)) current = c;
        category = current.id;
        categoryName = current.name;
        catAdapter.setItems(cats, category);
        applyFilter();
    }

    private void applyFilter() {
        if (session.playlist == null || session.profile == null) return;
        Set<String> favKeys = session.store.favourites(session.profile.id);
        List<Channel> filtered = new ArrayList<>();
        for (Channel c : session.playlist.channels) {
            boolean sectionOk;
            // The section test comes first. Favourites matches by key in the favourite set, All
            // matches everything, and any other section matches on the channel's categoryId.
            if ("__fav".equals(category)) sectionOk = favKeys.contains(c.key);
            else sectionOk = "__all".equals(category) || category.equals(c.categoryId);
            if (!sectionOk) continue;
            // A non-empty query keeps a channel if its lowercased name contains the query or its
            // number equals the query exactly. Example: "5" keeps channel number 5 and any name
            // with a 5 in it, but not a channel numbered 15 named "Sports".
            if (!query.isEmpty()
                    && !c.name.toLowerCase(Locale.getDefault()).contains(query)
                    && !String.valueOf(c.number).equals(query)) continue;
            filtered.add(c);
        }
        sectionTitle.setText(query.isEmpty() ? categoryName : categoryName + "  ·  “" + query + "”");

        // The selected row is the playing channel's position in the filtered list, or 0 when that
        // channel is absent or nothing is playing.
        Channel playing = livePlayback.channel();
        int selected = 0;
        if (playing != null) {
            for (int i = 0; i < filtered.size(); i++) {
                if (filtered.get(i).key.equals(playing.key)) {
                    selected = i;
                    break;
                }
            }
        }
        guide.setChannels(filtered, selected);

        if (filtered.isEmpty()) {
            gridEmpty.setVisibility(View.VISIBLE);
            // The empty text tells TV users to use the Menu key and phone users to long-press.
            gridEmpty.setText("__fav".equals(category)
                    ? (tv ? "No favourites yet. Press ☰ Menu on a show and pick Add to favourites."
                    : "No favourites yet. Long-press a show and pick Add to favourites.")
                    : "No channels match.");
        } else {
            gridEmpty.setVisibility(View.GONE);
        }

        // Consumes focusPending only when there is a row to focus and the drawer is not holding
        // focus.
        if (focusPending && !filtered.isEmpty() && !drawerOpen) {
            focusPending = false;
            focusGridSoon();
        }
    }

    private void focusGridSoon() {
        // Phones have no focus trap, so this is TV-only.
        if (!tv) return;
        // Focus the current programme shortly, then again later if focus has
        // left the guide area in the meantime.
        gridView.postDelayed(() -> {
            // Skipped while the drawer is open, because the drawer then holds focus itself.
            if (!drawerOpen && !isFinishing()) guide.focusCurrent();
        }, 250);
        gridView.postDelayed(() -> {
            if (drawerOpen || isFinishing()) return;
            if (focusInGuideArea()) return;
            guide.focusCurrent();
        }, 900);
    }

    private void selectCategory(Category c) {
        // Updates the adapter's highlight and the grid before closing the drawer; on TV,
        // closeDrawer then moves focus back into the grid.
        category = c.id;
        categoryName = c.name;
        catAdapter.setSelected(c.id);
        applyFilter();
        closeDrawer();
    }

    // --- status -----------------------------------------------------------

    private void updateStatus() {
        String msg = session.guideStatus;
        // The status line is hidden when the session has no guide status text.
        status.setVisibility(msg == null || msg.isEmpty() ? View.GONE : View.VISIBLE);
        status.setText(msg);
    }

    @Override
    public void onGuideChanged() {
        updateStatus();
        // While a guide refresh is still running, only the status text updates; the grid reloads
        // its programmes once the refresh is no longer busy.
        if (!session.guideBusy) {
            guide.reloadPrograms();
            // refresh the detail panel from the new guide data
            if (detailCh != null) {
                // Looks the detail up again at the later of now and the old segment's start. A
                // future programme therefore stays selected, while one that has already started is
                // replaced by whatever airs now.
                GridMath.Seg seg = guide.segAt(detailCh, Math.max(System.currentTimeMillis(),
                        detailSeg == null ? 0 : detailSeg.start));
                showDetail(detailCh, seg);
            }
        }
    }

    // --- main menu (settings / providers / movies / shows / recordings / about) ----------

    private void openAppMenu() {
        // Closes the drawer first so the dialog doesn't open over it.
        if (drawerOpen) closeDrawer();
        String[] items = new String[APP_MENU.length];
        for (int i = 0; i < items.length; i++) items[i] = getString(APP_MENU[i]);
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.app_menu)
                .setItems(items, (dialog, which) -> {
                    int r = APP_MENU[which];
                    if (r == R.string.settings) {
                        startActivity(new Intent(this, SettingsActivity.class));
                    } else if (r == R.string.providers) {
                        startActivity(new Intent(this, ProfilesActivity.class));
                    } else if (r == R.string.movies) {
                        openVod(VodItem.MOVIE);
                    } else if (r == R.string.shows) {
                        openVod(VodItem.SERIES);
                    } else if (r == R.string.recordings) {
                        startActivity(new Intent(this, RecordingsActivity.class));
                    } else {
                        startActivity(new Intent(this, SupportActivity.class));
                    }
                })
                .create();
        d.show();
        // on TV, park focus on the list so the remote can pick an item right away
        if (tv && d.getListView() != null) {
            d.getListView().post(() -> {
                d.getListView().requestFocus();
                d.getListView().setSelection(0);
            });
        }
    }

    // --- phone drawer -----------------------------------------------------

    private void excludeEdgeTabFromBackGesture() {
        // On Android 10+, exclude the edge tab from the system back gesture so a
        // left-edge swipe there can still open the drawer. Re-applied on every layout.
        if (Build.VERSION.SDK_INT < 29) return;
        // The exclusion rectangle is in the tab's own coordinates and covers the whole tab. It is
        // recomputed on each layout because the tab's size can change.
        edgeTab.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            List<Rect> rects = new ArrayList<>();
            rects.add(new Rect(0, 0, v.getWidth(), v.getHeight()));
            v.setSystemGestureExclusionRects(rects);
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // TV gets plain touch dispatch; edge swipes are only for phones.
        if (tv) return super.dispatchTouchEvent(ev);
        // Edge swipes: start near the left edge to open the drawer; swipe the
        // open drawer to the left to close it. When a swipe is taken, CANCEL is
        // sent to the views so the gesture doesn't also act on them.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swipeX = ev.getX();
                swipeY = ev.getY();
                swipeTaken = false;
                // An opening swipe must start within dp(24) of the left edge, with the drawer
                // closed, a playlist loaded and no state panel showing. Any touch made while the
                // drawer is open counts as a possible closing swipe.
                swipeFromEdge = !drawerOpen && session.playlist != null
                        && statePanel.getVisibility() != View.VISIBLE
                        && swipeX <= dp(24);
                swipeOnPanel = drawerOpen;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swipeTaken && (swipeFromEdge || swipeOnPanel)) {
                    float dx = ev.getX() - swipeX;
                    float dy = Math.abs(ev.getY() - swipeY);
                    // Takes the gesture once the horizontal travel exceeds dp(36) and 1.5 times
                    // the vertical travel, in the right direction. Example: dx 60 and dy 30 is
                    // taken (60 > 45); dx 60 and dy 50 is not (60 < 75).
                    if (Math.abs(dx) > dp(36) && Math.abs(dx) > dy * 1.5f
                            && ((swipeFromEdge && dx > 0) || (swipeOnPanel && dx < 0))) {
                        swipeTaken = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (swipeFromEdge) openDrawer();
                        else closeDrawer();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        // Once taken, the rest of the gesture is swallowed until UP or CANCEL ends it.
        if (swipeTaken) {
            int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) swipeTaken = false;
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void openDrawer() {
        if (drawerOpen || session.playlist == null) return;
        drawerOpen = true;
        scrim.setVisibility(View.VISIBLE);
        drawer.setVisibility(View.VISIBLE);
        // Before the first layout the width is 0, so the width set in sizeForDevice is used. This
        // keeps the drawer starting fully off-screen for the slide-in.
        float width = drawer.getWidth() > 0 ? drawer.getWidth() : drawer.getLayoutParams().width;
        drawer.setTranslationX(-width);
        drawer.animate().translationX(0).setDuration(180).start();
        edgeTab.setVisibility(View.INVISIBLE);
        if (tv) {
            // focus the current category so the remote has somewhere to start
            int pos = Math.max(0, catAdapter.indexOf(category));
            drawerList.scrollToPosition(pos);
            drawerList.post(() -> {
                RecyclerView.ViewHolder vh = drawerList.findViewHolderForAdapterPosition(pos);
                if (vh != null) vh.itemView.requestFocus();
                else drawerList.requestFocus();
            });
        }
    }

    private void closeDrawer() {
        if (!drawerOpen) return;
        drawerOpen = false;
        float width = drawer.getWidth();
        drawer.animate().translationX(-width).setDuration(160)
                .withEndAction(() -> {
                    // Checks the flag again because the drawer may have reopened during the 160 ms
                    // slide-out, and it must then stay visible.
                    if (!drawerOpen) drawer.setVisibility(View.INVISIBLE);
                }).start();
        scrim.setVisibility(View.GONE);
        // The edge tab comes back only when no state panel is showing, matching showState.
        if (statePanel.getVisibility() != View.VISIBLE) edgeTab.setVisibility(View.VISIBLE);
        if (tv) {
            // move focus deliberately back onto the guide
            drawer.clearFocus();
            focusGridSoon();
        }
    }

    // --- playback (in-place preview; fullscreen only via the preview click) ----

    /**
     * Preview a channel for the shared row navigation, without leaving the
     * guide.
     */
    private void previewChannel(int row) {
        List<Channel> list = guide.channels();
        // Out-of-range rows are ignored. The shown list is copied into session.nav, the row list
        // shared with the full-screen player.
        if (row < 0 || row >= list.size()) return;
        session.nav = new ArrayList<>(list);
        livePlayback.attach(previewView, this);
        livePlayback.play(list, row);
    }

    private void goFullScreen() {
        if (!livePlayback.isActive()) return;
        // Copies the playback's current row list into session.nav, and PlayerActivity receives the
        // index within it.
        session.nav = new ArrayList<>(livePlayback.nav());
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("index", livePlayback.index());
        startActivity(i);
    }

    // --- LivePlayback.Listener --------------------------------------------

    @Override
    public void onPlaybackChanged() {
        Channel ch = livePlayback.channel();
        String key = ch == null ? null : ch.key;
        // Also counts a change between nothing playing and a channel playing. Example: shownKey
        // "a" with ch null gives true; both null gives false.
        boolean channelChanged = key == null ? shownKey != null : !key.equals(shownKey);
        shownKey = key;

        if (ch == null) {
            previewIdle.setVisibility(View.VISIBLE);
            previewSpin.setVisibility(View.GONE);
            previewError.setVisibility(View.GONE);
            previewBadge.setVisibility(View.GONE);
        } else {
            previewIdle.setVisibility(View.GONE);
            previewSpin.setVisibility(livePlayback.isBuffering() ? View.VISIBLE : View.GONE);
            String err = livePlayback.error();
            previewError.setVisibility(err != null ? View.VISIBLE : View.GONE);
            previewError.setText(err);
            previewBadge.setVisibility(View.VISIBLE);
            // The badge shows a pause or play glyph, the channel number when it is above 0, and
            // the name.
            previewBadge.setText((livePlayback.isPaused() ? "❚❚  " : "▶  ")
                    + (ch.number > 0 ? ch.number + "  " : "") + ch.name);
        }
        // Grid markers and the hint only refresh on a channel change, not on buffering or error
        // updates.
        if (channelChanged) {
            guide.refreshMarkers();
            if (detailCh != null) updateHint(); // "playing in the preview" wording
        }
    }

    // --- detail panel -----------------------------------------------------

    @Override
    public void onCellFocused(int row, Channel channel, GridMath.Seg seg) {
        showDetail(channel, seg);
    }

    @Override
    public void onCellClicked(int row, Channel channel, GridMath.Seg seg) {
        showDetail(channel, seg);
        // Clicking the playing channel goes full screen when the stream is healthy and reloads it
        // when it has an error or is suspended. Any other channel is previewed.
        if (livePlayback.isSame(channel)) {
            if (livePlayback.error() == null && !livePlayback.isSuspended()) goFullScreen();
            else livePlayback.reload();
        } else {
            previewChannel(row);
        }
    }

    private void openVod(int kind) {
        // VOD screens need both a loaded profile and a source.
        if (session.profile == null || session.source == null) {
            android.widget.Toast.makeText(this, "Add a provider first.",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new android.content.Intent(this, VodActivity.class)
                .putExtra("kind", kind));
    }

    @Override
    public void onCellMenu(int row, Channel channel, GridMath.Seg seg) {
        if (session.profile == null) return;
        boolean fav = isFavourite(channel);
        boolean playing = livePlayback.isSame(channel);
        Program program = seg == null ? null : seg.program;
        // The order of these items is the contract for the positions in the click handler below,
        // so the two must change together.
        String[] items = {
                playing ? "Watch full screen" : "Preview this channel",
                RecordHelper.label(program),
                fav ? "Remove from favourites" : "Add to favourites",
                "Categories", "Recordings", "Refresh the guide"
        };
        new android.app.AlertDialog.Builder(this)
                .setTitle((channel.number > 0 ? channel.number + "  " : "") + channel.name)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        if (playing) goFullScreen();
                        else previewChannel(row);
                    } else if (which == 1) {
                        RecordHelper.record(this, channel, program);
                        // Recording markers are redrawn right after the booking.
                        guide.refreshAll(); // redraw recording markers
                    } else if (which == 2) {
                        toggleFavourite(channel);
                    } else if (which == 3) {
                        openDrawer();
                    } else if (which == 4) {
                        startActivity(new Intent(this, RecordingsActivity.class));
                    } else {
                        session.refreshGuideIfNeeded(true);
                        updateStatus();
                    }
                })
                .show();
    }

    /**
     * The grid's left-edge and top-edge moves hand TV focus to the drawer and the preview box.
     */
    @Override
    public void onLeftEdge() {
        openDrawer();
    }

    @Override
    public void onTopEdge() {
        previewBox.requestFocus();
    }

    @Override
    public String playingKey() {
        Channel ch = livePlayback.channel();
        // Null when nothing plays.
        return ch == null ? null : ch.key;
    }

    @Override
    public boolean isFavourite(Channel channel) {
        return session.profile != null
                && session.store.favourites(session.profile.id).contains(channel.key);
    }

    @Override
    public boolean isRecording(Channel channel, Program program) {
        // A booking ends PAD_END_MS past its show, so the next show overlaps it only by that
        // padding: the test starts PAD_END_MS into the show.
        return RecordingStore.get(this).overlapping(channel.key,
                program.start + RecordHelper.PAD_END_MS, program.stop) != null;
    }

    private void toggleFavourite(Channel c) {
        if (session.profile == null) return;
        // toggleFavourite returns the new state, which chooses the toast text.
        boolean now = session.store.toggleFavourite(session.profile.id, c.key);
        android.widget.Toast.makeText(this,
                now ? "Added to favourites: " + c.name : "Removed from favourites: " + c.name,
                android.widget.Toast.LENGTH_SHORT).show();
        guide.refreshAll(); // redraw favourite markers
        // the Favourites section itself re-filters its contents
        if (session.playlist != null && "__fav".equals(category)) applyFilter();
    }

    @Override
    public void onPlayerTaken() {
    }

    // --- detail panel -----------------------------------------------------

    private void showIdleDetail() {
        // Clearing detailCh puts the panel in idle mode for onGuideChanged and updateHint.
        detailCh = null;
        detailChannel.setText(R.string.app_name);
        detailTitle.setText(R.string.tv_guide);
        detailTime.setText("");
        detailDesc.setText("");
        detailHint.setText(tv ? R.string.hint_home_guide_tv : R.string.hint_home_guide_phone);
    }

    private void showDetail(Channel c, GridMath.Seg seg) {
        detailCh = c;
        detailSeg = seg;
        detailChannel.setText((c.number > 0 ? c.number + "  " : "") + c.name);
        long now = System.currentTimeMillis();
        Program p = seg == null ? null : seg.program;
        if (p != null) {
            detailTitle.setText(p.title);
            // Start day and time to stop time, with the minutes left appended only while the
            // programme is on air.
            String t = Ui.dayTime(this, p.start) + " – " + Ui.time(this, p.stop);
            if (p.isOnAt(now)) t += "  ·  " + Ui.minutesLeft(p, now);
            detailTime.setText(t);
            detailDesc.setText(p.description != null ? p.description : "");
        } else {
            // A channel with no segment or programme shows the no-guide text with empty time and
            // description.
            detailTitle.setText(getString(R.string.no_guide));
            detailTime.setText("");
            detailDesc.setText("");
        }
        updateHint();
    }

    private void updateHint() {
        if (detailCh == null) return;
        // The wording depends on whether the detail channel is the one playing, so
        // onPlaybackChanged calls this on channel changes.
        if (livePlayback.isSame(detailCh)) {
            detailHint.setText(tv
                    ? "Playing in the preview. OK again: full screen."
                    : "Playing in the preview. Tap again for full screen.");
        } else {
            detailHint.setText(tv ? "OK: preview this channel  ·  Menu key: options"
                    : "Tap to preview  ·  long-press for options");
        }
    }

    // --- remote control ---------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // While the drawer is open, RIGHT and BACK close it on key down. Their key-up events are
        // consumed as well so no other view acts on them. LEFT is swallowed.
        if (drawerOpen) {
            if ((key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_BACK)) {
                if (down) closeDrawer();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) return true; // already at the left edge
            return super.dispatchKeyEvent(event);
        }

        View f = getCurrentFocus();

        // The grid gets the first chance at any key while it holds focus.
        if (f != null && isInside(f, gridView) && guide.onKey(key, event)) return true;

        // From the preview box, DOWN returns to the grid, LEFT opens the drawer and UP moves to
        // the menu button.
        if (f == previewBox) {
            if (down) {
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    guide.focusCurrent();
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    openDrawer();
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    findViewById(R.id.btnMenu).requestFocus();
                    return true;
                }
            }
        }

        // Menu and Guide open the app menu and the drawer only when focus is outside the grid.
        // Inside the grid they are left to GuideGrid's own handling.
        if (down && key == KeyEvent.KEYCODE_MENU && (f == null || !isInside(f, gridView))) {
            openAppMenu();
            return true;
        }
        if (down && key == KeyEvent.KEYCODE_GUIDE && (f == null || !isInside(f, gridView))) {
            openDrawer();
            return true;
        }
        // Play/pause works from anywhere while a stream is active.
        if (down && key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && livePlayback.isActive()) {
            livePlayback.togglePause();
            return true;
        }

        // Lost focus entirely: pull it back into the guide on the next arrow press.
        if (tv && down && f == null && isArrow(key)
                && statePanel.getVisibility() != View.VISIBLE) {
            guide.focusCurrent();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then stops a running preview, and only then leaves the
        // screen.
        if (drawerOpen) {
            closeDrawer();
        } else if (livePlayback.isActive()) {
            livePlayback.stop();
        } else {
            super.onBackPressed();
        }
    }

    // --- helpers ----------------------------------------------------------

    private static boolean isInside(View v, View ancestor) {
        // Walks up the parent chain starting from v itself. It stops with false when a parent is
        // not a View, which happens at the top of the view tree.
        View cur = v;
        while (cur != null) {
            if (cur == ancestor) return true;
            if (!(cur.getParent() instanceof View)) return false;
            cur = (View) cur.getParent();
        }
        return false;
    }

    private static boolean isArrow(int key) {
        return key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

}
