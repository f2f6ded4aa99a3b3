/*
 * Edits a sensor scenario. The threshold and delay tabs use the shared DKTunerView, while the
 * sensor tab swaps the slider for two CoverFlow pickers (sensor type and detection type) and a
 * lock toggle. The choices live in s_sensorType, s_detectionType and s_lock. onCreateView seeds
 * these from the summary's nested "sensor" object, and the pickers and toggle update them.
 * getDetails writes threshold, delay and a nested sensor object, maps the two type names to
 * numeric codes, and packs everything into a 20-byte ISO-8859-1 "cdata" string. onCreateView must
 * run before the sensor tab activates, before onResume and before getDetails.
 */
package com.valrirel.miops.fragments.scenario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrirel.miops.R;
import com.valrirel.miops.async.LoadTabAsync;
import com.valrirel.miops.customview.DKTunerView;
import com.valrirel.miops.customview.TabRelativeLayout;
import com.valrirel.miops.customview.fancycover.CoverFlow;
import com.valrirel.miops.customview.fancycover.ResourceImageAdapter;
import com.valrirel.miops.listeners.TabActivityListener;
import com.valrirel.miops.listeners.TabClickListener;
import com.valrirel.miops.utils.Logger;
import com.valrirel.miops.utils.ValueTransformUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioSensorFragment extends BaseScenarioFragment {
	 private JSONObject summary;
		
		private ScenarioFragment.ScenarioCommitCallbacks commitCallbacks;
		private ScenarioFragment.ScenarioRollbackCallbacks rollbackCallbacks;

		private TabRelativeLayout thresholdTab, delayTab, sensorTab;
		private TabClickListener tabClickListener;
		
		private DKTunerView tuner;
		
		/**
		 * Current picker and lock state. getDetails reads these fields directly instead of asking
		 * a tab.
		 */
		private String s_sensorType = "", s_detectionType = "", s_lock = "Locked";
		/**
		 * Parallel to sensorResources: entry i names the image at index i. "Sound" and "Laser"
		 * each appear twice, and getIndex returns the first match, 1 or 2.
		 */
		private final String[] sensorTypes = new String[] {"Light", "Sound", "Laser", "External", "Sound", "Laser"};
		private final int[] sensorResources = new int[] {R.drawable.ssi_st_light, R.drawable.ssi_st_sound, R.drawable.ssi_st_laser,
				R.drawable.ssi_st_external, R.drawable.ssi_st_sound, R.drawable.ssi_st_laser};
		/**
		 * Parallel to detectionResources. getDetails does not use this order for its codes: there
		 * "Positive Spike" is 3 and "Negative Spike" is 4.
		 */
		private final String[] detectionTypes = new String[] {"Falling Below Threshold", "Rising Over Threshold", "Change Thru Threshold",
				"Negative Spike", "Positive Spike"};
		private final int[] detectionResources = new int[] {R.drawable.ssi_dt_falling, R.drawable.ssi_dt_rising, R.drawable.ssi_dt_change,
				R.drawable.ssi_dt_negative_spike, R.drawable.ssi_dt_positive_spike};

		public static ScenarioSensorFragment newInstance(final JSONObject scenarioSummary) {
		   final ScenarioSensorFragment v = new ScenarioSensorFragment();
		   final Bundle b = new Bundle();
		   v.summary = scenarioSummary;
		   v.setArguments(b);
		   return v;
		}
		
		@Override
		public BaseScenarioFragment setCommitCallbacks(ScenarioFragment.ScenarioCommitCallbacks callbacks) {
			commitCallbacks = callbacks;
			return this;
		}
		
		@Override
		public BaseScenarioFragment setRollbackCallbacks(ScenarioFragment.ScenarioRollbackCallbacks callbacks) {
			rollbackCallbacks = callbacks;
			return this;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup rootView, 
							Bundle savedInstanceState) {

			View inflatedview = inflater.inflate(R.layout.frg_scenario_sensor, rootView, false);
			View rootTabBar = inflatedview.findViewById(R.id.tab_indicator);
			sensorTab = (TabRelativeLayout) inflatedview.findViewById(R.id.tab_sensor);
			thresholdTab = (TabRelativeLayout) inflatedview.findViewById(R.id.tab_threshold);
			delayTab = (TabRelativeLayout) inflatedview.findViewById(R.id.tab_delay);
			//get threshold, delay and sensor values
			Object threshold, delay;
			// Any failure resets all five values together, so half-read data is dropped. Failures
			// include a missing key, a missing or non-object "sensor" entry, or a null summary.
			// The locals must be assigned in the catch so they are definitely set below.
			try {
				threshold = summary.get("threshold");
				delay = summary.get("delay");
				JSONObject sensor = summary.getJSONObject("sensor");
				s_sensorType = sensor.getString("sensorType");
				s_detectionType = sensor.getString("detectionType");
				s_lock = sensor.getString("lock");
			} catch (Exception e) {
				threshold = "0"; delay = "0";
				s_sensorType = s_detectionType = "";
				s_lock = "Locked";
			}
			
			thresholdTab.setValue(threshold);
			delayTab.setValue(delay);
			// The sensor tab's own value is fixed at "1"; its real state is held in the three s_
			// fields.
			sensorTab.setValue("1");
			tuner = (DKTunerView) inflatedview.findViewById(R.id.tuner);
			
			tabClickListener = new TabClickListener(rootTabBar, new TabRelativeLayout[] {
					sensorTab, thresholdTab, delayTab}, tuner);
			
			// Picker positions start far from zero and are reduced modulo the array length. The
			// offsets are 1073741823 % 6 = 3 and 1073741823 % 5 = 3. For "Sound" (index 1) the
			// selection is 1073741823 + 1 - 3 = 1073741821, and 1073741821 % 6 = 1 gives "Sound"
			// back. An unknown name gives index -1, so the selection is 1073741819, which is 5 mod
			// 6 ("Laser") and 4 mod 5 ("Positive Spike").
			int startPosition = 1073741823, sensRefOffset = startPosition % sensorResources.length,
					detRefOffset = startPosition % detectionResources.length;
			prepareSensorTab(startPosition, getIndex(sensorTypes, s_sensorType) - sensRefOffset,
					getIndex(detectionTypes, s_detectionType) - detRefOffset);
			
			thresholdTab.setTabActivityListener(baseTabActivityListener);
			delayTab.setTabActivityListener(baseTabActivityListener);
			
			super.handleButtons(inflatedview);
			return inflatedview;
		}
		
		/**
		 * Gives the sensor tab its own activity listener instead of baseTabActivityListener. Both
		 * adapters are created once here and reused on each activation.
		 */
		private void prepareSensorTab(final int refPosition, final int sensorTypeOffset, final int detTypeOffset) {
			final ResourceImageAdapter detectionTypeRIA, sensorTypeRIA;
			detectionTypeRIA = new ResourceImageAdapter(getActivity());
			sensorTypeRIA = new ResourceImageAdapter(getActivity());
			/**
			 * Detection Type initialization
			 * 
			 * Sensor Type initialization
			 * 
			 * Lock/Unlock initialization
			 */
			sensorTab.setTabActivityListener(new TabActivityListener() {

				// Each activation hides the center slider, shows the selector, rebinds both
				// adapters and listeners, reselects the stored positions, and redraws the lock
				// state without changing it.
				@Override
				public void onActivate(TabRelativeLayout tab) {
					View inflatedView = tab.getRootView();
					inflatedView.findViewById(R.id.centerslider).setVisibility(View.INVISIBLE);
					View sensorSelector = inflatedView.findViewById(R.id.sensorSelector);
					sensorSelector.setVisibility(View.VISIBLE);
					
					CoverFlow sensorType = (CoverFlow) sensorSelector.findViewById(R.id.sensorType);
					sensorTypeRIA.setResources(sensorResources);
					sensorType.setAdapter(sensorTypeRIA);
					sensorType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						private View lastSelected = null;
						
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
							// The modulo maps any adapter position onto sensorTypes; for example,
							// 1073741821 % 6 = 1 gives "Sound". Only the newest selection stays
							// fully opaque, and the previous one dims to 0.3.
							s_sensorType = sensorTypes[position % sensorTypes.length];
							TextView txtView = (TextView) view.getRootView().findViewById(R.id.sensorType_txt);
							txtView.setText(s_sensorType);
							view.setAlpha(1.0f);
							if (lastSelected != null) lastSelected.setAlpha(0.3f);
							lastSelected = view;
						}
				
						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
							return;
						}
					});
					Logger.debug("Setting the selection");
					sensorType.setSelection(refPosition + sensorTypeOffset, true);
					Logger.debug("Set the selection");
					
					CoverFlow detectionType = (CoverFlow) sensorSelector.findViewById(R.id.detectionType);
					detectionTypeRIA.setResources(detectionResources);
					detectionType.setAdapter(detectionTypeRIA);
					detectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						private View lastSelected = null;
						
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
							TextView txtView = (TextView) view.getRootView().findViewById(R.id.detectionType_txt);
							s_detectionType = detectionTypes[position % detectionTypes.length];
							txtView.setText(s_detectionType);
							view.setAlpha(1.0f);
							if (lastSelected != null) lastSelected.setAlpha(0.3f);
							lastSelected = view;
						}
				
						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
							return;
						}
					});
					// Uses the same offset scheme as the sensor picker, applied with
					// detectionTypes' length of 5.
					detectionType.setSelection(refPosition + detTypeOffset, true);
					
					final ImageView lock_btn = (ImageView) sensorSelector.findViewById(R.id.btn_lock);
					final ImageView unlock_btn = (ImageView) sensorSelector.findViewById(R.id.btn_unlock);
					final TextView lockType = (TextView) sensorSelector.findViewById(R.id.lockType);
					
					// Both buttons share one listener, so tapping either one toggles the state
					// rather than setting it to that button's meaning.
					final View.OnClickListener lockClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setLockMode(lock_btn, unlock_btn, lockType, true);
						}
					};
					
					lock_btn.setOnClickListener(lockClickListener);
					unlock_btn.setOnClickListener(lockClickListener);
					lockType.setText(s_lock);
					// Passing false only redraws the buttons for the current s_lock.
					setLockMode(lock_btn, unlock_btn, lockType, false);
				}
			});
		}
		
		/**
		 * With changeSetting true, "Locked" and "Unlocked" swap and both images flip; with false,
		 * the images are set to match the current state. Any other s_lock value leaves the images
		 * untouched and is only shown as text.
		 */
		private void setLockMode(final ImageView lock_btn, final ImageView unlock_btn, 
				final TextView lockType, final boolean changeSetting) {
			if (changeSetting) {
				if (s_lock.equals("Locked")) {
					s_lock = "Unlocked";
					lock_btn.setImageResource(R.drawable.ssi_lt_passive_locked);
					unlock_btn.setImageResource(R.drawable.ssi_lt_active_unlocked);
				} else if (s_lock.equals("Unlocked")) {
					s_lock = "Locked";
					lock_btn.setImageResource(R.drawable.ssi_lt_active_locked);
					unlock_btn.setImageResource(R.drawable.ssi_lt_passive_unlocked);
				}
			} else {
				if (s_lock.equals("Locked")) {
					s_lock = "Locked";
					lock_btn.setImageResource(R.drawable.ssi_lt_active_locked);
					unlock_btn.setImageResource(R.drawable.ssi_lt_passive_unlocked);
				} else if (s_lock.equals("Unlocked")) {
					s_lock = "Unlocked";
					lock_btn.setImageResource(R.drawable.ssi_lt_passive_locked);
					unlock_btn.setImageResource(R.drawable.ssi_lt_active_unlocked);
				}
			}
			lockType.setText(s_lock);
		}
		
		@Override
		public void applyDetails(JSONObject summary) {
			this.summary = summary;
		}
		
		@Override
		public void onResume() {
			// sensorTab is the first tab in the listener's array.
			new LoadTabAsync(tabClickListener, sensorTab).execute();
			super.onResume();
		}

		@Override
		public DKTunerView getTuner() {
			return tuner;
		}

		@Override
		public ScenarioFragment.ScenarioRollbackCallbacks getRollbackCallbacks() {
			return this.rollbackCallbacks;
		}
		
		/**
		 * Linear search that returns the first match, or -1 when nothing matches, including the
		 * empty string the fallback in onCreateView sets.
		 */
		private int getIndex(final String[] list, final String match) {
			for (int i=0;i<list.length;i++) {
				if (list[i].equals(match)) return i;
			}
			return -1;
		}

		@Override
		public JSONObject getDetails() {
			final JSONObject scenario = new JSONObject(), sensor = new JSONObject();
			// Threshold and delay must be integer strings, since a NumberFormatException from
			// parseInt is not caught here. A JSONException returns the keys added so far.
			try {
				final Object threshold = getValueForTab(thresholdTab);
				final Object delay = getValueForTab(delayTab);
				
				scenario.accumulate("threshold", threshold);
				scenario.accumulate("delay", delay);
				
				sensor.accumulate("sensorType", s_sensorType);
				sensor.accumulate("detectionType", s_detectionType);
				sensor.accumulate("lock", s_lock);
				scenario.accumulate("sensor", sensor);
				
				int detectionCode = 0, sensorCode = 0;
				
				// Unrecognised names leave both codes at 0. For detection, 0 is the same code as
				// "Falling Below Threshold".
				if (s_sensorType.equals("Light") || s_sensorType.equals("Laser")) sensorCode = 1;
				else if (s_sensorType.equals("Sound")) sensorCode = 2;
				else if (s_sensorType.equals("External")) sensorCode = 3;
				
				if (s_detectionType.equals("Falling Below Threshold")) detectionCode = 0;
				else if (s_detectionType.equals("Rising Over Threshold")) detectionCode = 1;
				else if (s_detectionType.equals("Change Thru Threshold")) detectionCode = 2;
				else if (s_detectionType.equals("Positive Spike")) detectionCode = 3;
				else if (s_detectionType.equals("Negative Spike")) detectionCode = 4;
				
				final ValueTransformUtil.Base255 bThreshold = ValueTransformUtil.toBase255(Integer.parseInt(threshold.toString()));
				final ValueTransformUtil.Base255 bDelay = ValueTransformUtil.toBase255(Integer.parseInt(delay.toString()));
				// 20 bytes: the sensor code in the second slot, the detection code in the fifth,
				// then fixed bytes and the two Base255 bytes each of threshold and delay.
				// ISO-8859-1 keeps one char per byte.
				String s = new String(new byte[] {
						0x00, (byte) sensorCode, 0x00, 0x00, 
						(byte) detectionCode, 0x00, 0x5a, bThreshold.primo, bThreshold.secundo, bDelay.primo, bDelay.secundo, 0x00,
						0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00}, Charset.forName("ISO-8859-1"));
				scenario.accumulate("cdata", s);
			} catch (JSONException je) {}
			return scenario;
		}

		@Override
		public ScenarioFragment.ScenarioCommitCallbacks getCommitCallbacks() {
			return this.commitCallbacks;
		}

		@Override
		public Object getValueForTab(TabRelativeLayout tab) {
			// Threshold and delay read the tuner while active. The sensor tab is never passed
			// here, because getDetails takes its state from the s_ fields.
			return tab.isActive() ? tuner.getCurrentValue() : tab.getValue();
		}
}
