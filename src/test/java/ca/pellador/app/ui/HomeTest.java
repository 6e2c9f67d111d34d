package ca.pellador.app.ui;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import ca.pellador.app.R;
import ca.pellador.app.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 4, 5, 7, 8: the start, the home screen and live TV. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception { fresh(false); }

    @Test
    public void firstStartWelcomesAndOpensTheEditorOnce() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("welcome", () -> ((TextView) home.findViewById(R.id.stateText)).getText().toString()
                .startsWith("Welcome"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        home.recreate();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void homeLoadsTheProvidersChannels() throws Exception {
        activate(provider("xtream"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("channels", () -> Session.get(home).playlist != null
                && home.findViewById(R.id.statePanel).getVisibility() != android.view.View.VISIBLE);
        assertEquals(stub().data.channels.size(), Session.get(home).channels().size());
    }
}
