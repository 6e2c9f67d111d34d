/*
 * Shows the recordings kept by RecordingStore as a list and lets the user play, stop, cancel,
 * delete or forget each one. onStart registers this screen as a store listener and runs refresh,
 * and onStop unregisters it, so store changes only redraw the list between those calls. refresh
 * copies store.sorted() into the adapter and rebuilds the footer text. A tap goes to open, which
 * plays a finished or partly saved file through LivePlayback and VodPlayerActivity and otherwise
 * falls back to the options dialog; a long-press or the Menu key opens options directly. The
 * status strings "done", "recording" and "scheduled", plus a catch-all for any other value, decide
 * both the row badge and the actions offered.
 */
package ca.pellador.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.record.Recording;
import ca.pellador.app.record.RecordingAlarms;
import ca.pellador.app.record.RecordingLocation;
import ca.pellador.app.record.RecordingStore;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.VodItem;
import ca.pellador.app.util.WatchProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of shows the user asked to record.
 */
public class RecordingsActivity extends BaseActivity implements RecordingStore.Listener {

    /**
     * Shared instance from RecordingStore.get; it feeds the list and takes the remove calls.
     */
    private RecordingStore store;
    /**
     * Current save location; it supplies the footer label and deletes files when the user
     * confirms.
     */
    private RecordingLocation where;
    private Adapter adapter;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);
        store = RecordingStore.get(this);
        where = new RecordingLocation(this);

        View root = findViewById(R.id.root);
        // The tv flag widens the padding: 36dp sides and 22dp top instead of 12dp and 10dp.
        int pad = dp(tv ? 36f : 12f);
        root.setPadding(pad, dp(tv ? 22f : 10f), pad, 0);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSettings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        info = findViewById(R.id.info);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        list.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and removing in onStop keeps the store from calling into a stopped
        // screen; the refresh right after picks up changes made while it was stopped.
        store.addListener(this);
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        store.removeListener(this);
    }

    @Override
    public void onRecordingsChanged() {
        // refresh touches views, so the callback is posted to the UI thread; runOnUiThread runs it
        // at once if already there.
        runOnUiThread(this::refresh);
    }

    private void refresh() {
        // The order returned by sorted() is the order the rows appear in.
        List<Recording> all = store.sorted();
        adapter.set(all);
        String foot = "Saving to " + where.label() + ".";
        // An empty list gets the how-to-record hint before the footer; otherwise the footer is
        // followed by a hint that fits the input: the Menu key on TV, long-press on touch.
        info.setText(all.isEmpty()
                ? "No recordings yet. In the TV guide, long-press a show (or press Menu on the remote) and choose Record. " + foot
                : foot + (tv ? " Press Menu on a recording for more options." : " Long-press a recording for more options."));
    }

    private void open(Recording r) {
        // Finished or partly written: play it like any other file.
        if ("done".equals(r.status) || ("failed".equals(r.status) && r.bytes > 0)) {
            // The recording is wrapped as a movie item whose stream URL is the saved file and
            // whose id gets a rec- prefix, so id 7 becomes rec-7.
            VodItem item = new VodItem();
            item.kind = VodItem.MOVIE;
            item.id = "rec-" + r.id;
            item.name = r.title;
            item.streamUrl = r.file;

            // Hand the player the live channel list that was playing.
            LivePlayback playback = LivePlayback.get(this);
            // The live channel list is copied only when a live channel, not a VOD, is playing and
            // the list has entries; otherwise liveNav and liveIndex keep their earlier values.
            if (playback.isActive() && !playback.isVod() && !playback.nav().isEmpty()) {
                VodPlayerActivity.liveNav = new ArrayList<>(playback.nav());
                VodPlayerActivity.liveIndex = playback.index();
            }
            // These static player fields are cleared so a queue or show name left from earlier
            // playback isn't applied to this recording.
            VodPlayerActivity.queue = null;
            VodPlayerActivity.showName = null;

            Channel ch = Channel.forVod(item);
            // Playback starts at the saved resume position for this channel key before the player
            // screen opens.
            playback.playVod(ch, new WatchProgress(this).resumeAt(ch.key));
            startActivity(new Intent(this, VodPlayerActivity.class));
            return;
        }
        // Scheduled, in-progress and failed-with-nothing-saved recordings, and any other status,
        // get the options dialog instead.
        options(r);
    }

    private void options(Recording r) {
        // Labels and actions are added in pairs, so the index the dialog reports picks the
        // matching action.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();

        if ("recording".equals(r.status)) {
            labels.add("Stop recording (keep what's saved)");
            // Both stop and cancel go through RecordingAlarms.cancel; for a recording in progress
            // the label promises the saved part stays.
            actions.add(() -> RecordingAlarms.cancel(this, r));
        } else if ("scheduled".equals(r.status)) {
            labels.add("Cancel this recording");
            actions.add(() -> RecordingAlarms.cancel(this, r));
        } else {
            // Watch appears only when bytes were written; it goes back through open, which still
            // decides by status.
            if (r.bytes > 0) {
                labels.add("Watch");
                actions.add(() -> open(r));
            }
            labels.add("Delete recording and file");
            actions.add(() -> confirmDelete(r));
            labels.add("Remove from list, keep the file");
            // Drops only the list entry; the file is left in place.
            actions.add(() -> store.remove(r.id));
        }

        new AlertDialog.Builder(this)
                .setTitle(r.title)
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmDelete(Recording r) {
        new AlertDialog.Builder(this)
                .setTitle("Delete “" + r.title + "”?")
                .setMessage("The video file is deleted too.")
                .setPositiveButton("Delete", (d, w) -> {
                    // The list entry is removed even when the file couldn't be deleted; the toast
                    // tells the user why that may have happened.
                    if (!where.delete(r.file)) {
                        Toast.makeText(this, "Couldn't delete the file. It may be on a drive that isn't plugged in.",
                                Toast.LENGTH_LONG).show();
                    }
                    store.remove(r.id);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private String when(Recording r) {
        // Start and end are formatted as one range with the date, abbreviated weekday and month,
        // and times, in the device locale.
        return DateUtils.formatDateRange(this, r.start, r.end,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Holds its own copy of the list; set replaces all of it and redraws every row.
     */
    private final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        private final List<Recording> items = new ArrayList<>();

        void set(List<Recording> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            Recording r = items.get(pos);
            String mark;
            // Status picks the badge and its colour; "failed" and any unknown status fall to the
            // red "!".
            switch (r.status) {
                case "done":
                    mark = "▶";
                    h.number.setTextColor(getColor(R.color.text));
                    break;
                case "recording":
                    mark = "● REC";
                    h.number.setTextColor(getColor(R.color.maple_red_light));
                    break;
                case "scheduled":
                    mark = "Soon";
                    h.number.setTextColor(getColor(R.color.text2));
                    break;
                default:
                    mark = "!";
                    h.number.setTextColor(getColor(R.color.maple_red_light));
                    break;
            }
            h.number.setText(mark);
            h.name.setText(r.title);

            // Second line is channel and time range, then either the error text or, when something
            // was saved, where it was saved; an error takes precedence.
            StringBuilder line = new StringBuilder().append(r.channelName).append("  ·  ").append(when(r));
            if (!r.error.isEmpty()) {
                line.append("\n").append(r.error);
            } else if (!r.where.isEmpty() && r.bytes > 0) {
                line.append("\nSaved on ").append(r.where);
            }
            h.plot.setText(line);
            // The size column stays blank until bytes were written.
            h.duration.setText(r.bytes > 0 ? RecordingLocation.size(r.bytes) : "");

            // Listeners are set again on every bind because a recycled holder may have shown
            // another recording.
            h.itemView.setOnClickListener(v -> open(r));
            h.itemView.setOnLongClickListener(v -> {
                options(r);
                return true;
            });
            h.itemView.setOnKeyListener((v, code, e) -> {
                // Only the key-down of Menu is consumed; other keys return false so focus moves
                // and clicks still work.
                if (e.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_MENU) {
                    options(r);
                    return true;
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the four text views of the item_episode layout, reused here for a recording row.
         */
        final class VH extends RecyclerView.ViewHolder {
            final TextView number;
            final TextView name;
            final TextView plot;
            final TextView duration;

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
