/*
 * Shows the channel list beside the schedule of one selected channel, and opens the player for a
 * channel. A tap, or focus resting on a row for a moment, runs select, which clears the schedule,
 * loads programmes on session.io, fetches the provider's short guide when nothing is cached, and
 * posts the result back to the UI thread. loadToken ties each result to the latest select so
 * earlier loads are dropped. While resumed the activity listens to the session and, once a guide
 * update finishes, repaints the channels and reloads the selected schedule.
 */
package ca.pellador.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * A guide for phones and tablets: pick a channel, see its schedule.
 *
 * Programmes are only shown for the one selected channel; when nothing is
 * cached for it, its short guide is fetched from the provider.
 */
public class GuideActivity extends BaseActivity implements Session.Listener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Session session;

    private TextView subtitle, schedHeader, schedEmpty;
    private RecyclerView schedule;
    private Button btnWatch;

    private ChannelAdapter chAdapter;
    private ProgramAdapter progAdapter;

    private List<Channel> channels = new ArrayList<>();
    private int selected = -1;

    private Runnable pendingSelect;
    /** Guards against a slow schedule load landing after the user moved on. */
    private int loadToken;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_guide);
        session = Session.get(this);
        // Without a loaded playlist there is nothing to show, so the screen closes before any view
        // is wired.
        if (session.playlist == null) { finish(); return; }

        // Uses the list the user last navigated, falling back to all channels, and copies it so
        // positions stay tied to this screen's list.
        channels = new ArrayList<>(session.nav.isEmpty() ? session.channels() : session.nav);

        subtitle = findViewById(R.id.guideSubtitle);
        schedHeader = findViewById(R.id.schedHeader);
        schedEmpty = findViewById(R.id.schedEmpty);
        schedule = findViewById(R.id.schedule);
        btnWatch = findViewById(R.id.btnWatch);

        RecyclerView chans = findViewById(R.id.guideChannels);
        chAdapter = new ChannelAdapter(this, true, new ChannelAdapter.Listener() {
            @Override public void onClick(int pos, Channel c) { select(pos); }
            @Override public void onLongClick(int pos, Channel c) { watch(pos); }
            @Override public void onFavourite(int pos, Channel c) {
                if (session.profile == null) return;
                session.store.toggleFavourite(session.profile.id, c.key);
                chAdapter.setFavourites(session.store.favourites(session.profile.id));
                // setFavourites alone does not repaint, so the tapped row is refreshed here.
                chAdapter.notifyItemChanged(pos);
            }
            @Override public void onFocus(int pos, Channel c) {
                // Debounce so moving focus through the list doesn't load every row.
                if (pendingSelect != null) handler.removeCallbacks(pendingSelect);
                pendingSelect = () -> select(pos);
                // Each focus change cancels the pending select and schedules a new one 350 ms
                // later, so only the row where focus rests is loaded.
                handler.postDelayed(pendingSelect, 350);
            }
        });
        chAdapter.setEpg(session.epg);
        chAdapter.setFavourites(session.store.favourites(session.profile.id));
        chans.setLayoutManager(new LinearLayoutManager(this));
        chans.setItemAnimator(null);
        chans.setAdapter(chAdapter);
        chAdapter.setItems(channels);

        progAdapter = new ProgramAdapter(this, p -> {
            long now = System.currentTimeMillis();
            // A programme on air plays the selected channel; a future one only shows its start
            // time, and a past one a notice.
            if (p.isOnAt(now)) watch(selected);
            else if (p.start > now) {
                Toast.makeText(this, p.title + " starts at " + Ui.dayTime(this, p.start),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "That show has ended.", Toast.LENGTH_SHORT).show();
            }
        });
        schedule.setLayoutManager(new LinearLayoutManager(this));
        schedule.setItemAnimator(null);
        schedule.setAdapter(progAdapter);

        btnWatch.setOnClickListener(v -> watch(selected));
        findViewById(R.id.btnRefreshGuide).setOnClickListener(v -> {
            if (session.guideUrl().isEmpty()) {
                Toast.makeText(this, "Add a TV guide (XMLTV) link in the provider settings for a full guide.",
                        Toast.LENGTH_LONG).show();
            }
            // The refresh still runs when no guide link is set; the toast only explains where a
            // full guide comes from.
            session.refreshGuideIfNeeded(true);
        });

        if (!channels.isEmpty()) {
            select(0);
            // Focus is requested in a post so it runs after the list has laid out; before that the
            // view holder for row 0 can be null.
            chans.post(() -> {
                RecyclerView.ViewHolder vh = chans.findViewHolderForAdapterPosition(0);
                if (vh != null) vh.itemView.requestFocus();
            });
        } else {
            schedHeader.setText("No channels in this list");
        }
        updateSubtitle();
    }

    @Override protected void onResume() {
        super.onResume();
        session.addListener(this);
        updateSubtitle();
    }

    @Override protected void onPause() {
        super.onPause();
        session.removeListener(this);
        // Drops any pending debounced select so it cannot fire while the screen is paused.
        handler.removeCallbacksAndMessages(null);
    }

    private void updateSubtitle() {
        // guideStatus takes priority; otherwise the line shows the channel count and, when the
        // guide has data, the last refresh time, or "earlier" when none is stored.
        String g = session.guideStatus;
        if (g != null && !g.isEmpty()) {
            subtitle.setText(g);
            return;
        }
        if (session.epg != null && session.epg.hasData()) {
            long t = session.store.lastGuideRefresh(session.profile.id);
            subtitle.setText(channels.size() + " channels · guide updated "
                    + (t > 0 ? Ui.dayTime(this, t) : "earlier"));
        } else {
            subtitle.setText(channels.size() + " channels · guide comes from your provider, one channel at a time");
        }
    }

    private void select(int pos) {
        if (pos < 0 || pos >= channels.size()) return;
        selected = pos;
        Channel c = channels.get(pos);
        chAdapter.setSelectedKey(c.key);

        schedHeader.setText((c.number > 0 ? c.number + "  " : "") + c.name);
        btnWatch.setVisibility(View.VISIBLE);
        schedEmpty.setVisibility(View.VISIBLE);
        schedEmpty.setText("Loading schedule…");
        // The previous channel's programmes are cleared at once so they never sit under the new
        // header while loading.
        progAdapter.setItems(new ArrayList<>());

        // Every select bumps the token and the UI callback compares it, so when two loads race
        // only the one from the latest select is applied; a closing activity also drops the
        // result.
        final int token = ++loadToken;
        session.io.execute(() -> {
            long now = System.currentTimeMillis();
            // The window runs from 2 hours back (7,200,000 ms) to 3 days ahead (259,200,000 ms),
            // so shows that started recently still appear.
            List<Program> progs = session.epg.range(c, now - 2 * 3600_000L,
                    now + 3 * 24 * 3600_000L);

            // Nothing cached for this channel: ask the provider for its short guide, once.
            if (progs.isEmpty() && !session.epg.hasShort(c)) {
                try {
                    session.epg.putShort(c, session.source.shortEpg(c));
                } catch (Throwable e) {
                    // Remember the miss so the same request isn't repeated.
                    session.epg.putShort(c, null);
                }
                progs = session.epg.range(c, now - 2 * 3600_000L, now + 3 * 24 * 3600_000L);
            }

            final List<Program> out = progs;
            runOnUiThread(() -> {
                if (token != loadToken || isFinishing()) return;
                progAdapter.setItems(out);
                if (out.isEmpty()) {
                    schedEmpty.setVisibility(View.VISIBLE);
                    schedEmpty.setText("No guide info for this channel.");
                } else {
                    schedEmpty.setVisibility(View.GONE);
                    // Jump to what's on now instead of the start of the list.
                    LinearLayoutManager lm = (LinearLayoutManager) schedule.getLayoutManager();
                    lm.scrollToPositionWithOffset(progAdapter.currentIndex(), 0);
                }
                // Since the token matched, selected is still this channel's position; repainting
                // its row lets its now and next lines use any programmes just fetched.
                chAdapter.notifyItemChanged(selected);
            });
        });
    }

    private void watch(int pos) {
        if (pos < 0 || pos >= channels.size()) return;
        session.nav = new ArrayList<>(channels);
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("index", pos);
        // With these flags an existing player in the task is brought forward with the activities
        // above it cleared, and receives this intent instead of a new instance being created.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    public void onGuideChanged() {
        updateSubtitle();
        // While the guide is still busy only the subtitle changes; the rows and schedule are
        // reloaded once it settles.
        if (!session.guideBusy) {
            chAdapter.notifyDataSetChanged();
            if (selected >= 0) select(selected);
        }
    }
}
