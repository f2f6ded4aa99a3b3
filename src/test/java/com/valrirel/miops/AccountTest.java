/*
 * Drives the login and register screens of a started MainActivity against the shared API server
 * from AppTest. Tests type into fields by view id and submit. They then wait for the toast
 * carrying the server's answer before checking the shown fragment, the focused field and what MySP
 * stores. Accounts for the login tests are created straight through Api, not through the register
 * screen.
 */
package com.valrirel.miops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mukesh.countrypicker.CountryPicker;
import com.valrirel.miops.api.Api;
import com.valrirel.miops.fragments.SearchDevicesFragment;
import com.valrirel.miops.fragments.registerlogin.FragmentLogin;
import com.valrirel.miops.fragments.registerlogin.FragmentRegister;
import com.valrirel.miops.utils.MySP;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Locale;

/** Registering, logging in and out, and how both screens answer the server's refusals. */
public class AccountTest extends AppTest {

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks the button and waits for the server's answer, shown as a toast. */
    private void submit(int button, String expectedToast) {
        view(button).performClick();
        // Polls until the latest toast has exactly this text; any other or no toast ends in
        // waitFor's ten-second timeout.
        waitFor(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void openRegister(String email) {
        start();
        type(R.id.edittext_email, email);
        // The email is typed on the login screen before switching, so the register screen can be
        // checked for carrying it over.
        view(R.id.textview_registration).performClick();
        idle();
        assertTrue(shown() instanceof FragmentRegister);
    }

    @Test
    public void registerPicksTheCountryAndOpensLoginFilledIn() {
        openRegister("ann@example.com");
        assertEquals("ann@example.com", text(R.id.edittext_email));

        view(R.id.textview_country).performClick();
        idle();
        CountryPicker picker = (CountryPicker) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView countries = (ListView) picker.getView();
        // The country is matched by its display name in the default locale, not by a fixed string.
        String germany = new Locale("", "DE").getDisplayCountry();
        for (int i = 0; i < countries.getCount(); i++) {
            if (germany.equals(countries.getItemAtPosition(i))) {
                // Clicks every row whose text matches; the loop doesn't stop at the first.
                countries.performItemClick(null, i, i);
            }
        }
        idle();
        // Picking a country sets the label to "<country>: <name>" and removes the picker.
        assertEquals(activity.getString(R.string.country) + ": " + germany, text(R.id.textview_country));
        assertFalse(picker.isAdded());

        type(R.id.edittext_name, "Ann");
        type(R.id.edittext_surname, "Lee");
        type(R.id.edittext_password, "secret");
        // A successful registration shows the login screen with email and password filled in.
        submit(R.id.btn_register, "Registration successful");
        assertTrue(shown() instanceof FragmentLogin);
        assertEquals("ann@example.com", text(R.id.edittext_email));
        assertEquals("secret", text(R.id.edittext_password));
    }

    @Test
    public void registerFocusesTheFieldThatTheServerNames() {
        openRegister("");
        // Each row leaves one field empty or malformed. The server's refusal must focus that field
        // and keep the register screen. View ids are kept as strings and parsed back.
        String[][] cases = {
                // name, surname, email, password, the server's message, the field it names
                {"Ann", "", "bo@example.com", "pw", "Surname is required", "" + R.id.edittext_surname},
                {"", "Lee", "bo@example.com", "pw", "Name is required", "" + R.id.edittext_name},
                {"Ann", "Lee", "bo-at-example", "pw", "Email is not valid", "" + R.id.edittext_email},
                {"Ann", "Lee", "bo@example.com", "", "Password is required", "" + R.id.edittext_password}};
        // All four fields are retyped each round, so one case's input doesn't carry into the next.
        for (String[] c : cases) {
            type(R.id.edittext_name, c[0]);
            type(R.id.edittext_surname, c[1]);
            type(R.id.edittext_email, c[2]);
            type(R.id.edittext_password, c[3]);
            submit(R.id.btn_register, c[4]);
            assertTrue(c[4], view(Integer.parseInt(c[5])).isFocused());
            assertTrue(shown() instanceof FragmentRegister);
        }
    }

    private static void registerAccount(String email, String password) throws IOException {
        // execute() blocks until the server answers; a response id of 1 is taken as success.
        assertEquals(1, (int) Api.getTheServiceInstance()
                .register("register", "Cy", "Ng", email, password, "DE", "en-US", "mobile").execute().body().getResponseId());
    }

    @Test
    public void logInReachesSearchAndStoresTheUserThenLogOutReturnsToLogin() throws IOException {
        registerAccount("cy@example.com", "pass1");
        start();
        // The surrounding spaces check trimming: both stored keys must hold the bare address.
        type(R.id.edittext_email, " cy@example.com ");
        type(R.id.edittext_password, "pass1");
        submit(R.id.btn_login, "Login successful");
        assertTrue(shown() instanceof SearchDevicesFragment);
        MySP sp = new MySP(app);
        assertEquals("cy@example.com", sp.getString(MySP.LOGGED_IN_AS, null));
        assertEquals("cy@example.com", sp.getString(MySP.LOGGED_IN_AS_TEMP, null));
        // The server must get a setUserAndDevice form with this email; it arrives on the server's
        // thread, hence waitFor.
        waitFor(() -> SERVER.received("setUserAndDevice").stream().anyMatch(form -> "cy@example.com".equals(form.get("email"))));

        // Logging out from the drawer must show login and clear LOGGED_IN_AS.
        openMenu("Log out");
        assertTrue(shown() instanceof FragmentLogin);
        assertNull(sp.getString(MySP.LOGGED_IN_AS, null));
    }

    @Test
    public void logInRefusalsShowTheMessageAndFocusTheField() throws IOException {
        registerAccount("di@example.com", "right");
        start();
        String[][] cases = {
                // email, password, the server's message, the field it names
                {"di@example.com", "wrong", "Password is wrong", "" + R.id.edittext_password},
                {"nobody@example.com", "right", "Email is not registered", "" + R.id.edittext_email}};
        for (String[] c : cases) {
            type(R.id.edittext_email, c[0]);
            type(R.id.edittext_password, c[1]);
            submit(R.id.btn_login, c[2]);
            assertTrue(c[2], view(Integer.parseInt(c[3])).isFocused());
            assertTrue(shown() instanceof FragmentLogin);
            // A refused login must store no user.
            assertNull(new MySP(app).getString(MySP.LOGGED_IN_AS, null));
        }
    }
}
