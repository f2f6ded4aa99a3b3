package com.valrirel.miops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;

import com.valrirel.miops.fragments.SearchDevicesFragment;
import com.valrirel.miops.fragments.registerlogin.FragmentLogin;
import com.valrirel.miops.fragments.scenario.ScenarioFragment;
import com.valrirel.miops.fragments.single.CableReleaseFragment;
import com.valrirel.miops.fragments.single.DiyFragment;
import com.valrirel.miops.fragments.single.FragmentBulbRampingTimelapse;
import com.valrirel.miops.fragments.single.HdrFragment;
import com.valrirel.miops.fragments.single.LaserFragment;
import com.valrirel.miops.fragments.single.LightningFragment;
import com.valrirel.miops.fragments.single.PressNHoldFragment;
import com.valrirel.miops.fragments.single.PressNLockFragment;
import com.valrirel.miops.fragments.single.SoundFragment;
import com.valrirel.miops.fragments.single.TimedReleaseFragment;
import com.valrirel.miops.fragments.single.TimelapseFragment;

import org.junit.Test;

import java.util.Arrays;

/** The app starts on the login screen, or on device search when someone is logged in; the drawer opens every screen. */
public class StartTest extends AppTest {

    @Test
    public void startsOnTheLoginScreen() {
        start();
        assertTrue(shown() instanceof FragmentLogin);
    }

    @Test
    public void startsOnDeviceSearchWhenLoggedIn() {
        startLoggedIn("someone@example.com");
        assertTrue(shown() instanceof SearchDevicesFragment);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        start();
        assertEquals(Arrays.asList("Search devices", "Scenario", "Lightning", "Sound", "Laser", "Timelapse", "HDR", "DIY",
                "Bulb ramping timelapse", "Timed release", "Cable release", "Press and hold", "Press and lock",
                "Mobile dongle", "Log out"), menuTitles());
        Class[] screens = {SearchDevicesFragment.class, ScenarioFragment.class, LightningFragment.class, SoundFragment.class,
                LaserFragment.class, TimelapseFragment.class, HdrFragment.class, DiyFragment.class,
                FragmentBulbRampingTimelapse.class, TimedReleaseFragment.class, CableReleaseFragment.class,
                PressNHoldFragment.class, PressNLockFragment.class};
        for (int i = 0; i < screens.length; i++) {
            openMenu(menuTitles().get(i));
            Fragment shown = shown();
            assertEquals(screens[i], shown.getClass());
            assertTrue(shown.getView().getVisibility() == View.VISIBLE);
        }
    }
}
