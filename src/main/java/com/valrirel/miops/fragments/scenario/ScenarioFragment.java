/*
 * Lets the user build three scenarios of five steps each and sends the scenario on the last
 * activated tab to a Bluetooth LE device as one byte packet. The step lists and the active-tab
 * index are static, so the static preference helpers and every view read and replace the same
 * lists. Start runs three checks in order, packs a nine-byte header plus 20 bytes per non-empty
 * step, writes it through the activity's Bluetooth service and then clears all approvals. Device
 * replies that start with 'A' are decoded into a scenario page and a step count, which approve
 * that many leading steps. An audio service is bound in onCreateView and released in onDestroy,
 * and its shutter is closed before each send or stop.
 */
package com.valrirel.miops.fragments.scenario;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.arrayadapters.ScenarioStepsListAdapter;
import com.valrirel.miops.async.LoadTabAsync;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.customview.scenariolistview.ExpandedListView;
import com.valrirel.miops.listeners.TabActivityListener;
import com.valrirel.miops.listeners.TabClickListener;
import com.valrirel.miops.services.AudioCameraControlService;
import com.valrirel.miops.services.BluetoothLeService;
import com.valrirel.miops.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts three scenario tabs, each a list of five steps. The step lists, active tab and button are
 * static, so every instance and the static preference helpers share them.
 */
public class ScenarioFragment extends Fragment {

    public interface ScenarioCommitCallbacks {
        public void onScenarioStepCommit(JSONObject summary);
    }

    private static Button btnFake;

    public interface ScenarioRollbackCallbacks {
        public void onScenarioStepRollback();
    }

    private ExpandedListView listView;
    private TabRelativeLayout scenario_1;
    private TabRelativeLayout scenario_2;
    private TabRelativeLayout scenario_3;
    private static int lastActiveTab = 1;
    private TabClickListener tabClickListener;
    /**
     * Arrays.asList gives a fixed-size list of exactly five slots: set works but add or remove
     * throws, so the five-step length holds until readFromPreferences replaces the list.
     */
    private static List<Step> stepList_1 = Arrays.asList(new Step[]{new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep()});
    private static List<Step> stepList_2 = Arrays.asList(new Step[]{new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep()});
    private static List<Step> stepList_3 = Arrays.asList(new Step[]{new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep()});
    /**
     * Decremented only by getAndDecreaseWaitTime.
     */
    private final AtomicInteger countDown = new AtomicInteger();
    private AudioCameraControlService mBoundService;
    /**
     * Set by doBindService and onServiceConnected, and cleared only by doUnbindService, so a
     * service disconnect leaves it true and the later unbind still runs.
     */
    private boolean mIsBound;

    /**
     * Stores fake in a static field, so the most recent call wins for every instance; the service
     * is bound through the hosting activity, not ctx.
     */
    public static ScenarioFragment newInstance(Context ctx, Button fake) {
        ScenarioFragment fragment = new ScenarioFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        btnFake = fake;
        return fragment;
    }

    public ScenarioFragment() {
    }

    /**
     * Gives each tab an index of 1, 2 or 3, the values lastActiveTab can take, and the static list
     * it shows. All three tabs share one listener that records which tab was activated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.valrirel.miops.R.layout.frg_scenario_main, container, false);
        View indicator = v.findViewById(com.valrirel.miops.R.id.tab_indicator);
        scenario_1 = (TabRelativeLayout) v.findViewById(com.valrirel.miops.R.id.tab_scenario_1);
        scenario_1.setIndex(1);
        scenario_1.setList(stepList_1);
        scenario_2 = (TabRelativeLayout) v.findViewById(com.valrirel.miops.R.id.tab_scenario_2);
        scenario_2.setIndex(2);
        scenario_2.setList(stepList_2);
        scenario_3 = (TabRelativeLayout) v.findViewById(com.valrirel.miops.R.id.tab_scenario_3);
        scenario_3.setIndex(3);
        scenario_3.setList(stepList_3);
        listView = (ExpandedListView) v.findViewById(com.valrirel.miops.R.id.list);

        tabClickListener = new TabClickListener(indicator, new TabRelativeLayout[]{scenario_1, scenario_2, scenario_3}, listView, inflater, getFragmentManager());
        scenario_1.setTabActivityListener(listTabActivityListener);
        scenario_2.setTabActivityListener(listTabActivityListener);
        scenario_3.setTabActivityListener(listTabActivityListener);
        handleButtons(v);
        doBindService();

        return v;
    }

    /**
     * Both handlers close the bound service's shutter before anything else.
     */
    private void handleButtons(View v) {
        Button btnStart = (Button) v.findViewById(com.valrirel.miops.R.id.start_btn);
        Button btnStop = (Button) v.findViewById(com.valrirel.miops.R.id.stop_btn);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                // A non-null message means a check failed; the dialog only reports it and nothing
                // is sent.
                String errMessage = validateScenario();
                if (errMessage != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Invalid Scenario!");
                    builder.setMessage(errMessage)
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    byte[] data = getDataForSend();
                    Logger.debug(data);
                    BluetoothLeService service = ((MainActivity) getActivity()).getBluetoothLeService();
                    String message = service.writeCharacteristic(data);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    // Clears every approval in all three scenarios so that only approvals from the
                    // device's coming replies show in the list.
                    unApproveAll();
                    ((ScenarioStepsListAdapter) listView.getAdapter()).refreshData();
                }
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                // Same leading byte as the start packet; the length byte is 0 because data[1]
                // counts the bytes after the first two, and this packet has none.
                byte[] stopData = new byte[2];
                stopData[0] = 88;
                stopData[1] = 0;
                BluetoothLeService service = ((MainActivity) getActivity()).getBluetoothLeService();
                if (service != null) {
                    String message = service.writeCharacteristic(stopData);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void unApproveAll() {
        for (Step step : stepList_1) {
            step.unapprove();
        }
        for (Step step : stepList_2) {
            step.unapprove();
        }
        for (Step step : stepList_3) {
            step.unapprove();
        }
    }

    /**
     * Keeps a handle to the service so that stopSound and playSound can reach it; both do nothing
     * while the handle is null.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((AudioCameraControlService.AudioCameraBinder) service).getService();
            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    private void doBindService() {
        // Binds through the application context, so the binding is not tied to the hosting
        // activity's lifetime; mIsBound is set at once, so an unbind before the connection
        // completes still releases it.
        mIsBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), AudioCameraControlService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (mIsBound) {
            getActivity().getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Worked example: three steps on tab 2 give a 69-byte array with data[1] = 67 and data[3] = 1.
     * A full five-step scenario gives 109 bytes and a length byte of 107, so the value fits in a
     * signed byte.
     */
    private byte[] getDataForSend() {
        Logger.debug("Last Active Tab: " + lastActiveTab);
        // Tabs are numbered from 1 and the device byte from 0, so tab 3 is sent as 2.
        int rollbackMode = lastActiveTab - 1;
        FullStep[] scenarioSteps = getScenarioElements();
        int count = scenarioSteps.length;
        // header, length, 'C', tab index, "SETUP", then 20 bytes per step
        byte[] data = new byte[20 * count + 9];
        data[0] = 88;
        data[1] = (byte) (data.length - 2);

        data[2] = 67;
        data[3] = (byte) rollbackMode;
        data[4] = 83;
        data[5] = 69;
        data[6] = 84;
        data[7] = 85;
        data[8] = 80;

        // Each step gets a 20-byte slot, starting from 8 and moving on by 20.
        int index = 8;

        for (FullStep sc : scenarioSteps) {
            if (sc.isEmpty()) {
                break;
            }
            sc.appendCData(data, index);
            index += 20;
        }

        return data;
    }

    /**
     * The order matters: validateDelay reads the last element, so the empty case has to be
     * rejected before it runs. Returns the first failing message, or null when all three checks
     * pass.
     */
    private String validateScenario() {
        String message;
        message = validateCount();
        if (message != null) return message;
        message = validateTimelapse();
        if (message != null) return message;
        message = validateDelay();
        return message;
    }

    private String validateDelay() {
        FullStep[] steps = getScenarioElements();
        // steps has at least one element here because validateCount already returned null.
        FullStep lastStep = steps[steps.length - 1];
        if (lastStep.getName().equals("Delay")) {
            return "The last step can not be Delay.";
        }
        return null;
    }

    private String validateTimelapse() {
        FullStep[] steps = getScenarioElements();
        for (int i = 0; i < steps.length; i++) {
            FullStep s = steps[i];
            try {
                if (s.getName().equals("Timelapse")) {
                    // The limit is compared as text, so only the exact string "0" fails. A missing
                    // limit key throws JSONException, which is logged, and that step then counts
                    // as valid.
                    if (s.getDetails().getString("limit").equals("0")) {
                        return "Scenario step #" + (i + 1) + " Timelapse Frame Limit must not be 0.";
                    }
                }
            } catch (JSONException e) {
                Logger.error("Error on limit query", e);
            }
        }
        return null;
    }

    private String validateCount() {
        FullStep[] steps = getScenarioElements();
        if (steps.length > 0) {
            return null;
        } else {
            return "Empty scenario is not allowed.";
        }
    }

    /**
     * Returns only the non-empty steps of the active tab's list, in list order, so an empty slot
     * between two steps is skipped rather than sent. Any lastActiveTab outside 1 to 3 falls back
     * to the first scenario. Each non-empty step must be a FullStep, or the cast throws.
     */
    private FullStep[] getScenarioElements() {
        List<Step> list;
        switch (lastActiveTab) {
            case 1:
                list = stepList_1;
                break;
            case 2:
                list = stepList_2;
                break;
            case 3:
                list = stepList_3;
                break;
            default:
                list = stepList_1;
        }
        List<FullStep> result = new ArrayList<FullStep>(5);
        for (Step step : list) {
            if (!step.isEmpty()) {
                result.add((FullStep) step);
            }
        }
        return result.toArray(new FullStep[result.size()]);
    }

    /**
     * Clears approvals first, then reloads the tab that was last active. Because lastActiveTab is
     * static, a recreated fragment reopens on the scenario that Start would send.
     */
    @Override
    public void onResume() {
        LoadTabAsync task;
        unApproveAll();
        switch (lastActiveTab) {
            case 1:
                task = new LoadTabAsync(tabClickListener, scenario_1);
                break;
            case 2:
                task = new LoadTabAsync(tabClickListener, scenario_2);
                break;
            case 3:
                task = new LoadTabAsync(tabClickListener, scenario_3);
                break;
            default:
                task = new LoadTabAsync(tabClickListener, scenario_1);
        }
        task.execute();
        super.onResume();
    }

    /**
     * Does nothing when any scenario already holds a non-empty step, so steps in memory are never
     * overwritten by stored ones. A missing key reads as "[]", which becomes five EmptySteps.
     */
    public static void readFromPreferences(MainActivity act) throws JSONException {
        Logger.debug("Reading from preferences!");
        if (hasStep(stepList_1) || hasStep(stepList_2) || hasStep(stepList_3)) {
            Logger.debug("Read cancelled!");
            return;
        }
        SharedPreferences sharedPreferences = act.getSharedPreferences(act.getString(com.valrirel.miops.R.string.scenario_pref), Context.MODE_PRIVATE);
        String storedScenarios1 = sharedPreferences.getString(act.getString(com.valrirel.miops.R.string.scenario_pref_1), "[]");
        String storedScenarios2 = sharedPreferences.getString(act.getString(com.valrirel.miops.R.string.scenario_pref_2), "[]");
        String storedScenarios3 = sharedPreferences.getString(act.getString(com.valrirel.miops.R.string.scenario_pref_3), "[]");
        JSONArray data1 = new JSONArray(storedScenarios1);
        JSONArray data2 = new JSONArray(storedScenarios2);
        JSONArray data3 = new JSONArray(storedScenarios3);
        stepList_1 = jsonToStepList(data1);
        stepList_2 = jsonToStepList(data2);
        stepList_3 = jsonToStepList(data3);
    }

    private static boolean hasStep(List<Step> list) {
        for (Step step : list) {
            if (!step.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty array must hold at least five elements, because JSONArray.get throws
     * JSONException for a missing index. Elements after the fifth are ignored.
     */
    private static List<Step> jsonToStepList(JSONArray data) throws JSONException {
        if (data.length() == 0) {
            return Arrays.asList(new Step[]{new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep(), new EmptyStep()});
        }
        List<Step> result = new ArrayList<Step>(5);
        for (int i = 0; i < 5; i++) {
            // Elements are stored as JSON strings, not objects (see stepListToJSONArray), so each
            // one is parsed again from its text.
            JSONObject obj = new JSONObject(data.get(i).toString());
            result.add(FullStep.stepFromJson(obj));
        }
        return result;
    }

    /**
     * apply() commits the edit to memory at once and writes it to disk in the background, and it
     * reports no failure.
     */
    public static void saveToPreferences(MainActivity act) throws JSONException {
        Logger.debug("Writing to preferences!");
        SharedPreferences sharedPreferences = act.getSharedPreferences(act.getString(com.valrirel.miops.R.string.scenario_pref), Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sharedPreferences.edit();

        JSONArray scenarioSteps1 = stepListToJSONArray(stepList_1);
        JSONArray scenarioSteps2 = stepListToJSONArray(stepList_2);
        JSONArray scenarioSteps3 = stepListToJSONArray(stepList_3);

        ed.putString(act.getString(com.valrirel.miops.R.string.scenario_pref_1), scenarioSteps1.toString());
        ed.putString(act.getString(com.valrirel.miops.R.string.scenario_pref_2), scenarioSteps2.toString());
        ed.putString(act.getString(com.valrirel.miops.R.string.scenario_pref_3), scenarioSteps3.toString());

        ed.apply();
    }

    private static JSONArray stepListToJSONArray(List<Step> list) throws JSONException {
        JSONArray result = new JSONArray();
        for (Step step : list) {
            JSONObject stepObj = step.toJson();
            // Puts the step's JSON text rather than the object, which is why jsonToStepList parses
            // each element back from its string.
            result.put(stepObj.toString());
        }
        Logger.debug("STEPS to save:> " + result.toString());
        return result;
    }

    private final TabActivityListener listTabActivityListener = new TabActivityListener() {
        @Override
        public void onActivate(TabRelativeLayout layout) {
            lastActiveTab = layout.getIndex();
        }
    };

    /**
     * cdata must have at least two characters, or charAt throws. The second character's code is a
     * running count of approved steps across scenarios, five per scenario. For example, 7 gives
     * page 1 and 2 steps, which approves the first two steps of the second scenario. A count of 10
     * gives 2 and 0, which the adjustment turns into page 1 with all 5 steps. A count of 0
     * approves nothing.
     */
    public void onReceiveData(String cdata) {
        Logger.debug("onReceiveData cdata: " + cdata);
        if (cdata.charAt(0) == 'A') {
            int earlierResponsePages = cdata.charAt(1) / 5;
            int thisPageApprovedSteps = cdata.charAt(1) % 5;
            if (thisPageApprovedSteps == 0 && earlierResponsePages > 0) {
                earlierResponsePages--;
                thisPageApprovedSteps = 5;
            }
            approveInternal(earlierResponsePages, thisPageApprovedSteps);
        }
    }

    private void stopSound() {
        if (mBoundService != null) {
            mBoundService.closeShutter();
        }
    }

    public void playSound(int soundIndex) {
        if (mBoundService != null) {
            mBoundService.openShutter(soundIndex);
        }
    }

    private Integer getAndDecreaseWaitTime() {
        return countDown.decrementAndGet();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Pages 0 to 2 map to the three scenarios; any other page approves nothing, but the list is
     * still refreshed.
     */
    private void approveInternal(int tab, int steps) {
        switch (tab) {
            case 0:
                approveScenarioElement(stepList_1, steps);
                break;
            case 1:
                approveScenarioElement(stepList_2, steps);
                break;
            case 2:
                approveScenarioElement(stepList_3, steps);
                break;
        }
        ((ScenarioStepsListAdapter) listView.getAdapter()).refreshData();
    }

    /**
     * Approves by position in the full five-slot list, empty slots included, from index 0 up to
     * steps - 1.
     */
    private void approveScenarioElement(List<Step> stepList, int steps) {
        for (int i = 0; i < steps; i++) {
            stepList.get(i).approve();
        }
    }
}
