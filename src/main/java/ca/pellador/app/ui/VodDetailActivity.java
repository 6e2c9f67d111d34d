/*
 * Shows one movie or show taken from the static pending field, then fetches fuller details on
 * session.io and repaints with bind when they return. For a show, the fetched seasons become chips
 * whose ids are their list positions. Picking a chip loads that season's episodes in the
 * background, and a token drops answers from earlier picks. Play, Start over and an episode tap
 * all go through play. play records the playing live channel list and the season's remaining
 * episodes in VodPlayerActivity's statics, starts the title on LivePlayback and then opens the
 * player.
 */
package ca.pellador.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.net.Http;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.source.Category;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Season;
import ca.pellador.app.source.VodItem;
import ca.pellador.app.util.ImageLoader;
import ca.pellador.app.util.WatchProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * One movie or show: poster, facts and plot. A movie offers Play / Resume and Start over;
 * a show lists its seasons and the chosen season's episodes.
 */
public class VodDetailActivity extends BaseActivity {

    /** The title to show, handed over by the list screen instead of through the Intent. */
    public static VodItem pending;

    private Session session;
    private WatchProgress watch;
    /**
     * Taken from pending once in onCreate; later changes to pending don't reach this screen.
     */
    private VodItem item;

    private ImageView poster;
    private TextView title, facts, plot, people;
    private Button btnPlay, btnStartOver;
    private View movieButtons;
    private RecyclerView seasonList, episodeList;

    private CategoryAdapter seasonAdapter;
    private EpisodeAdapter episodeAdapter;
    /**
     * Positions in this list are the chip ids, so selectSeason's index points here.
     */
    private final List<Season> seasons = new ArrayList<>();
    private int token;               // bumped on every season pick so a late episode list can't paint over

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_vod_detail);
        session = Session.get(this);
        watch = new WatchProgress(this);
        item = pending;
        // With no title handed over or no provider open the screen closes at once, leaving the
        // view fields null for onResume to check.
        if (item == null || session.source == null) { finish(); return; }

        View root = findViewById(R.id.root);
        int s = dp(tv ? 28 : 12);
        root.setPadding(s, tv ? dp(20) : dp(10), s, 0);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        poster = findViewById(R.id.poster);
        title = findViewById(R.id.title);
        facts = findViewById(R.id.facts);
        plot = findViewById(R.id.plot);
        people = findViewById(R.id.people);
        movieButtons = findViewById(R.id.movieButtons);
        btnPlay = findViewById(R.id.btnPlay);
        btnStartOver = findViewById(R.id.btnStartOver);
        seasonList = findViewById(R.id.seasons);
        episodeList = findViewById(R.id.episodes);

        boolean series = item.kind == VodItem.SERIES;
        movieButtons.setVisibility(series ? View.GONE : View.VISIBLE);
        seasonList.setVisibility(series ? View.VISIBLE : View.GONE);
        episodeList.setVisibility(series ? View.VISIBLE : View.GONE);

        // The saved point is looked up at click time, so progress saved since the screen opened is
        // used.
        btnPlay.setOnClickListener(v -> play(item, watch.resumeAt(Channel.forVod(item).key), null, null));
        // Passing 0 plays from the beginning; the saved point itself isn't cleared here.
        btnStartOver.setOnClickListener(v -> play(item, 0, null, null));

        // Chip ids are season positions, so parseInt turns the tapped chip back into an index into
        // seasons.
        seasonAdapter = new CategoryAdapter(true, R.layout.item_category, c -> selectSeason(Integer.parseInt(c.id)));
        seasonList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        seasonList.setAdapter(seasonAdapter);
        episodeAdapter = new EpisodeAdapter();
        episodeList.setLayoutManager(new LinearLayoutManager(this));
        episodeList.setAdapter(episodeAdapter);

        // Paints what the list screen already knew, before the details call answers.
        bind();
        if (!series) btnPlay.requestFocus();
        loadDetails();
    }

    @Override protected void onResume() {
        super.onResume();
        // The player may have moved the saved point while it was in front. Returns early when
        // onCreate finished before wiring the views.
        if (btnPlay != null) bindMovieButtons();
    }

    private void bind() {
        ImageLoader.get().load(item.poster, poster, R.drawable.ic_tv);
        title.setText(item.name);
        facts.setText(item.facts());
        plot.setText(item.plot);
        StringBuilder sb = new StringBuilder();
        if (!item.cast.isEmpty()) sb.append("Cast: ").append(item.cast);
        if (!item.director.isEmpty()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("Director: ").append(item.director);
        }
        people.setText(sb);
        people.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
        bindMovieButtons();
    }

    private void bindMovieButtons() {
        // The key comes from Channel.forVod, the same way the player's channel is built, so the
        // point the player saves is the one read here.
        long at = watch.resumeAt(Channel.forVod(item).key);
        // Start over is only worth offering when there is a point to resume from.
        btnPlay.setText(at > 0 ? "Resume from " + WatchProgress.clock(at) : getString(R.string.play));
        btnStartOver.setVisibility(at > 0 ? View.VISIBLE : View.GONE);
    }

    /** Details (and for a show, its seasons) come from the provider off the main thread. */
    private void loadDetails() {
        final VodItem it = item;
        session.io.execute(() -> {
            List<Season> list = new ArrayList<>();
            String error = null;
            try {
                // Its return value isn't used; the repaint below reads item again.
                session.source.vodDetails(it);
                if (it.kind == VodItem.SERIES) list = session.source.seasons(it);
            } catch (Throwable e) {
                error = Http.friendly(e);
            }
            final List<Season> result = list;
            final String err = error;
            runOnUiThread(() -> {
                // The screen may have closed while the request ran, and then nothing is painted.
                if (isFinishing()) return;
                bind();
                if (err != null) {
                    Toast.makeText(this, "Couldn't load the details.\n" + err, Toast.LENGTH_LONG).show();
                }
                // Runs even after an error, so an empty result clears the chips.
                if (it.kind == VodItem.SERIES) showSeasons(result);
            });
        });
    }

    private void showSeasons(List<Season> list) {
        seasons.clear();
        seasons.addAll(list);
        List<Category> chips = new ArrayList<>();
        // The chip id is the season's position in the list.
        for (int i = 0; i < seasons.size(); i++) {
            Category c = new Category(String.valueOf(i), seasons.get(i).label());
            c.count = seasons.get(i).episodes.size();
            chips.add(c);
        }
        // "0" marks the first chip selected before its episodes arrive.
        seasonAdapter.setItems(chips, "0");
        // With no seasons no episode request is made and the episode list keeps what it had, empty
        // on first load.
        if (!seasons.isEmpty()) selectSeason(0);
    }

    private void selectSeason(int index) {
        seasonAdapter.setSelected(String.valueOf(index));
        final Season season = seasons.get(index);
        final VodItem show = item;
        // Each pick takes a new token: picking season 1 then 2 quickly gives tokens 1 and 2, and
        // season 1's answer, if it arrives last, sees 1 != 2 and is dropped.
        final int t = ++token;
        // Some sources fetch a season's episodes only when it is opened.
        session.io.execute(() -> {
            String error = null;
            // Fills season.episodes, which the UI thread reads below.
            try { session.source.loadEpisodes(show, season); }
            catch (Throwable e) { error = Http.friendly(e); }
            final String err = error;
            runOnUiThread(() -> {
                if (t != token || isFinishing()) return;
                if (err != null) {
                    Toast.makeText(this, "Couldn't load the episodes.\n" + err, Toast.LENGTH_LONG).show();
                }
                // Runs even after an error, listing whatever episodes the season already held.
                episodeAdapter.set(season.episodes);
            });
        });
    }

    private void playEpisode(List<VodItem> episodes, int pos) {
        // The episodes after this one play on by themselves in the player.
        List<VodItem> after = new ArrayList<>(episodes.subList(pos + 1, episodes.size()));
        VodItem ep = episodes.get(pos);
        // The show's name travels with the episode so the player can title it.
        play(ep, watch.resumeAt(Channel.forVod(ep).key), after, item.name);
    }

    private void play(VodItem it, long resumeAt, List<VodItem> after, String show) {
        // Hand the player the live channel list that was playing, so it can be put back afterwards.
        LivePlayback playback = LivePlayback.get(this);
        // Only a live channel list that is playing is recorded; otherwise liveNav keeps whatever
        // it held.
        if (playback.isActive() && !playback.isVod() && !playback.nav().isEmpty()) {
            VodPlayerActivity.liveNav = new ArrayList<>(playback.nav());
            VodPlayerActivity.liveIndex = playback.index();
        }
        // The player reads these statics and clears them when it closes, so they must be set
        // before startActivity.
        VodPlayerActivity.queue = after;
        VodPlayerActivity.showName = show;
        // Playback starts here, before the player opens, which the player's onStart needs since it
        // closes when nothing is active.
        playback.playVod(Channel.forVod(it), resumeAt);
        startActivity(new Intent(this, VodPlayerActivity.class));
    }

    private final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.VH> {
        private final List<VodItem> items = new ArrayList<>();

        void set(List<VodItem> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode, parent, false));
        }

        @Override public void onBindViewHolder(VH h, int pos) {
            VodItem e = items.get(pos);
            h.number.setText(e.episode > 0 ? String.valueOf(e.episode) : "");
            h.name.setText(e.name);
            h.plot.setText(e.plot);
            h.duration.setText(e.duration);
            // The whole list and this position go to playEpisode, which queues the rows after it.
            h.itemView.setOnClickListener(v -> playEpisode(items, pos));
        }

        @Override public int getItemCount() { return items.size(); }

        final class VH extends RecyclerView.ViewHolder {
            final TextView number, name, plot, duration;
            VH(View v) {
                super(v);
                number = v.findViewById(R.id.number);
                name = v.findViewById(R.id.name);
                plot = v.findViewById(R.id.plot);
                duration = v.findViewById(R.id.duration);
            }
        }
    }
}
