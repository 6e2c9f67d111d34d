/*
 * Support screen whose button opens the web page from R.string.paypal_url in a browser, or shows a
 * dialog asking the user to scan the on-screen QR code with a phone when nothing can open it.
 * hasBrowser queries the package manager with the same intent that openPaypal launches, so the
 * note shown at start and the click behaviour agree. The about line reuses
 * SettingsActivity.version.
 */
package ca.pellador.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import ca.pellador.app.R;

public class SupportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tv flag selects a separate layout.
        setContentView(tv ? R.layout.activity_support_tv : R.layout.activity_support);

        Button btn = findViewById(R.id.btnPaypal);
        TextView note = findViewById(R.id.paypalNote);

        btn.setOnClickListener(v -> openPaypal());
        btn.requestFocus();

        // Tell the user up front when there's no browser to open the page.
        if (!hasBrowser()) {
            note.setText("No web browser found on this device. Scan the QR code with your phone instead.");
        } else if (tv) {
            // On TV with a browser the note still suggests scanning; on a phone with a browser the
            // layout's own note text is left.
            note.setText("Opens PayPal in this TV's browser. Scanning the code with your phone is usually easier.");
        }

        ((TextView) findViewById(R.id.about)).setText(getString(R.string.app_name)
                + " " + SettingsActivity.version(this) + "\n"
                + getString(R.string.about_credit) + " " + getString(R.string.about_made));
    }

    private Intent paypalIntent() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.paypal_url)));
        // The BROWSABLE category limits matches to activities that accept web links.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        return i;
    }

    private boolean hasBrowser() {
        try {
            // MATCH_DEFAULT_ONLY matches what startActivity can launch; any RuntimeException from
            // the query counts as no browser.
            return !getPackageManager().queryIntentActivities(paypalIntent(),
                    android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void openPaypal() {
        try {
            // Checked again on each click; if there is no browser or the launch throws, the dialog
            // shows the address as text as well.
            if (hasBrowser()) {
                startActivity(paypalIntent());
                return;
            }
        } catch (RuntimeException ignored) {
        }
        new AlertDialog.Builder(this)
                .setTitle("Scan the code instead")
                .setMessage("There's no web browser on this " + (tv ? "TV" : "device")
                        + ". Point your phone's camera at the QR code to open the PayPal page:\n\n"
                        + getString(R.string.paypal_url))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
