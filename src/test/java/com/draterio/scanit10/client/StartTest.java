/*
 * Checks that LauncherActivity finishes itself as soon as it is set up and starts LoginActivity,
 * whose content shows the Log in and Try Me labels.
 */
package com.draterio.scanit10.client;

import static com.draterio.scanit10.Screens.next;
import static com.draterio.scanit10.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheLoginScreen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        LoginActivity login = next(launcher, LoginActivity.class);
        assertEquals("|Log in|Try Me|", texts(login.findViewById(android.R.id.content)));
    }
}
