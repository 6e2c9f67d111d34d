/*
 * Keeps the destination for finished recordings in the "settings" SharedPreferences under three
 * keys (rec_type, rec_path, rec_label), lists the destinations available now, and opens and
 * deletes recording files. choose and chooseFolder write the keys. type, path and label read them
 * back, and create and freeBytes use those readings. For device and volume types, options()
 * supplies the paths, with entry 0 as the device default. create returns an Output whose file
 * string is later accepted by delete.
 */
package ca.pellador.app.record;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Where finished recordings are written: the app's folder on this device (the default), the
 * app's folder on a mounted removable volume, or a user-chosen Storage Access Framework folder.
 */
public final class RecordingLocation {

    /**
     * These values are stored under rec_type, so renaming one orphans choices that are already
     * saved.
     */
    public static final String TYPE_DEVICE = "device";
    public static final String TYPE_VOLUME = "volume";
    public static final String TYPE_FOLDER = "folder";

    /** A drive/volume the system currently reports as mounted. */
    public static final class Option {
        public final String type;
        /**
         * The absolute path of a Recordings subfolder inside an app files directory.
         */
        public final String path;   // where Recordings/ goes
        public final String label;  // human name for pickers
        public final long freeBytes;

        Option(String type, String path, String label, long freeBytes) {
            this.type = type;
            this.path = path;
            this.label = label;
            this.freeBytes = freeBytes;
        }
    }

    private final Context ctx;
    private final SharedPreferences prefs;

    public RecordingLocation(Context context) {
        // Holding the application context lets this object outlive the screen that created it.
        this.ctx = context.getApplicationContext();
        this.prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String type() {
        return prefs.getString("rec_type", TYPE_DEVICE);
    }

    public String path() {
        return prefs.getString("rec_path", "");
    }

    public String label() {
        String l = prefs.getString("rec_label", "");
        // Device storage always shows the fixed label and ignores any stored one.
        return TYPE_DEVICE.equals(type()) || l.isEmpty() ? "This device (app storage)" : l;
    }

    /** Selects a volume or device storage (types from {@link #options()}). */
    public void choose(Option o) {
        prefs.edit()
                .putString("rec_type", o.type)
                .putString("rec_path", o.path)
                .putString("rec_label", o.label)
                .apply();
    }

    /** Stores a folder the user picked with the SAF picker and persists its write access. */
    public void chooseFolder(Uri treeUri) {
        // The grant is taken before anything else, so if it throws, the previous choice stays
        // stored.
        ctx.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Release the previously granted tree so old picks don't accumulate permissions.
        String old = TYPE_FOLDER.equals(type()) ? path() : "";
        // Re-picking the same tree skips the release, which would otherwise drop the grant that
        // was just taken.
        if (!old.isEmpty() && !old.equals(treeUri.toString())) {
            try {
                ctx.getContentResolver().releasePersistableUriPermission(Uri.parse(old),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
        prefs.edit()
                .putString("rec_type", TYPE_FOLDER)
                .putString("rec_path", treeUri.toString())
                .putString("rec_label", describeTree(treeUri))
                .apply();
    }

    static String describeTree(Uri treeUri) {
        String id;
        try {
            // A Uri that isn't a document tree throws here and gets the generic label.
            id = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return "Chosen folder";
        }
        return describeTreeId(id);
    }

    /** "Recordings on drive 1A2B-3C4D" style names from a tree document id ("1A2B-3C4D:Recordings"). */
    static String describeTreeId(String id) {
        // "1A2B-3C4D:Recordings" gives volume "1A2B-3C4D" and sub "Recordings", so "Recordings on
        // drive 1A2B-3C4D"; "primary:" gives "Top folder on this device"; an id with no colon is
        // all volume.
        int colon = id.indexOf(':');
        String volume = colon >= 0 ? id.substring(0, colon) : id;
        String sub = colon >= 0 ? id.substring(colon + 1) : "";
        String where = volume.equalsIgnoreCase("primary") ? "this device" : "drive " + volume;
        return (sub.isEmpty() ? "Top folder" : sub) + " on " + where;
    }

    /** Storage destinations available right now: device storage first, then mounted volumes. */
    public List<Option> options() {
        List<Option> opts = new ArrayList<>();
        File[] dirs = ctx.getExternalFilesDirs(null);
        // Position 0 of getExternalFilesDirs is the primary storage and is offered as the device
        // option; null entries are volumes that are unavailable right now and are skipped.
        for (int i = 0; i < dirs.length; i++) {
            File d = dirs[i];
            if (d == null) {
                continue;
            }
            File rec = new File(d, "Recordings");
            if (i == 0) {
                opts.add(new Option(TYPE_DEVICE, rec.getAbsolutePath(),
                        "This device (app storage)", d.getUsableSpace()));
            } else {
                opts.add(new Option(TYPE_VOLUME, rec.getAbsolutePath(),
                        volumeName(d), d.getUsableSpace()));
            }
        }
        // Falls back to internal storage so the list is never empty, which deviceOption's get(0)
        // depends on.
        if (opts.isEmpty()) {
            File rec = new File(ctx.getFilesDir(), "Recordings");
            opts.add(new Option(TYPE_DEVICE, rec.getAbsolutePath(), "This device (app storage)",
                    ctx.getFilesDir().getUsableSpace()));
        }
        return opts;
    }

    private String volumeName(File appDir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume v = sm == null ? null : sm.getStorageVolume(appDir);
            if (v != null) {
                String desc = v.getDescription(ctx);
                if (desc != null && !desc.isEmpty()) {
                    return desc;
                }
            }
        }
        return "USB drive or SD card";
    }

    /** Human-readable free space or file size ("12.3 GB"). */
    public static String size(long bytes) {
        // Zero and negative values, including the -1 from freeBytes, show as "0 MB".
        if (bytes <= 0) {
            return "0 MB";
        }
        // For example, 1,500,000,000 bytes is about 1.397 GB, giving "1.4 GB", and 500 KB rounds
        // down to 0 MB but is raised to "1 MB".
        double gb = bytes / (1024.0 * 1024 * 1024);
        if (gb >= 1) {
            return String.format(Locale.US, "%.1f GB", gb);
        }
        return String.format(Locale.US, "%d MB", Math.max(1, bytes / (1024 * 1024)));
    }

    /** Free bytes on the currently chosen location (-1 if unknown). */
    public long freeBytes() {
        if (TYPE_FOLDER.equals(type())) {
            return -1; // free space of a SAF folder isn't known
        }
        // An empty stored path falls back to the device option, matching what create writes to.
        String p = TYPE_DEVICE.equals(type()) || path().isEmpty()
                ? deviceOption().path : path();
        File f = new File(p);
        // Before the first recording the Recordings folder doesn't exist yet, so its parent's free
        // space is measured instead.
        if (!f.exists()) {
            f = f.getParentFile();
        }
        return f == null ? -1 : f.getUsableSpace();
    }

    private Option deviceOption() {
        // Rebuilds the whole option list on each call; entry 0 is the device default.
        return options().get(0);
    }

    // --- writing ---

    /** An opened, writable destination plus a user-facing label. */
    public static final class Output {
        public final OutputStream stream;
        public final String file;   // absolute path or content Uri string
        public final String where;

        Output(OutputStream s, String f, String w) {
            stream = s;
            file = f;
            where = w;
        }
    }

    /**
     * Opens a new output file named {@code fileName} in the chosen location. On the device or a
     * volume a clashing name gets " (2)", " (3)", … instead of being overwritten.
     */
    public Output create(String fileName) throws IOException {
        String type = type();
        if (TYPE_FOLDER.equals(type)) {
            // For the folder type, rec_path holds the tree Uri string saved by chooseFolder.
            Uri tree = Uri.parse(path());
            ContentResolver cr = ctx.getContentResolver();
            // createDocument needs the tree root as a document Uri, not the tree Uri itself.
            Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            Uri doc;
            try {
                // A revoked grant or a provider that is gone surfaces as an exception, turned here
                // into an IOException the user can act on.
                doc = DocumentsContract.createDocument(cr, dir, "video/mp2t", fileName);
            } catch (Exception e) {
                throw new IOException("Can't write to the recording folder (" + label()
                        + "). Pick it again in Settings.");
            }
            if (doc == null) {
                throw new IOException("Can't write to the recording folder (" + label()
                        + "). Pick it again in Settings.");
            }
            OutputStream os = cr.openOutputStream(doc, "w");
            if (os == null) {
                throw new IOException("Can't open the new recording file.");
            }
            return new Output(os, doc.toString(), label());
        }

        String dir = TYPE_DEVICE.equals(type) || path().isEmpty() ? deviceOption().path : path();
        File folder = new File(dir);
        // A volume counts as present only if its exact path still appears among the mounted
        // options, so an unplugged drive fails here before any directory is created.
        if (TYPE_VOLUME.equals(type) && !isMounted(folder)) {
            throw new IOException("The drive for recordings (" + label()
                    + ") isn't plugged in. Plug it in or pick another place in Settings.");
        }
        // Creates the Recordings folder, and any missing parents, on first use.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Can't create the recordings folder on " + label() + ".");
        }
        File out = unique(folder, fileName);
        // The FileOutputStream creates the file that unique only checked was absent.
        return new Output(new FileOutputStream(out), out.getAbsolutePath(), label());
    }

    private boolean isMounted(File folder) {
        for (Option o : options()) {
            if (o.path.equals(folder.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    private static File unique(File folder, String fileName) {
        File f = new File(folder, fileName);
        if (!f.exists()) {
            return f;
        }
        // "Show.ts" splits into "Show" and ".ts" and becomes "Show (2).ts". A leading dot (dot ==
        // 0) is treated as part of the name, with no extension.
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 2; i < 1000; i++) {
            f = new File(folder, stem + " (" + i + ")" + ext);
            if (!f.exists()) {
                return f;
            }
        }
        // After 998 names are taken, a millisecond timestamp is used instead of a counter.
        return new File(folder, stem + " " + System.currentTimeMillis() + ext);
    }

    /** Deletes a saved recording file (works for both path and SAF document storage). */
    public boolean delete(String file) {
        if (file == null || file.isEmpty()) {
            // Nothing stored means nothing to delete, which counts as success.
            return true;
        }
        try {
            // content: strings come from create's folder branch and are deleted through the
            // document provider.
            if (file.startsWith("content:")) {
                return DocumentsContract.deleteDocument(ctx.getContentResolver(), Uri.parse(file));
            }
            File f = new File(file);
            // A file that is already gone counts as deleted.
            return !f.exists() || f.delete();
        } catch (Exception e) {
            // Any failure, such as a revoked grant or an unparseable Uri, is reported as false
            // rather than thrown.
            return false;
        }
    }
}
