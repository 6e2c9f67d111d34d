/*
 * Each start intent looks up the stored Recording, marks it RECORDING and runs a Job thread. The
 * thread resolves the channel's stream through the provider's source, then copies bytes or follows
 * playlist reloads until the booked end, a stop or an error. The job map and the notification are
 * touched only on the main thread: a job posts ended through the main Handler, which removes it,
 * refreshes the note and stops the service once none remain. run saves the final status, chosen
 * from the byte count and the reason the copy ended.
 */
package ca.pellador.app.record;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;
import ca.pellador.app.data.ProfileStore;
import ca.pellador.app.net.Http;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.ProviderSource;
import ca.pellador.app.ui.ApiHelpers;
import ca.pellador.app.util.Urls;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes recordings to files while they air. A foreground service with one worker thread per
 * running recording and one notification for all of them; it stops itself when the last one
 * ends. A TS stream is copied byte for byte, an HLS stream is followed segment by segment.
 */
public final class RecordingService extends Service {

    static final String ACTION_START = "ca.pellador.app.record.START";
    static final String ACTION_STOP = "ca.pellador.app.record.STOP";
    private static final String CHANNEL_ID = "recordings";
    /** The one notification shown while anything records. */
    static final int NOTE_ID = 7;
    /** Largest playlist text read. */
    private static final int MAX_PLAYLIST = 1024 * 1024;
    /** How often the size written so far is saved. */
    private static final long SAVE_EVERY_MS = 2000;

    private final Map<String, Job> jobs = new HashMap<>();   // main thread only
    private final Handler main = new Handler(Looper.getMainLooper());
    private RecordingStore store;
    /**
     * The newest start id; stopSelf with it does nothing if another start arrived after it.
     */
    private int lastStartId;

    /** Starts recording this stored recording now. */
    public static void start(Context ctx, String id) {
        Intent i = new Intent(ctx, RecordingService.class).setAction(ACTION_START).putExtra("id", id);
        // From an alarm or a boot the app is in the background: Android 8+ only allows a
        // foreground start there.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    /** Stops a running recording, keeping what was written. Unknown ids are ignored. */
    public static void stop(Context ctx, String id) {
        ctx.startService(new Intent(ctx, RecordingService.class).setAction(ACTION_STOP).putExtra("id", id));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = RecordingStore.get(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ApiHelpers.createChannel(CHANNEL_ID,
                    getString(R.string.rec_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String id = intent.getStringExtra("id");
        // On a start that records nothing, showNote runs with no jobs, showing the many-text with
        // 0, and quit removes it straight after.
        if (ACTION_START.equals(intent.getAction())) {
            begin(id);
            // A foreground start must reach startForeground even when there is nothing to record.
            showNote();
        } else if (ACTION_STOP.equals(intent.getAction())) {
            Job j = jobs.get(id);
            // halt only asks the job to end; the job leaves the map when its thread posts ended.
            if (j != null) j.halt();
        }
        // Also stops the service after a stop for an unknown id when nothing is running.
        if (jobs.isEmpty()) quit();
        // The system does not restart the service after killing it unless a new start is pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void begin(String id) {
        Recording r = store.find(id);
        // Gone (cancelled before its start arrived), already over, or already running.
        if (r == null || r.isFinished() || jobs.containsKey(id)) return;
        // Marked and saved before the thread starts, so the store shows the recording as running
        // at once. jobs.put comes before start so that a stop can find the job.
        r.status = Recording.RECORDING;
        store.put(r);
        Job j = new Job(r);
        jobs.put(id, j);
        j.start();
    }

    private void ended(Job j) {
        jobs.remove(j.r.id);
        if (jobs.isEmpty()) quit();
        else showNote();
    }

    private void quit() {
        stopForeground(true);
        // Only when no later start has arrived meanwhile.
        stopSelf(lastStartId);
    }

    private void showNote() {
        // With one job, its title is shown; otherwise the count is shown.
        String text = jobs.size() == 1
                ? getString(R.string.rec_note_one, jobs.values().iterator().next().r.title)
                : getString(R.string.rec_note_many, jobs.size());
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Notification n = b.setSmallIcon(R.drawable.ic_rec)
                .setContentTitle(text)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            // From Android 10 on, the data-sync service type is passed as well.
            ApiHelpers.startForeground(this, NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTE_ID, n);
        }
    }

    private static void close(Closeable c) {
        // Also called while another thread closes the same stream, so anything is ignored.
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /** True when a body starts like an HLS playlist ("#EXTM3U"); nothing is consumed. */
    private static boolean isPlaylist(BufferedInputStream in) throws IOException {
        byte[] head = new byte[7];
        in.mark(head.length);
        int got = 0, n;
        while (got < head.length && (n = in.read(head, got, head.length - got)) > 0) got += n;
        in.reset();
        return "#EXTM3U".equals(new String(head, 0, got, StandardCharsets.US_ASCII));
    }

    /** One recording being written, on its own thread. */
    private final class Job extends Thread {
        final Recording r;
        /**
         * volatile because halt sets it on the main thread and the job thread reads it in going.
         */
        private volatile boolean stopped;
        private volatile InputStream body;   // what is being read now; closed to stop at once
        private OutputStream out;            // opened with the first bytes
        /**
         * Time of the last save; it starts at 0, so the first bytes are saved at once.
         */
        private long savedAt;

        Job(Recording r) {
            super("rec-" + r.id);
            this.r = r;
        }

        /** Ends the copy at once; what was written is kept. */
        void halt() {
            stopped = true;
            // interrupt wakes the wait between playlist reloads; closing body ends a read that is
            // blocked on the network.
            interrupt();
            InputStream in = body;
            // Closing a network stream isn't allowed on the main thread.
            if (in != null) new Thread(() -> close(in)).start();
        }

        private boolean going() {
            // Checked before each read and each segment, so a recording ends at its booked end
            // even while the stream goes on.
            return !stopped && System.currentTimeMillis() < r.end;
        }

        @Override
        public void run() {
            // Read fresh from the store on this thread, so changes to the provider made before the
            // start take effect.
            Profile p = new ProfileStore(RecordingService.this).get(r.profileId);
            Exception failure = null;
            if (p != null) {
                try {
                    record(Session.createSource(p));
                } catch (Exception e) {
                    failure = e;
                }
                // Closed here, after every way record can end, so the file is closed before the
                // final status is saved.
                if (out != null) close(out);
            }
            // Example: a stop after 5 MB gives DONE with the stopped-early note. A stop before any
            // byte gives FAILED as cancelled. A network error before any byte gives FAILED with
            // Http.friendly's text.
            if (p == null) {
                r.status = Recording.FAILED;
                r.error = getString(R.string.rec_no_provider);
            } else if (r.bytes == 0) {
                r.status = Recording.FAILED;
                r.error = stopped ? getString(R.string.rec_cancelled)
                        : failure != null ? Http.friendly(failure) : getString(R.string.rec_nothing);
            } else {
                // Whatever was written is kept; the note says why it is shorter than booked.
                r.status = Recording.DONE;
                r.error = stopped ? getString(R.string.rec_stopped_early)
                        : System.currentTimeMillis() >= r.end ? "" : getString(R.string.rec_cut_short);
            }
            if (failure != null && !stopped) Log.w("PellaDor", "Recording " + r.id + " ended early", failure);
            store.put(r);
            // ended changes jobs, so it has to run on the main thread.
            main.post(() -> ended(this));
        }

        private void record(ProviderSource src) throws Exception {
            Channel ch = r.channel();
            String url = src.resolveStreamUrl(ch);
            Map<String, String> headers = src.playbackHeaders(ch);
            // The address decides first; otherwise the first bytes of the body decide below.
            if (Urls.looksLikeHls(url)) {
                hls(url, headers, Http.getString(url, headers, MAX_PLAYLIST));
                return;
            }
            BufferedInputStream in = new BufferedInputStream(Http.open(url, headers));
            // Set before the peek so that a halt can close a read that hangs here.
            body = in;
            // A plain-looking link can still answer with a playlist: the body tells.
            if (isPlaylist(in)) {
                String text;
                try {
                    text = Http.readAll(in, MAX_PLAYLIST);
                } finally {
                    body = null;
                    close(in);
                }
                // The playlist text has already been read, so hls does not fetch it again.
                hls(url, headers, text);
            } else {
                copy(in);
            }
        }

        /** Follows a playlist, writing each segment once (by media sequence) until the show ends. */
        private void hls(String url, Map<String, String> headers, String text) throws Exception {
            HlsPlaylist p = HlsPlaylist.parse(text, url);
            if (p.isMaster()) {
                // A master playlist only lists variants. The media playlist at bestVariant is the
                // one followed, and its address is the one reloaded.
                url = p.bestVariant;
                p = HlsPlaylist.parse(Http.getString(url, headers, MAX_PLAYLIST), url);
            }
            // Starts below any sequence, so the first playlist writes all its segments. Example:
            // sequence 100 with three segments writes 100–102 and leaves next at 103. A reload at
            // sequence 101 with four segments skips 101 and 102, then writes 103 and 104.
            long next = Long.MIN_VALUE;   // media sequence of the next segment wanted
            boolean initDone = false;
            while (going()) {
                // Checked again on every reload, so a stream that becomes encrypted midway also
                // ends the job.
                if (p.encrypted) {
                    throw new IOException("This channel's stream is encrypted, so it can't be recorded.");
                }
                // The init section is written once, ahead of the first segment.
                if (p.initSection != null && !initDone) {
                    copy(Http.open(p.initSection, headers));
                    initDone = true;
                }
                for (int i = 0; i < p.segments.size() && going(); i++) {
                    long seq = p.mediaSequence + i;
                    if (seq < next) continue;
                    copy(Http.open(p.segments.get(i), headers));
                    next = seq + 1;
                }
                // When the playlist marks itself ended, no reload follows.
                if (p.ended) return;
                // Reload at half the target duration, as players do; a stop interrupts the wait.
                Thread.sleep(Math.max(1000, (long) (p.targetDuration * 500)));
                // Example of the wait above: a target duration of 6 waits 3000 ms, while a target
                // duration of 1 gets the 1000 ms floor. The reload is skipped when the job was
                // stopped or the show ended during the wait.
                if (going()) p = HlsPlaylist.parse(Http.getString(url, headers, MAX_PLAYLIST), url);
            }
        }

        /** Copies a body into the file until it ends, the show ends or the job is stopped. */
        private void copy(InputStream in) throws IOException {
            body = in;
            try {
                byte[] buf = new byte[65536];
                int n;
                // A read of -1 ends the body. The file is opened only with the first bytes, so a
                // stream that sends nothing leaves no file.
                while (going() && (n = in.read(buf)) > 0) {
                    if (out == null) open();
                    out.write(buf, 0, n);
                    r.bytes += n;
                    long now = System.currentTimeMillis();
                    // r.bytes grows with every write but is saved at most once every
                    // SAVE_EVERY_MS, that is, once per 2 s.
                    if (now - savedAt >= SAVE_EVERY_MS) {
                        savedAt = now;
                        store.put(r);
                    }
                }
            } finally {
                body = null;
                // Every body is closed here, each HLS segment included, since hls hands copy a
                // fresh stream per segment.
                close(in);
            }
        }

        /** Creates the file in the chosen place and notes it in the recording. */
        private void open() throws IOException {
            RecordingLocation.Output o = new RecordingLocation(RecordingService.this).create(r.fileName());
            out = o.stream;
            r.file = o.file;
            r.where = o.where;
            // Saved at once so the recording names its file even if the job stops before the next
            // timed save.
            store.put(r);
        }
    }
}
