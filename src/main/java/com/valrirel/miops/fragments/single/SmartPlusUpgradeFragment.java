/*
 * Checks with a remote service whether a device qualifies for an upgrade, then shows one of four
 * result screens. The device id comes from newInstance and is kept in a static field. onCreateView
 * binds the views, hides the activity's action bar, sends the request and wires the back button.
 * The asynchronous Retrofit callback maps the response to a status code for uiProcess, which sets
 * the icon, texts, coupon area and the general button's action. The views must be bound before the
 * request is sent, because both callback paths write to them.
 */
package com.valrirel.miops.fragments.single;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrirel.miops.R;
import com.valrirel.miops.api.Api;
import com.valrirel.miops.api.Data;
import com.valrirel.miops.utils.MySP;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmartPlusUpgradeFragment extends FragmentBase {

    ImageView mainIcon;
    TextView primaryText;
    TextView secondaryText;
    RelativeLayout generalButton;
    TextView buttonText;
    TextView couponCode;
    ImageView backButton;
    RelativeLayout couponCodeArea;
    RelativeLayout copyButton;
    /**
     * Static, so every instance shares it and the latest newInstance call decides which id
     * smartUpdateControl sends; a later instance built with the plain constructor keeps the
     * previous id.
     */
    private static String deviceId;
    ProgressBar progressBar;
    LinearLayout mainContainer;


    /**
     * The id is stored in the static field rather than in the arguments Bundle, which stays empty.
     */
    public static SmartPlusUpgradeFragment newInstance(String deviceId) {
        SmartPlusUpgradeFragment fragment = new SmartPlusUpgradeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(false);
        SmartPlusUpgradeFragment.deviceId = deviceId;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_plus_upgrade, container, false);
        // This must run before smartUpdateControl, because the callback reads fields such as
        // progressBar and couponCode that are set here.
        prepareView(view);

        final ActionBar actionBar = getActivity().getActionBar();
        // The action bar stays hidden until the user taps the back button, whose listener calls
        // show on this same instance.
        actionBar.hide();

        smartUpdateControl();

        backButtonProcess(actionBar);

        return view;
    }

    private void smartUpdateControl() {
        // An empty string is sent when no value is stored under LOGGED_IN_AS_TEMP.
        String loggedInAs = getMA().mySP.getString(MySP.LOGGED_IN_AS_TEMP, "");
        Call<Data> call = Api.getTheServiceInstance().smartUpgrade("smartUpgrade", deviceId, loggedInAs);
        // enqueue returns at once; on Android, Retrofit delivers onResponse and onFailure on the
        // main thread, so they can touch the views directly.
        call.enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                // All three checks must pass; any other outcome, including an HTTP error code,
                // goes to uiProcess with status 4, which falls through to the generic error
                // branch.
                if (response.body() != null && response.isSuccessful() && response.body().getResponseId() != null) {
                    // A null response string becomes "" before it reaches uiProcess; for example,
                    // id 3 with string "Not eligible" shows that text as the main message and
                    // hides the button.
                    uiProcess(response.body().getResponseId(), response.body().getResponseString() != null ? response.body().getResponseString() : "");
                    couponCode.setText(response.body().getResponseString());
                } else {
                    uiProcess(4, "");
                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                // The fragment may have been removed before the call failed, and getActivity would
                // then be unusable for the Toast, so it returns early.
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Service Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void prepareView(View view) {
        primaryText = (TextView) view.findViewById(R.id.smart_plus_text_area_main);
        secondaryText = (TextView) view.findViewById(R.id.smart_plus_text_area_secondary);
        mainIcon = (ImageView) view.findViewById(R.id.smart_plus_status_icon);
        backButton = (ImageView) view.findViewById(R.id.smart_plus_iv_back_button);
        copyButton = (RelativeLayout) view.findViewById(R.id.smart_plus_copy_button);
        generalButton = (RelativeLayout) view.findViewById(R.id.smart_plus_general_button);
        buttonText = (TextView) view.findViewById(R.id.smart_plus_general_button_text);
        couponCode = (TextView) view.findViewById(R.id.smart_plus_discount_coupon_code);
        couponCodeArea = (RelativeLayout) view.findViewById(R.id.rl_coupon_code_area);
        mainContainer = (LinearLayout) view.findViewById(R.id.ll_coupon_code_main_area);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_smart_upgrade);


        primaryText.setTypeface(Typeface.create("MyriadPro", Typeface.NORMAL));
        secondaryText.setTypeface(Typeface.create("MyriadPro", Typeface.NORMAL));

    }

    //uiControl
    private void uiProcess(int status, String str) {
        // Both steps run for every status: the content appears and the spinner goes away before
        // the branch below picks the icon, texts and button.
        mainContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Status 1 keeps the coupon area visible, as laid out, and gives the general and copy
        // buttons their click actions.
        if (status == 1) {
            mainIcon.setImageResource(R.drawable.success);
            primaryText.setVisibility(View.VISIBLE);
            buttonText.setText(R.string.smart_plus_coupon_success_button_text);

            generalButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.vendor.example/products/smart"));
                    startActivity(intent);
                }


            });

            copyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The copied text is whatever couponCode shows when the button is pressed,
                    // which onResponse set from the response string.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Vendor", couponCode.getText().toString());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity(), "Copied", Toast.LENGTH_SHORT).show();
                }
            });


        } else if (status == 2) {
            // Status 2 shows the server's string as the main message and hides the coupon area.
            // The button replaces this fragment with a fresh one, which repeats the request using
            // the still-set static deviceId.
            mainIcon.setImageResource(R.drawable.error);
            secondaryText.setVisibility(View.GONE);
            couponCodeArea.setVisibility(View.GONE);
            buttonText.setText(R.string.smart_plus_coupon_failure_button_text);
            primaryText.setText(str);

            generalButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getMA().changeFragment(SmartPlusUpgradeFragment.class, new SmartPlusUpgradeFragment());
                }
            });

        } else if (status == 3) {
            // Status 3 matches status 2 but hides the general button, so the screen offers no
            // action.
            mainIcon.setImageResource(R.drawable.exclamation);
            secondaryText.setVisibility(View.GONE);
            couponCodeArea.setVisibility(View.GONE);
            generalButton.setVisibility(View.GONE);
            primaryText.setText(str);
        } else {
            // Any status other than 1, 2 or 3 ends here, including the 4 that onResponse uses for
            // an unusable response.
            mainIcon.setVisibility(View.GONE);
            primaryText.setText("Service Error");
            secondaryText.setVisibility(View.GONE);
            couponCodeArea.setVisibility(View.GONE);
            generalButton.setVisibility(View.GONE);
        }


    }


    //this function shows the action bar, opens the navigation drawer and hides the back button when the user clicks it
    private void backButtonProcess(final ActionBar actionBar) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionBar.show();
                getMA().mNavigationDrawerFragment.mDrawerLayout.openDrawer(getMA().mNavigationDrawerFragment.mFragmentContainerView);
                // After one tap the button hides itself, so it cannot be tapped again until the
                // view is created anew.
                backButton.setVisibility(View.GONE);

            }
        });
    }


}
