/*
 * Drives the app from its launcher to the title screen under Robolectric. Each test first rebuilds
 * the data singletons and starts the local GameServer. launch() then builds the splash, follows
 * the intent it started and builds TopActivity from it. The tests click that screen's buttons and
 * check the screens it starts and the preferences it writes.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

/** The start: the launcher leads to the title screen, whose next button and music button do what they say. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        // The server has to be up before any screen is built, because registerPlayer and the title
        // screen's status upload send requests to GameServer.PORT.
        GameServer.start();
    }

    private TopActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity takes the splash's queued intent. TopActivity is built from that
        // same intent, so the title screen starts as it would after the splash.
        Intent top = shadowOf(splash).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(TopActivity.class, top).setup().get();
    }

    @Test
    public void nextGoesToRegisterForANewPlayerAndToTheVillageOnceRegistered() throws Exception {
        TopActivity top = launch();
        // No profile is stored in preferences yet, so the next button leads to registration.
        top.findViewById(R.id.nextButton).performClick();
        assertEquals(UserRegistActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        // registerPlayer writes the email, password and profile to the preferences TopActivity
        // reads. The second click on the same activity therefore takes the registered path.
        TestSupport.registerPlayer(top, "佐藤");
        top.findViewById(R.id.nextButton).performClick();
        assertEquals(VillageActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        // The registered path also finishes the title screen.
        assertTrue(top.isFinishing());
    }

    @Test
    public void musicButtonFlipsTheSettingAndItsImage() {
        TopActivity top = launch();
        ImageButton music = top.findViewById(R.id.musicButton);
        // getCreatedFromResId tells which drawable the button's image was made from. With no music
        // key stored yet, it is music_on.
        assertEquals(R.drawable.music_on, shadowOf(music.getDrawable()).getCreatedFromResId());
        music.performClick();
        // The setting is stored as the string "0" or "1" under music. The default "1" here would
        // also be read if nothing were written, so this check only passes because the click wrote
        // "0".
        assertEquals("0", TestSupport.prefs(top).getString("music", "1"));
        assertEquals(R.drawable.music_off, shadowOf(music.getDrawable()).getCreatedFromResId());
        music.performClick();
        assertEquals("1", TestSupport.prefs(top).getString("music", "1"));
        assertEquals(R.drawable.music_on, shadowOf(music.getDrawable()).getCreatedFromResId());
    }
}
