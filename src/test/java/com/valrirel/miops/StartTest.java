package com.valrirel.miops;

import static org.junit.Assert.assertTrue;

import com.valrirel.miops.fragments.SearchDevicesFragment;
import com.valrirel.miops.fragments.registerlogin.FragmentLogin;

import org.junit.Test;

/** Job 1: the app starts on the login screen, or on device search when someone is logged in. */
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
}
