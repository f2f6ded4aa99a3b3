/*
 * Toggles a trigger on and off with each tap on a button. The state is kept in a static flag, so
 * it outlives any one view or instance. Switching on writes to the Bluetooth LE service, shows a
 * counter and starts TimerUtils. Switching off writes again, stops the counter and fades it out.
 * The button's pressed look is set by hand to match the flag.
 */
package com.valrirel.miops.fragments.single;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.utils.TimerUtils;

import java.util.Timer;

/**
 * Fragment with a button that toggles the trigger on and off with each tap.
 */
public class PressNLockFragment extends Fragment {
    /**
     * Static and shared by all instances, so a recreated screen still knows the trigger is on.
     */
    private static boolean isSwitchedOn = false;
    /**
     * A fresh Timer is created on each switch-off because a cancelled java.util.Timer cannot be
     * reused.
     */
    private Timer timer = new Timer();
    private TimerUtils timerUtils;
    private MainActivity mainActivity;

    public PressNLockFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Creates a new press-and-lock fragment.
     *
     * @return the press-and-lock fragment
     */
    public static PressNLockFragment newInstance() {
        PressNLockFragment fragment = new PressNLockFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frg_single_pressnlock, container, false);

        final Button btn = (Button) rootView.findViewById(R.id.tuner_btn);
        final TextView tv = (TextView) rootView.findViewById(R.id.tvSayac2);
        tv.setVisibility(View.INVISIBLE);
        // Counter shown only while switched on; TimerUtils starts it from 0.
        timerUtils = new TimerUtils(tv, 0);
        // The switch state outlives the screen, so a new button shows it.
        btn.setPressed(isSwitchedOn);

        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event acts, so each tap flips the state once regardless of when
                // the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isSwitchedOn) {
                        btn.setPressed(false);
                        isSwitchedOn = false;
                        // Goes through the hosting MainActivity's Bluetooth LE service, as the
                        // switch-on branch does.
                        String results = ((MainActivity) getActivity()).getBluetoothLeService().writeCharacteristic(new byte[]{});
                        Toast toast = Toast.makeText(mainActivity, results, Toast.LENGTH_SHORT);
                        timer = new Timer();
                        timerUtils.stop();
                        // The fade uses the application context from the activity captured in
                        // onAttach; once it ends, the listener hides the counter.
                        Animation animation = AnimationUtils.loadAnimation(mainActivity.getApplicationContext(), R.anim.a);
                        tv.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                tv.setVisibility(View.INVISIBLE);
                                tv.setVisibility(View.GONE);
                                tv.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } else {
                        btn.setPressed(true);
                        isSwitchedOn = true;
                        // Counter becomes visible and starts timing as the trigger goes on.
                        String results = ((MainActivity) getActivity()).getBluetoothLeService().writeCharacteristic(new byte[]{});
                        Toast toast = Toast.makeText(getActivity(), results, Toast.LENGTH_SHORT);
                        tv.setVisibility(View.VISIBLE);
                        timerUtils.start();
                        timer.cancel();
                    }
                }
                // Returning true consumes every event, so the button's default handling never
                // resets the pressed state that setPressed maintains.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for the toast and animation calls in the touch handler.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the current Timer when the fragment is destroyed; isSwitchedOn is left as it is.
        timer.cancel();
    }


}
