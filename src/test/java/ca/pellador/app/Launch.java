/*
 * Starts the app's home screen under Robolectric against the local StubServer, optionally after
 * saving and activating a provider of the type named by -Dlaunch.type. It uses the TV layout when
 * -Dlaunch.tv is true. It runs the main looper until the home has settled, then prints the title,
 * provider, state, section, guide status and each laid-out grid row. Last, it writes a PNG of the
 * window.
 */
package ca.pellador.app;

import static ca.pellador.app.TestSupport.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: starts the stand-in provider, stores a provider
 * of the type given as -Dlaunch.type (none, xtream, m3u or stalker) through the app's own store,
 * launches MainActivity, prints what the screen shows and writes target/launch-TYPE.png.
 * Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String type = System.getProperty("launch.type", "none");
        // fresh must run before anything touches Session or the stores, so the activity builds new
        // singletons in the chosen layout; Boolean.getBoolean is true only for the property text
        // "true".
        fresh(Boolean.getBoolean("launch.tv"));
        System.out.println("Stand-in provider at " + stub().base());
        if (!type.equals("none")) activate(provider(type));
        // setup() takes the activity through create, start, resume and visible.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Session session = Session.get(home);
        View state = home.findViewById(R.id.statePanel);
        // With a provider the home is ready once the state panel is hidden and the guide is no
        // longer busy; with none, once the state text says something.
        waitFor("the home", () -> !type.equals("none") ? state.getVisibility() != View.VISIBLE
                && !session.guideBusy : text(home, R.id.stateText).length() > 0);

        System.out.println("Title:    " + home.getString(R.string.app_name));
        System.out.println("Provider: " + text(home, R.id.profileName));
        if (state.getVisibility() == View.VISIBLE) System.out.println("State:    " + text(home, R.id.stateText));
        System.out.println("Section:  " + text(home, R.id.sectionTitle));
        System.out.println("Guide:    " + text(home, R.id.status));
        RecyclerView grid = home.findViewById(R.id.grid);
        // Only rows the RecyclerView has laid out are printed, not the whole list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            StringBuilder line = new StringBuilder(text(row, R.id.number) + " " + text(row, R.id.name));
            ViewGroup cells = row.findViewById(R.id.cells);
            // Each cell's texts are joined, and cells are separated by " | ".
            for (int c = 0; c < cells.getChildCount(); c++)
                line.append(" | ").append(texts(cells.getChildAt(c)));
            System.out.println("  " + line);
        }
        screenshot(home, "target/launch-" + type + ".png");
        System.out.println("Picture:  target/launch-" + type + ".png");
    }

    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** Every text a cell shows, joined. */
    private static String texts(View v) {
        // Line breaks become spaces so each row prints on one line.
        if (v instanceof TextView) return ((TextView) v).getText().toString().replace('\n', ' ');
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                // Empty texts are skipped so no double spaces appear.
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        return sb.toString();
    }
}
