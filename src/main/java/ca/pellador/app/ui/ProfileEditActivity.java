/*
 * Drives a form that adds a new IPTV provider profile, or edits an existing one when an id arrives
 * in the intent. onCreate loads the profile into the fields, wires the listeners and calls
 * updateType to show the fields for the chosen type. readForm is the single path from the fields
 * back to a Profile: it validates, normalizes and returns null after marking the bad field. test
 * and save both go through readForm. test loads the source on the session's io executor and posts
 * the outcome back to the UI thread, where testToken drops stale results; save and delete write
 * through the session's store and then close the screen.
 */
package ca.pellador.app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;
import ca.pellador.app.net.Http;
import ca.pellador.app.source.Playlist;
import ca.pellador.app.util.Mac;
import ca.pellador.app.util.Urls;

import java.security.SecureRandom;

/**
 * Add or edit a provider. When editing, the title says so and the Delete button is shown.
 */
public class ProfileEditActivity extends BaseActivity {

    /** Extra holding the id of the provider to edit. Null means "add a new one". */
    public static final String EXTRA_ID = "id";

    private RadioGroup typeGroup;
    private RadioGroup formatGroup;
    private EditText name;
    private EditText url;
    private EditText username;
    private EditText password;
    private EditText mac;
    private EditText serial;
    private EditText deviceId;
    private EditText epgUrl;
    private EditText userAgent;
    private TextView urlLabel;
    private TextView epgHint;
    private TextView testResult;
    private View xtreamGroup;
    private View stalkerGroup;
    private Button btnTest;
    private Button btnSave;

    private Session s;
    /**
     * Null while adding. When set, readForm starts from editing.copy(), and confirmDelete deletes
     * it by its id.
     */
    private Profile editing;
    /**
     * Incremented by each test run; a background result is shown only if this still equals the
     * value captured when that run started.
     */
    private int testToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        s = Session.get(this);

        typeGroup = findViewById(R.id.typeGroup);
        formatGroup = findViewById(R.id.formatGroup);
        name = findViewById(R.id.name);
        url = findViewById(R.id.url);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        mac = findViewById(R.id.mac);
        serial = findViewById(R.id.serial);
        deviceId = findViewById(R.id.deviceId);
        epgUrl = findViewById(R.id.epgUrl);
        userAgent = findViewById(R.id.userAgent);
        urlLabel = findViewById(R.id.urlLabel);
        epgHint = findViewById(R.id.epgHint);
        testResult = findViewById(R.id.testResult);
        xtreamGroup = findViewById(R.id.xtreamGroup);
        stalkerGroup = findViewById(R.id.stalkerGroup);
        btnTest = findViewById(R.id.btnTest);
        btnSave = findViewById(R.id.btnSave);

        // Without an id this screen adds a new provider.
        String id = getIntent().getStringExtra(EXTRA_ID);
        // An unknown id gives whatever the store returns; if that is null, the screen falls back
        // to adding a new provider.
        editing = id != null ? s.store.get(id) : null;

        Profile p = editing != null ? editing : new Profile();
        if (editing != null) {
            ((TextView) findViewById(R.id.title)).setText("Edit provider");
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
        }

        name.setText(p.name);
        url.setText(p.url);
        username.setText(p.username);
        password.setText(p.password);
        mac.setText(p.mac.isEmpty() ? "" : p.mac);
        serial.setText(p.serial);
        deviceId.setText(p.deviceId);
        epgUrl.setText(p.epgUrl);
        userAgent.setText(p.userAgent);

        // Any type other than "m3u" or "stalker", including an unexpected value, selects the
        // Xtream button. This keeps one button checked, which type() and the focus step below rely
        // on.
        switch (p.type) {
            case "m3u": typeGroup.check(R.id.typeM3u); break;
            case "stalker": typeGroup.check(R.id.typeStalker); break;
            case "xtream":
            default: typeGroup.check(R.id.typeXtream); break;
        }

        // Any format other than "ts" or "m3u8" shows as Auto.
        switch (p.streamFormat) {
            case "ts": formatGroup.check(R.id.formatTs); break;
            case "m3u8": formatGroup.check(R.id.formatHls); break;
            case "auto":
            default: formatGroup.check(R.id.formatAuto); break;
        }

        // The listener is attached after the type was checked above, so that initial check does
        // not call updateType; the explicit call further down covers it.
        typeGroup.setOnCheckedChangeListener((g, checkedId) -> updateType());

        // The last field shows "Done" on the keyboard, the others "Next".
        EditText[] fields = {name, url, username, password, mac, serial, deviceId, epgUrl, userAgent};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setImeOptions(i == fields.length - 1 ? EditorInfo.IME_ACTION_DONE
                    : EditorInfo.IME_ACTION_NEXT);
        }

        if (tv) {
            // An empty group would report -1 here; the null check covers a lookup that finds no
            // view.
            View focused = findViewById(typeGroup.getCheckedRadioButtonId());
            if (focused != null) {
                focused.requestFocus();
            }
        }

        // Needed once at start so the visible field groups, labels and hints match the loaded type
        // before any user change.
        updateType();

        ((CheckBox) findViewById(R.id.showPassword)).setOnCheckedChangeListener((b, isChecked) -> {
            int type = InputType.TYPE_CLASS_TEXT | (isChecked
                    ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setInputType(type);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            password.setSelection(password.length());
        });

        findViewById(R.id.btnGenerateMac).setOnClickListener(v -> generateMac());
        btnTest.setOnClickListener(v -> test());
        btnSave.setOnClickListener(v -> save());
        findViewById(R.id.btnDelete).setOnClickListener(v -> confirmDelete());
    }

    /**
     * Maps the checked radio button to the stored type string. Any other id, including -1 when
     * nothing is checked, gives "xtream", which matches the default in onCreate.
     */
    private String type() {
        int id = typeGroup.getCheckedRadioButtonId();
        if (id == R.id.typeM3u) {
            return "m3u";
        }
        if (id == R.id.typeStalker) {
            return "stalker";
        }
        return "xtream";
    }

    /** Shows the right fields and the right help text for the provider type chosen. */
    private void updateType() {
        String type = type();

        xtreamGroup.setVisibility("xtream".equals(type) ? View.VISIBLE : View.GONE);
        stalkerGroup.setVisibility("stalker".equals(type) ? View.VISIBLE : View.GONE);

        switch (type) {
            case "m3u":
                urlLabel.setText("Playlist (M3U) link");
                url.setHint("http://example.com/get.php?\u2026&type=m3u_plus");
                epgHint.setText("Leave blank to use the guide link inside the playlist, if it has one.");
                break;
            case "stalker":
                urlLabel.setText("Portal URL");
                url.setHint("http://example.com:8080/c/");
                epgHint.setText("Leave blank to get guide info from the portal one channel at a time. "
                        + "Add an XMLTV link for a full guide.");
                break;
            case "xtream":
            default:
                urlLabel.setText("Server URL (with port)");
                url.setHint("http://example.com:8080");
                epgHint.setText("Leave blank to use your provider's own guide.");
                break;
        }
        // Hides any earlier test result, since it was produced for the settings of the previous
        // type.
        testResult.setVisibility(View.GONE);
    }

    /**
     * Fills in a random MAG MAC. If a MAC is already entered, asks first, since the provider only
     * accepts the one registered with them.
     */
    private void generateMac() {
        // Shared by the immediate path and the dialog's Replace button, so both set the same kind
        // of MAC and clear any error shown on the field.
        Runnable apply = () -> {
            mac.setText(Mac.randomMag(new SecureRandom()));
            mac.setError(null);
        };
        // Only blank input skips the prompt; surrounding spaces alone count as no MAC.
        String existing = mac.getText().toString().trim();
        if (existing.isEmpty()) {
            apply.run();
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Replace this MAC?")
                .setMessage("Your provider only knows the MAC you registered with them. "
                        + "A new one won't work until you register it.")
                .setPositiveButton("Replace", (d, w) -> apply.run())
                .setNegativeButton("Keep", null)
                .show();
    }

    /**
     * Reads and checks the form as a profile. On a problem, shows it next to the field that caused it
     * and returns null.
     */
    private Profile readForm() {
        // Starting from the edited profile keeps any Profile field that this form does not set.
        // For example, streamFormat is written only for Xtream, so an M3U or Stalker profile keeps
        // its earlier format.
        Profile p = editing != null ? editing.copy() : new Profile();
        p.type = type();

        // normalizeHttp returns null for input it cannot turn into an http address; each type
        // needs a URL, so this check runs first.
        String addr = Urls.normalizeHttp(url.getText().toString());
        if (addr == null) {
            url.setError("Enter a full address, like http://example.com:8080");
            url.requestFocus();
            return null;
        }
        p.url = addr;

        // Only the credentials of the chosen type are kept.
        p.username = "";
        p.password = "";
        p.mac = "";
        p.serial = "";
        p.deviceId = "";

        if ("xtream".equals(p.type)) {
            String user = username.getText().toString().trim();
            String pass = password.getText().toString();
            // The username is checked after trimming, so a username of only spaces counts as
            // missing.
            if (user.isEmpty()) {
                username.setError("Enter your username");
                username.requestFocus();
                return null;
            }
            if (pass.isEmpty()) {
                password.setError("Enter your password");
                password.requestFocus();
                return null;
            }
            p.username = user;
            p.password = pass; // Not trimmed.
            int f = formatGroup.getCheckedRadioButtonId();
            // A checked id that is neither TS nor HLS, or no check at all, gives "auto".
            p.streamFormat = f == R.id.formatTs ? "ts"
                    : f == R.id.formatHls ? "m3u8" : "auto";
        } else if ("stalker".equals(p.type)) {
            // A null result from normalize means the text is not a MAC; the field then keeps the
            // user's text and shows the error.
            String m = Mac.normalize(mac.getText().toString());
            if (m == null) {
                mac.setError("Enter a MAC like 00:1A:79:12:34:56");
                mac.requestFocus();
                return null;
            }
            // The normalized form is written back into the field, so the user sees the value that
            // will be stored.
            mac.setText(m);
            p.mac = m;
            // Serial and device id may be left blank.
            p.serial = serial.getText().toString().trim();
            p.deviceId = deviceId.getText().toString().trim();
        }

        String epg = epgUrl.getText().toString().trim();
        // A blank guide link is stored as empty rather than rejected; a non-blank one must
        // normalize like the main URL.
        if (!epg.isEmpty()) {
            String e = Urls.normalizeHttp(epg);
            if (e == null) {
                epgUrl.setError("Enter a full address, or leave it blank");
                epgUrl.requestFocus();
                return null;
            }
            p.epgUrl = e;
        } else {
            p.epgUrl = "";
        }

        // Line breaks would make the User-Agent header malformed.
        p.userAgent = userAgent.getText().toString().trim().replaceAll("[\\r\\n]", "");

        String display = name.getText().toString().trim();
        if (display.isEmpty()) {
            // Naming falls back to the profile's host, then to "My IPTV" when the profile has no
            // host to show.
            display = p.displayHost().isEmpty() ? "My IPTV" : p.displayHost();
        }
        p.name = display;
        return p;
    }

    /**
     * Loads the provider in the background and reports the account info and group count.
     *
     * Token-guarded: only the result of the latest test is shown, and none once the screen is
     * finishing.
     */
    private void test() {
        // An invalid form stops the test before any network work; readForm has already shown the
        // error.
        Profile p = readForm();
        if (p == null) {
            return;
        }

        // Tokens are compared on the UI thread; because the button stays disabled until a result
        // is shown, normally only one test runs at a time.
        int token = ++testToken;
        btnTest.setEnabled(false);
        showResult("Connecting\u2026", false);

        // Loading runs on the session's io executor and off the UI thread, because it does network
        // work.
        s.io.execute(() -> {
            String msg;
            boolean good;
            try {
                Playlist pl = Session.createSource(p).load();
                // For example, a result with 12 categories and a provider guide link gives
                // "Connected. <account info> in 12 groups. A TV guide link was found." The last
                // sentence appears when either the playlist or the form supplies a guide link.
                msg = "Connected. " + pl.accountInfo + " in " + pl.categories.size() + " groups."
                        + (pl.providerEpgUrl.isEmpty() && p.epgUrl.isEmpty()
                        ? "" : " A TV guide link was found.");
                good = true;
            } catch (Throwable e) {
                msg = "Couldn't connect. " + Http.friendly(e);
                good = false;
            }
            // Effectively final copies are required because msg and good are assigned in both
            // branches and cannot be captured by the lambda.
            String result = msg;
            boolean ok = good;
            runOnUiThread(() -> {
                // A stale or finishing result is dropped without re-enabling the button; for a
                // stale one, the newer run re-enables it.
                if (token != testToken || isFinishing()) {
                    return;
                }
                btnTest.setEnabled(true);
                showResult(result, ok);
            });
        });
    }

    private void showResult(String text, boolean good) {
        testResult.setVisibility(View.VISIBLE);
        testResult.setText(text);
        // Success uses the good colour; progress and failures use normal text colour.
        testResult.setTextColor(getColor(good ? R.color.good : R.color.text));
    }

    private void save() {
        Profile p = readForm();
        if (p == null) {
            return;
        }
        try {
            // Order matters: the profile is stored, made the active one, the session is reset, and
            // only then does the screen close. Any exception leaves the screen open with the error
            // class name, so the user can retry.
            s.store.save(p);
            s.store.setActive(p.id);
            s.reset();
            finish();
        } catch (Exception e) {
            showResult("Couldn't save securely on this device: " + e.getClass().getSimpleName(), false);
        }
    }

    /** Asks before deleting the provider being edited. */
    private void confirmDelete() {
        // The Delete button is shown only when editing, but this guard also stops a delete with
        // nothing to delete.
        if (editing == null) {
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Delete " + editing.name + "?")
                .setMessage("This removes the login and favourites for this provider from this device.")
                .setPositiveButton("Delete", (d, w) -> {
                    try {
                        // On success the screen closes; on failure it stays open and shows the
                        // error class name in the test result area.
                        s.store.delete(editing.id);
                        s.reset();
                        finish();
                    } catch (Exception e) {
                        showResult("Couldn't delete: " + e.getClass().getSimpleName(), false);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
