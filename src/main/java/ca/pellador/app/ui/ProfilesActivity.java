/*
 * Shows the stored providers in a list, lets the user make one active, open it for editing or add
 * one, and clear the guide of the current session's provider. onResume reloads the list from the
 * session's store each time, so changes made in ProfileEditActivity appear on return. Clearing the
 * guide runs on the session's io executor, and the guide status line is refreshed afterwards on
 * the UI thread.
 */
package ca.pellador.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of providers: pick one to watch, edit or add one, and clear the current provider's guide.
 */
public class ProfilesActivity extends BaseActivity {

    private Session s;
    /**
     * Snapshot of the store's providers, refilled in onResume; the adapter reads only this list.
     */
    private final List<Profile> items = new ArrayList<>();
    private Adapter adapter;
    private TextView guideInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);
        s = Session.get(this);

        guideInfo = findViewById(R.id.guideInfo);

        RecyclerView rv = findViewById(R.id.profiles);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        findViewById(R.id.btnAdd).setOnClickListener(v ->
                startActivity(new Intent(this, ProfileEditActivity.class)));

        findViewById(R.id.btnClearGuide).setOnClickListener(v -> {
            // With no current provider or guide there is nothing to clear, so the tap is ignored.
            if (s.epg == null || s.profile == null) {
                return;
            }
            if (s.guideBusy) {
                // Don't clear the guide while it is being updated.
                Toast.makeText(this, "The guide is updating. Try again in a moment.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The guide data and its stored metadata are cleared together off the UI thread; only
            // the toast and status text go back to the UI thread.
            s.io.execute(() -> {
                s.epg.clear();
                s.store.clearGuideMeta(s.profile.id);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Guide cleared. It downloads again next time you open the channel list.",
                            Toast.LENGTH_LONG).show();
                    updateGuideInfo();
                });
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        items.clear();
        // Reloading here rather than in onCreate picks up providers added, edited or deleted on
        // the edit screen.
        items.addAll(s.store.all());
        adapter.notifyDataSetChanged();
        updateGuideInfo();

        if (items.isEmpty()) {
            // With no providers, focus the Add button.
            findViewById(R.id.btnAdd).requestFocus();
        }
    }

    /**
     * Summarizes the guide state of the session's current provider in one line.
     */
    private void updateGuideInfo() {
        if (s.profile == null || s.epg == null) {
            guideInfo.setText("TV guide: not loaded yet.");
            return;
        }
        long last = s.store.lastGuideRefresh(s.profile.id);
        // "updated" is shown only when the guide has data and a refresh time over zero is stored;
        // after a clear, for example, hasData or the time makes it "not loaded".
        String when = s.epg.hasData() && last > 0
                ? "updated " + Ui.dayTime(this, last)
                : "not loaded";
        // An empty guide URL means no XMLTV link is in use, so the text explains per-channel guide
        // info instead of the refresh period.
        guideInfo.setText("TV guide for " + s.profile.name + ": " + when + (s.guideUrl().isEmpty()
                ? ". No XMLTV link, so guide info comes from the provider per channel."
                : ". It refreshes every 12 hours."));
    }

    private final class Adapter extends RecyclerView.Adapter<VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_profile, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int i) {
            Profile p = items.get(i);
            // Compared against the store's active id on every bind, so the dot and "watching" mark
            // follow the store.
            boolean active = p.id.equals(s.store.getActiveId());

            h.active.setText(active ? "\u25cf" : "\u25cb");
            h.name.setText(p.name);
            String host = p.displayHost();
            // For example, a provider with a host shows its type label, then " · host", then " ·
            // watching" if active; an empty host drops the middle part.
            h.detail.setText(p.typeLabel()
                    + (host.isEmpty() ? "" : " \u00b7 " + host)
                    + (active ? " \u00b7 watching" : ""));

            // Making a provider active and closing returns the user to the previous screen, which
            // will use that provider.
            h.row.setOnClickListener(v -> {
                s.store.setActive(p.id);
                finish(); // Switch to this provider and close.
            });
            h.edit.setOnClickListener(v -> {
                Intent it = new Intent(ProfilesActivity.this, ProfileEditActivity.class);
                // Passing the id puts ProfileEditActivity in edit mode; the Add button sends no
                // id.
                it.putExtra(ProfileEditActivity.EXTRA_ID, p.id);
                startActivity(it);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class VH extends RecyclerView.ViewHolder {
        final View row;
        final TextView active;
        final TextView name;
        final TextView detail;
        final View edit;

        VH(View v) {
            super(v);
            row = v.findViewById(R.id.row);
            active = v.findViewById(R.id.active);
            name = v.findViewById(R.id.name);
            detail = v.findViewById(R.id.detail);
            edit = v.findViewById(R.id.btnEdit);
        }
    }
}
