/*
 * Shows the login form and handles logging in, with a shortcut for a user already stored in
 * preferences: that user is recorded again and the screen switches straight to the device search
 * fragment. A login sends the trimmed email and password through the Api service. A response id of
 * 1 saves the email as the logged-in user and moves on. Any other id shows the server's message
 * and focuses the field that the message names. The login button and the Enter/Done action on the
 * password field both run the same runnable. Values given through setFragmentData before the view
 * is created prefill the two fields.
 */
package com.valrirel.miops.fragments.registerlogin;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrirel.miops.R;
import com.valrirel.miops.api.Api;
import com.valrirel.miops.api.Data;
import com.valrirel.miops.fragments.NavigationDrawerFragment;
import com.valrirel.miops.fragments.SearchDevicesFragment;
import com.valrirel.miops.fragments.single.FragmentBase;
import com.valrirel.miops.utils.AndroidUtils;
import com.valrirel.miops.utils.DeviceUtil;
import com.valrirel.miops.utils.MySP;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentLogin extends FragmentBase {

    /**
     * Prefill values set through setFragmentData before onCreateView runs; a null value leaves its
     * field as the layout defines it.
     */
    private String dataEmail;
    private String dataPassword;
    /**
     * Kept as a field so the button and the password field's editor action share one login
     * routine, which is built inside onCreateView.
     */
    private Runnable runnableLogin;

    /**
     * Passes an empty arguments bundle; prefill data is passed through setFragmentData instead.
     */
    public static FragmentLogin newInstance() {
        FragmentLogin fragmentLogin = new FragmentLogin();

        Bundle args = new Bundle();
        fragmentLogin.setArguments(args);

        fragmentLogin.setHasOptionsMenu(false);

        return fragmentLogin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If user logged in
        String loggedInAs = getMA().mySP.getString(MySP.LOGGED_IN_AS, null);
        // The shortcut runs before the view is inflated, but the method still inflates and returns
        // the view afterwards.
        if (loggedInAs != null) {
            setUserAndGo(loggedInAs);
        }

        View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);
        final ScrollView scrollView = (ScrollView) fragmentView.findViewById(R.id.scrollview1);
        final EditText editTextEmail = (EditText) fragmentView.findViewById(R.id.edittext_email);
        final EditText editTextPassword = (EditText) fragmentView.findViewById(R.id.edittext_password);
        final Button buttonLogin = (Button) fragmentView.findViewById(R.id.btn_login);
        final TextView textViewResetPassword = (TextView) fragmentView.findViewById(R.id.textview_reset_password);
        final TextView textViewRegistration = (TextView) fragmentView.findViewById(R.id.textview_registration);

        // Both fields scroll to the same target, taken from the email field: its top minus half
        // its height, so a top of 200 and a height of 80 give 160. The 300 is passed to
        // scrollToEdittext as its delay.
        final Runnable runnableScroll = new Runnable() {
            @Override
            public void run() {
                int OFFSET = editTextEmail.getHeight() / 2;
                int UP = editTextEmail.getTop() - OFFSET;
                int DELAY = 300;
                DeviceUtil.scrollToEdittext(scrollView, UP, DELAY);
            }
        };

        // Click listeners are set as well as focus listeners because tapping a field that already
        // has focus fires no focus change.
        editTextEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runnableScroll.run();
            }
        });

        editTextPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runnableScroll.run();
            }
        });

        editTextEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    runnableScroll.run();
                }
            }
        });

        editTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    runnableScroll.run();
                }
            }
        });

        runnableLogin = new Runnable() {
            @Override
            public void run() {

                // The keyboard is closed before the progress bar is shown and the request is sent.
                if (DeviceUtil.isKeyboardOpen(getActivity())) {
                    DeviceUtil.closeKeyboard(getActivity());
                }

                // The trimmed email is also the value stored as the logged-in user when login
                // succeeds.
                final String email = editTextEmail.getText().toString().trim();
                final String password = editTextPassword.getText().toString().trim();

                getMA().showProgressbar();

                Api.getTheServiceInstance().login("login", email, password).enqueue(new Callback<Data>() {
                    @Override
                    public void onResponse(final Call<Data> call, Response<Data> response) {
                        Log("login onResponse() response.isSuccessful(): " + response.isSuccessful() + ", response.code(): " + response.code());
                        getMA().hideProgressbar();
                        // An HTTP error code gets the same connection error message as a network
                        // failure.
                        if (!response.isSuccessful()) {
                            showInternetConnectionError();
                        } else {
                            // The body is used without a null check, and its message is always
                            // shown as a toast.
                            final Data dataResponse = response.body();
                            Log(dataResponse.toString());
                            String responseString = dataResponse.getResponseString();
                            showToast(responseString);
                            if (dataResponse.getResponseId() == 1) { // If login success
                                setUserAndGo(email);
                            } else {
                                // Matching is a case-sensitive substring test, and Email is tested
                                // first. If neither word appears, no field gets focus, but the
                                // scroll still runs.
                                if (responseString.contains("Email")) {
                                    DeviceUtil.focusEditText(getActivity(), editTextEmail);
                                } else if (responseString.contains("Password")) {
                                    DeviceUtil.focusEditText(getActivity(), editTextPassword);
                                }
                                runnableScroll.run();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<Data> call, Throwable t) {
                        // A network failure also hides the progress bar before showing the
                        // connection error.
                        Log("login error: " + t.getMessage());
                        getMA().hideProgressbar();
                        showInternetConnectionError();
                    }
                });
            }
        };

        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs once on the hardware Enter key, as it goes down, or on the Done action. It
                // returns false so the IME still handles the action, which can include hiding the
                // keyboard.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    runnableLogin.run();
                }
                return false;
            }
        });

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runnableLogin.run();
            }
        });

        textViewResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password resets are handled outside the app by opening the account web page
                // through AndroidUtils.openURL.
                AndroidUtils.openURL(getMA(), "https://www.miops.com/my-account/");
            }
        });

        textViewRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current trimmed email is handed to the register screen so that its email
                // field starts filled.
                FragmentRegister fragmentRegister = FragmentRegister.newInstance();
                fragmentRegister.setFragmentData(editTextEmail.getText().toString().trim());
                getMA().changeFragment(FragmentRegister.class, fragmentRegister);
            }
        });

        // Applies values from setFragmentData, such as the email and password sent back after a
        // successful registration.
        if (dataEmail != null) {
            editTextEmail.setText(dataEmail);
        }
        if (dataPassword != null) {
            editTextPassword.setText(dataPassword);
        }

        return fragmentView;
    }

    /**
     * Stores the user under both LOGGED_IN_AS and LOGGED_IN_AS_TEMP before asking the activity to
     * set the user and device. It then switches to SearchDevicesFragment, passing it the
     * navigation drawer fragment found by its id.
     */
    private void setUserAndGo(String user) {
        getMA().mySP.putString(MySP.LOGGED_IN_AS, user);
        getMA().mySP.putString(MySP.LOGGED_IN_AS_TEMP, user);
        getMA().requestSetUserAndDevice();
        getMA().changeFragment(SearchDevicesFragment.class, SearchDevicesFragment.newInstance((NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer)));
    }

    /**
     * Must be called before the view is created to have any effect; the values live only in
     * fields, not in the arguments bundle.
     */
    public void setFragmentData(String email, String password) {
        dataEmail = email;
        dataPassword = password;
    }

    /**
     * Back from the login screen exits the app after the base handling.
     */
    @Override
    public void onBack() {
        super.onBack();
        getMA().exitApp();
    }

}
