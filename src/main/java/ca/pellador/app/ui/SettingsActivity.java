/*
 * Settings screen for layout mode, the place recordings are saved, exact-alarm permission, and a
 * JSON backup of providers. Buttons open dialogs or system pickers; picker results return through
 * onActivityResult, which uses the REQ_ codes to route them to writeBackup, readBackup or the
 * folder choice. refresh rereads the layout mode, the save location with its free space, and the
 * alarm permission; it runs on every onResume and after a location change, so coming back from
 * system screens shows current state. Picking a new layout mode restarts the app from MainActivity
 * in a fresh task.
 */
package ca.pellador.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ca.pellador.app.BuildConfig;
import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;
import ca.pellador.app.data.ProfileBackup;
import ca.pellador.app.record.RecordingAlarms;
import ca.pellador.app.record.RecordingLocation;
import ca.pellador.app.util.DeviceMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    /**
     * Request codes link each picker result to its handler in onActivityResult; they only need to
     * differ from each other.
     */
    private static final int REQ_FOLDER = 41;
    private static final int REQ_EXPORT = 42;
    private static final int REQ_IMPORT = 43;
    /**
     * Import cap of 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    private static final int MAX_BACKUP_BYTES = 2 * 1024 * 1024;

    private RecordingLocation where;

    /**
     * Order matches the three items built in chooseLayout, so a dialog index maps straight to a
     * stored mode.
     */
    private static final String[] MODES = {
            "auto", "tv", "phone"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        where = new RecordingLocation(this);

        View root = findViewById(R.id.root);
        int pad = dp(tv ? 48f : 14f);
        root.setPadding(pad, dp(tv ? 24f : 10f), pad, 0);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnLayoutMode).setOnClickListener(v -> chooseLayout());
        findViewById(R.id.btnRecWhere).setOnClickListener(v -> chooseRecordingPlace());
        findViewById(R.id.btnRecordings).setOnClickListener(v ->
                startActivity(new android.content.Intent(this, RecordingsActivity.class)));
        findViewById(R.id.btnAlarms).setOnClickListener(v -> askForAlarms(this));
        findViewById(R.id.btnExport).setOnClickListener(v -> exportProviders());
        findViewById(R.id.btnImport).setOnClickListener(v -> importProviders());

        // On phones the paired buttons in these two rows are stacked vertically instead.
        if (!tv) {
            stack(R.id.recButtons, R.id.btnRecordings);
            stack(R.id.backupButtons, R.id.btnImport);
        }

        ((TextView) findViewById(R.id.aboutName)).setText(getString(R.string.app_name) + " " + version(this));

        // Gives a remote a starting focus on the first setting.
        findViewById(R.id.btnLayoutMode).requestFocus();
    }

    /** Puts a button on its own row instead of in a pair. */
    private void stack(int containerId, int buttonId) {
        ((android.widget.LinearLayout) findViewById(containerId))
                .setOrientation(android.widget.LinearLayout.VERTICAL);
        // Dropping the start margin and adding an 8dp top margin turns the side-by-side gap into a
        // vertical one.
        android.widget.LinearLayout.LayoutParams lp =
                (android.widget.LinearLayout.LayoutParams) findViewById(buttonId).getLayoutParams();
        lp.setMarginStart(0);
        lp.topMargin = dp(8f);
    }

    private void exportProviders() {
        List<Profile> providers = Session.get(this).store.all();
        // With nothing to export the picker is never opened.
        if (providers.isEmpty()) {
            Toast.makeText(this, "There are no providers to export yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Let the user choose where the backup file is created.
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/json");
        // Only a suggested name; the user can change it in the picker.
        i.putExtra(Intent.EXTRA_TITLE, "maple-player-providers.json");
        startPicker(i, REQ_EXPORT);
    }

    private void importProviders() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is listed; whether the file is a backup is only found out when readBackup
        // parses it.
        i.setType("*/*");
        startPicker(i, REQ_IMPORT);
    }

    private void startPicker(Intent intent, int request) {
        try {
            // Without a document picker this throws ActivityNotFoundException, which is turned
            // into an explanation.
            startActivityForResult(intent, request);
        } catch (android.content.ActivityNotFoundException e) {
            new AlertDialog.Builder(this)
                    .setTitle("No file picker")
                    .setMessage("This " + (tv ? "TV" : "device") + " doesn't have Android's file picker, "
                            + "so backups can't be saved or opened here.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void writeBackup(android.net.Uri uri) {
        String error = null;
        // Mode "wt" truncates, so overwriting a longer older file leaves no stray bytes after the
        // new JSON.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            // A null stream is handled the same as any other failure by the catch below.
            if (out == null) throw new IllegalStateException();
            List<Profile> list = Session.get(this).store.all();
            out.write(ProfileBackup.write(list).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Toast.makeText(this,
                    "Saved " + list.size() + (list.size() == 1 ? " provider." : " providers.")
                            + " Keep the file private.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Every failure, whether opening, serializing or writing, gets the same message.
            error = "Couldn't save the backup there. Try another place.";
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void readBackup(android.net.Uri uri) {
        String message;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException();
            // Cap the read so a huge picked file can't fill memory.
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // The size check runs after each chunk, so at most the cap plus one 8192-byte chunk is
            // held: after 256 full chunks the buffer is exactly 2,097,152 bytes and passes, and
            // the next full chunk makes 2,105,344 and stops the read.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                if (buf.size() > MAX_BACKUP_BYTES) {
                    // This message, like that of any IllegalArgumentException from the steps
                    // below, becomes the dialog text.
                    throw new IllegalArgumentException("That file is too big to be a provider backup.");
                }
            }
            String json = new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            List<Profile> list = ProfileBackup.read(json);
            // merge reports how many providers were added; zero gets the empty-backup message.
            int added = ProfileBackup.merge(Session.get(this).store, list);
            message = added == 0
                    ? "That backup has no providers in it."
                    : "Loaded " + added + (added == 1 ? " provider." : " providers.")
                            + " Pick one on the Providers screen.";
        } catch (IllegalArgumentException e) {
            message = e.getMessage();
        } catch (Exception e) {
            // Any other failure, including a null stream, shows a generic message.
            message = "Couldn't read that file.";
        }
        new AlertDialog.Builder(this)
                .setTitle("Import providers")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume so returning from the alarm settings screen reflects the new
        // permission.
        refresh();
    }

    private void refresh() {
        String mode = DeviceMode.override(this);
        String text;
        // Anything other than "tv" or "phone", including no stored override, is shown as automatic
        // with the detected layout.
        if ("tv".equals(mode)) text = "TV layout, for a remote";
        else if ("phone".equals(mode)) text = "Phone layout, for touch";
        else text = "Automatic: " + (DeviceMode.detectedTv(this) ? "TV layout" : "phone layout");
        text += "  ·  " + DeviceMode.describe(this) + " detected";
        ((TextView) findViewById(R.id.layoutText)).setText(text);

        // The free-space part is left out when freeBytes is zero or negative.
        long free = where.freeBytes();
        ((TextView) findViewById(R.id.recWhere)).setText("Saving to: " + where.label()
                + (free > 0 ? "  ·  " + RecordingLocation.size(free) + " free" : "")
                + "\nEvery recording goes here until you change it.");

        // The alarm note and its button show only while exact alarms aren't allowed.
        boolean ok = RecordingAlarms.exactAllowed(this);
        findViewById(R.id.alarmNote).setVisibility(ok ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnAlarms).setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    private void chooseLayout() {
        String cur = DeviceMode.override(this);
        int checked = 0;
        // If the stored mode matches none of MODES, checked stays 0 and Automatic is marked.
        for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(cur)) checked = i;
        String auto = "Automatic (" + (DeviceMode.detectedTv(this) ? "TV layout" : "phone layout")
                + " on this " + DeviceMode.describe(this) + ")";
        String[] items = {auto, "TV layout, for a remote", "Phone layout, for touch"};

        new AlertDialog.Builder(this)
                .setTitle(R.string.layout_mode)
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    d.dismiss();
                    // Picking the mode already in effect just closes the dialog.
                    if (MODES[which].equals(cur)) return;
                    DeviceMode.setOverride(this, MODES[which]);
                    // NEW_TASK with CLEAR_TASK clears the back stack, so every screen is built
                    // again in the new layout.
                    android.content.Intent restart = new android.content.Intent(this, MainActivity.class);
                    restart.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restart);
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void chooseRecordingPlace() {
        List<RecordingLocation.Option> options = where.options();
        // One extra slot at index options.size() holds the folder-picker entry.
        String[] labels = new String[options.size() + 1];
        int checked = -1;
        for (int i = 0; i < options.size(); i++) {
            RecordingLocation.Option o = options.get(i);
            labels[i] = o.label + (o.freeBytes > 0 ? "  (" + RecordingLocation.size(o.freeBytes) + " free)" : "");
            // The current choice is found by type and path. With 2 listed options and a picked
            // folder that matches neither, checked becomes 2, the folder entry; with no match and
            // a type other than "folder" it stays -1 and nothing is marked.
            if (o.type.equals(where.type()) && o.path.equals(where.path())) checked = i;
        }
        labels[options.size()] = "Pick another folder…";
        if (checked < 0 && "folder".equals(where.type())) checked = options.size();

        new AlertDialog.Builder(this)
                .setTitle("Save recordings to")
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    // A listed location is applied and shown at once; the last entry opens the
                    // system folder picker.
                    if (which < options.size()) {
                        where.choose(options.get(which));
                        refresh();
                    } else {
                        pickFolder();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickFolder() {
        // Opens the system folder picker with a lasting read/write grant on the tree.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            startActivityForResult(i, REQ_FOLDER);
        } catch (android.content.ActivityNotFoundException e) {
            // Without a tree picker the user is pointed at the listed locations instead.
            new AlertDialog.Builder(this)
                    .setTitle("No folder picker")
                    .setMessage("This " + (tv ? "TV" : "device")
                            + " doesn't have Android's folder picker. Plug in a USB drive and choose "
                            + "it from the list instead, or keep saving to the device.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backup results are handled first; a cancelled pick or a result without a URI is ignored.
        if ((requestCode == REQ_EXPORT || requestCode == REQ_IMPORT)
                && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (requestCode == REQ_EXPORT) writeBackup(data.getData());
            else readBackup(data.getData());
            return;
        }
        // Past here only a successful folder pick continues.
        if (requestCode != REQ_FOLDER || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        android.net.Uri tree = data.getData();
        try {
            // The grant is made persistent before the folder is stored; if that throws
            // SecurityException, chooseFolder is never called.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            where.chooseFolder(tree);
            Toast.makeText(this, "Recordings will be saved there from now on.", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "That folder can't be kept. Pick another one.", Toast.LENGTH_LONG).show();
        }
        // Runs whether or not the folder was kept, so the location line is always current.
        refresh();
    }

    /**
     * Opens the system screen where the user can allow exact alarms for this app.
     */
    static void askForAlarms(BaseActivity activity) {
        // Below Android 12 (API 31) there is no exact-alarm permission screen, so nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            activity.startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    android.net.Uri.parse("package:" + activity.getPackageName())));
        } catch (android.content.ActivityNotFoundException e) {
            // Fallback when the permission screen can't be opened: tells the user the path through
            // system Settings.
            Toast.makeText(activity, "Open Android Settings, then Apps, Maple Player, "
                    + "and allow Alarms & reminders.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the build's version name; SupportActivity also uses it for its about line.
     */
    static String version(Context context) {
        return BuildConfig.VERSION_NAME;
    }
}
