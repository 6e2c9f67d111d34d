package ca.pellador.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ca.pellador.app.data.Profile;
import ca.pellador.app.data.ProfileStore;
import ca.pellador.app.epg.EpgRepository;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.M3uSource;
import ca.pellador.app.source.Playlist;
import ca.pellador.app.source.ProviderSource;
import ca.pellador.app.source.StalkerSource;
import ca.pellador.app.source.XtreamSource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the active profile, its loaded playlist and the shared EPG repository.
 * Also exposes the app-wide worker thread pool and a main-thread handler.
 */
public final class Session {
    private static Session instance;

    public static synchronized Session get(Context c) {
        if (instance == null) instance = new Session(c);
        return instance;
    }

    private final Context app;
    public final ProfileStore store;
    public final ExecutorService io = Executors.newFixedThreadPool(3);
    public final Handler main = new Handler(Looper.getMainLooper());

    public Profile profile;
    public ProviderSource source;
    public Playlist playlist;
    public EpgRepository epg;
    private String loadedFingerprint;

    public interface Listener { void onGuideChanged(); }
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private Session(Context c) {
        app = c.getApplicationContext();
        store = new ProfileStore(app);
    }

    public static ProviderSource createSource(Profile p) {
        switch (p.type) {
            case "stalker": return new StalkerSource(p);
            case "m3u": return new M3uSource(p);
            // Any type other than "stalker" or "m3u" is treated as Xtream. A null type throws
            // here.
            default: return new XtreamSource(p);
        }
    }

    /**
     * Falls back to the profile id when serializing fails, so edits to that profile's other fields
     * then go undetected by isLoaded.
     */
    private static String fingerprint(Profile p) {
        try { return p.toJson().toString(); } catch (Exception e) { return p.id; }
    }

    /** True if the loaded playlist already matches this profile. */
    public boolean isLoaded(Profile p) {
        return playlist != null && p != null && fingerprint(p).equals(loadedFingerprint);
    }

    /** Load the playlist for a profile. Blocking — call off the main thread. */
    public synchronized Playlist load(Profile p) throws Exception {
        ProviderSource src = createSource(p);
        // Loading runs before any field is assigned, so if it throws, the previously loaded
        // profile, source and playlist stay in place.
        Playlist pl = src.load();
        // The guide repository is rebuilt only when the profile id changes. Reloading an edited
        // profile with the same id keeps its downloaded guide. The old repository is closed before
        // being replaced.
        if (epg == null || profile == null || !profile.id.equals(p.id)) {
            if (epg != null) epg.close();
            epg = new EpgRepository(app, p.id);
        }
        profile = p;
        source = src;
        playlist = pl;
        loadedFingerprint = fingerprint(p);
        // A copy, so later changes to the playlist's list don't change the zap order.
        nav = new java.util.ArrayList<>(pl.channels);  // channel list for next/prev zap
        return pl;
    }

    /** Ordered channel list for next/prev zapping, by list position. */
    public java.util.List<Channel> nav = new java.util.ArrayList<>();

    public void reset() {
        playlist = null;
        loadedFingerprint = null;
    }

    /** The effective guide URL: explicit profile EPG URL, else the provider's. */
    public String guideUrl() {
        if (profile == null) return "";
        String explicit = profile.epgUrl.trim();
        if (!explicit.isEmpty()) return explicit;
        return playlist == null ? "" : playlist.providerEpgUrl;
    }

    /** Request headers used to fetch the guide. */
    public java.util.Map<String, String> guideHeaders() {
        java.util.Map<String, String> h = new java.util.HashMap<>();
        if (profile == null) return h;
        // Stalker providers don't get the profile's user agent.
        if (!profile.userAgent.isEmpty() && !"stalker".equals(profile.type))
            h.put("User-Agent", profile.userAgent);
        return h;
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    private void notifyGuide() {
        // Listeners run on the main thread. The copy-on-write set lets them add or remove
        // listeners while being notified.
        main.post(() -> { for (Listener l : listeners) l.onGuideChanged(); });
    }

    /** Guide data older than this is downloaded again. */
    private static final long GUIDE_MAX_AGE = 12L * 3600 * 1000;

    public volatile String guideStatus = "";
    public volatile boolean guideBusy;

    /**
     * Fetch the guide if it is missing, its address changed, or it is older than
     * ~12 h. Already fresh data is reused unless forced. Updates the human
     * status shown in the guide screen.
     */
    public void refreshGuideIfNeeded(boolean force) {
        // Snapshots the fields so the background task keeps using this profile and repository even
        // if load() switches them meanwhile.
        Profile p = profile;
        EpgRepository repo = epg;
        if (p == null || repo == null || guideBusy) return;
        String url = guideUrl();
        if (url.isEmpty()) {
            guideStatus = repo.hasData() ? ""
                : "No TV guide address for this provider. Add an XMLTV link in the provider settings.";
            notifyGuide(); return;
        }
        // Only a hex hash of the URL is stored. A changed hash marks the guide stale.
        String hash = Integer.toHexString(url.hashCode());
        // GUIDE_MAX_AGE is 12 × 3600 × 1000 = 43,200,000 ms.
        boolean stale = System.currentTimeMillis() - store.lastGuideRefresh(p.id) > GUIDE_MAX_AGE
            || !hash.equals(store.lastGuideUrl(p.id)) || !repo.hasData();
        if (!force && !stale) {
            // A fresh guide's last download succeeded.
            guideStatus = "";
            notifyGuide(); return;
        }

        guideBusy = true;
        guideStatus = "Updating TV guide…";
        notifyGuide();

        java.util.Map<String, String> headers = guideHeaders();
        io.execute(() -> {
            try {
                int count = repo.refresh(url, headers, shows -> {
                    guideStatus = "Updating TV guide… " + shows + " shows";
                    notifyGuide();
                });
                // The refresh time is recorded only on success, so a failed or interrupted fetch
                // is retried on the next call.
                store.setGuideRefreshed(p.id, hash, System.currentTimeMillis());
                guideStatus = "";
                android.util.Log.i("PellaDor", "Guide updated: " + count + " programmes");
            } catch (InterruptedException e) {
                guideStatus = "";
            } catch (Throwable t) {
                guideStatus = "TV guide didn't update: " + ca.pellador.app.net.Http.friendly(t);
            } finally {
                // Always clears the busy flag and notifies, whatever the outcome.
                guideBusy = false;
                notifyGuide();
            }
        });
    }

    /**
     * Never returns null.
     */
    public List<Channel> channels() { return playlist == null ? Collections.emptyList() : playlist.channels; }
}
