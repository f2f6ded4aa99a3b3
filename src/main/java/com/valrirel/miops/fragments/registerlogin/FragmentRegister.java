/*
 * Shows the registration form: name, surname, email, password, and a country picked in a
 * CountryPicker dialog that starts at the device's country. Registering sends the trimmed fields,
 * the country's ISO2 code (empty if none is set), the default locale as a BCP 47 language tag, and
 * "mobile" through the Api service. A response id of 1 opens a new login fragment prefilled with
 * the email and password. Any other id shows the server's message and focuses the field it names.
 * An email given through setFragmentData before the view is created prefills the email field.
 */
package com.valrirel.miops.fragments.registerlogin;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;
import com.valrirel.miops.R;
import com.valrirel.miops.api.Api;
import com.valrirel.miops.api.Data;
import com.valrirel.miops.fragments.single.FragmentBase;
import com.valrirel.miops.utils.AndroidUtils;
import com.valrirel.miops.utils.DeviceUtil;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentRegister extends FragmentBase {

    /**
     * Changed only through setCountry; it stays null until onCreateView applies the device
     * default.
     */
    private String countryISO2;
    /**
     * Kept as a field so its listener can dismiss it and the click handler can check whether it is
     * already showing.
     */
    private CountryPicker picker;
    /**
     * Email handed over from the login screen; null leaves the field untouched.
     */
    private String dataEmail = null;

    public static FragmentRegister newInstance() {
        FragmentRegister fragmentRegister = new FragmentRegister();
        Bundle args = new Bundle();
        fragmentRegister.setArguments(args);
        fragmentRegister.setHasOptionsMenu(false);
        return fragmentRegister;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.fragment_register, container, false);
        final EditText editTextName = (EditText) fragmentView.findViewById(R.id.edittext_name);
        final EditText editTextSurname = (EditText) fragmentView.findViewById(R.id.edittext_surname);
        final EditText editTextEmail = (EditText) fragmentView.findViewById(R.id.edittext_email);
        final EditText editTextPassword = (EditText) fragmentView.findViewById(R.id.edittext_password);
        final TextView textViewCountry = (TextView) fragmentView.findViewById(R.id.textview_country);
        final Button buttonRegister = (Button) fragmentView.findViewById(R.id.btn_register);
        final TextView textViewLogin = (TextView) fragmentView.findViewById(R.id.textview_login);

        // Set email from fragmentLogin
        if (dataEmail != null) {
            editTextEmail.setText(dataEmail);
        }

        // A new picker is built each time the view is created, with "Select Country" as its title.
        picker = CountryPicker.newInstance("Select Country");
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                setCountry(textViewCountry, name, code);
                picker.dismiss();
            }
        });
        // The country label and code start from the device's country; picking a country later
        // replaces both through the listener above.
        setCountry(textViewCountry, DeviceUtil.getDisplayCountry(getActivity()), DeviceUtil.getDeviceLocalISO2(getActivity()));
        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isAdded check stops repeated taps from showing the picker a second time
                // while it is open.
                if (!picker.isAdded()) {
                    picker.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "COUNTRY_PICKER");
                }
            }
        });

        final Runnable runnableRegister = new Runnable() {
            @Override
            public void run() {

                if (DeviceUtil.isKeyboardOpen(getActivity())) {
                    DeviceUtil.closeKeyboard(getActivity());
                }

                // The progress bar appears before the fields are read and the request is built.
                getMA().showProgressbar();

                String name = editTextName.getText().toString().trim();
                String surname = editTextSurname.getText().toString().trim();
                String email = editTextEmail.getText().toString().trim();
                String password = editTextPassword.getText().toString().trim();
                String countryCode;
                // A null code is sent as an empty string, never as null.
                if (countryISO2 != null) {
                    countryCode = countryISO2;
                } else {
                    countryCode = "";
                }

                // Arguments in order: the "register" action, the four trimmed fields, the country
                // code, the default locale's language tag and the "mobile" marker.
                Api.getTheServiceInstance()
                        .register("register", name, surname, email, password, countryCode, AndroidUtils.toBcp47Language(Locale.getDefault()), "mobile")

                        .enqueue(new Callback<Data>() {
                            @Override
                            public void onResponse(Call<Data> call, Response<Data> response) {
                                Log("register onResponse() response.isSuccessful(): " + response.isSuccessful() + ", response.code(): " + response.code());
                                getMA().hideProgressbar();
                                if (!response.isSuccessful()) {
                                    showInternetConnectionError();
                                } else {
                                    final Data dataResponse = response.body();
                                    Log(dataResponse.toString());
                                    String responseString = dataResponse.getResponseString();
                                    showToast(responseString);
                                    // Any response id other than 1 is treated as a failure.
                                    if (dataResponse.getResponseId() == 1) { // If register success
                                        FragmentLogin fragmentLogin = FragmentLogin.newInstance();
                                        // Hands over the fields' current text so the new login
                                        // fragment opens with both email and password filled.
                                        fragmentLogin.setFragmentData(editTextEmail.getText().toString(), editTextPassword.getText().toString());
                                        getMA().changeFragment(FragmentLogin.class, fragmentLogin);
                                    } else {
                                        // The first match wins, in the order Surname, Name, Email,
                                        // Password. The test is a case-sensitive substring check,
                                        // and if nothing matches, focus stays where it is.
                                        if (responseString.contains("Surname")) {
                                            DeviceUtil.focusEditText(getActivity(), editTextSurname);
                                        } else if (responseString.contains("Name")) {
                                            DeviceUtil.focusEditText(getActivity(), editTextName);
                                        } else if (responseString.contains("Email")) {
                                            DeviceUtil.focusEditText(getActivity(), editTextEmail);
                                        } else if (responseString.contains("Password")) {
                                            DeviceUtil.focusEditText(getActivity(), editTextPassword);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Data> call, Throwable t) {
                                Log("register error: " + t.getMessage());
                                showInternetConnectionError();
                                getMA().hideProgressbar();
                            }
                        });
            }
        };

        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs on the hardware Enter key as it goes down or on the Done action. It returns
                // false so the IME still handles the action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    runnableRegister.run();
                }
                return false;
            }
        });

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runnableRegister.run();
            }
        });

        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a fresh login fragment with no prefill, so its stored-user check runs
                // again.
                FragmentLogin fragmentLogin = FragmentLogin.newInstance();
                getMA().changeFragment(FragmentLogin.class, fragmentLogin);
            }
        });

        return fragmentView;
    }

    /**
     * Must be called before the view is created; the value lives only in a field.
     */
    public void setFragmentData(String email) {
        dataEmail = email;
    }

    /**
     * Stores the ISO2 code for the request and shows the name after the country label string and
     * ": ". For example, the name "France" is shown as the label followed by ": France".
     */
    private void setCountry(TextView textView, String name, String code) {
        countryISO2 = code;
        textView.setText(getString(R.string.country) + ": " + name);
    }

    /**
     * Back from the register screen exits the app rather than returning to login.
     */
    @Override
    public void onBack() {
        super.onBack();
        getMA().exitApp();
    }

}
