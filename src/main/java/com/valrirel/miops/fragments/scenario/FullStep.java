/*
 * Holds a step the user has configured, with a name, an image resource and a details JSON object.
 * It serializes to and from JSON, and an empty or unreadable object yields an EmptyStep instead.
 * It lazily builds the editing fragment chosen by name, and that fragment's commit callback
 * replaces the details. It also formats the details into a readable summary and copies the cdata
 * string held in the details into a byte buffer. Approval and the last-step flag are plain state
 * that callers set and read.
 */
package com.valrirel.miops.fragments.scenario;

import com.valrirel.miops.utils.Logger;
import com.valrirel.miops.utils.TimeUtils;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a "filled" stepDetails, that this steps has been codified by user and holds
 * corresponding values.
 */
public class FullStep implements Step {

    /**
     * Changed only by approve and unapprove; starts false for every new step.
     */
    private boolean approved = false;

    private final String name;
    private final Integer imgResource;
    /**
     * True only for steps built by stepFromJson; it reaches the fragment through makeSaved, so
     * cancelling that fragment runs no rollback.
     */
    private final boolean isSaved;

    private BaseScenarioFragment fragment;
    private JSONObject details;
    /**
     * Starts true, so a new step counts as last until makeLast(false) is called.
     */
    private boolean isLast = true;

    private FullStep(String name, Integer imageResource, JSONObject details, boolean isSaved) {
        this.name = name;
        this.imgResource = imageResource;
        this.details = details;
        this.isSaved = isSaved;
    }

    /**
     * For steps made in the app rather than loaded from JSON, so isSaved is false.
     */
    public FullStep(String name, int imgResource, JSONObject details) {
        this(name, imgResource, details, false);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // On a fresh object, accumulate adds each key once, giving the name, imgResource and
        // details keys that stepFromJson reads back.
        JSONObject object = new JSONObject();
        object.accumulate("name", getName());
        object.accumulate("imgResource", getImgResource());
        object.accumulate("details", getDetails());

        return object;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public void makeLast(boolean isLast) {
        this.isLast = isLast;
    }

    public static Step stepFromJson(JSONObject jsonObject) {
        try {
            // An empty object is what EmptyStep.toJson writes, so it maps back to an EmptyStep.
            if (jsonObject.length() == 0) {
                return new EmptyStep();
            }

            return new FullStep(
                    jsonObject.getString("name"),
                    jsonObject.getInt("imgResource"),
                    jsonObject.getJSONObject("details"),
                    true
            );
        } catch (JSONException ex) {
            // A missing name, imgResource or details key lands here; the failure is logged and the
            // slot becomes empty instead of throwing.
            Logger.error("Unable to create fullstep from " + jsonObject, ex);
            return new EmptyStep();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Integer getImgResource() {
        return imgResource;
    }

    private void setDetails(JSONObject details) {
        this.details = details;
    }

    /**
     * Gets the detail information of this stepDetails, used for saving the scenario profile
     *
     * @return an underlying json object
     */
    @Override
    public JSONObject getDetails() {
        return details;
    }

    @Override
    public Boolean isEmpty() {
        return false;
    }

    @Override
    public BaseScenarioFragment getFragment() {
        // The fragment is built on the first call and the same instance is returned on later
        // calls.
        createFragment();
        return fragment;
    }

    private void createFragment() {
        if (fragment == null) {
            // The name selects the fragment class from seven cases, and each fragment starts from
            // the current details.
            switch (name) {
                case "Laser":
                    fragment = ScenarioLaserFragment.newInstance(details);
                    break;
                case "Delay":
                    fragment = ScenarioDelayFragment.newInstance(details);
                    break;
                case "Timelapse":
                    fragment = ScenarioTimelapseFragment.newInstance(details);
                    break;
                case "HDR":
                    fragment = ScenarioHDRFragment.newInstance(details);
                    break;
                case "Lightning":
                    fragment = ScenarioLightningFragment.newInstance(details);
                    break;
                case "Sound":
                    fragment = ScenarioSoundFragment.newInstance(details);
                    break;
                case "Sensor":
                    fragment = ScenarioSensorFragment.newInstance(details);
                    break;

            }

            // Saving in the fragment hands its new details back here, so getDetails and toJson
            // return the edited values afterwards.
            fragment.setCommitCallbacks(new ScenarioFragment.ScenarioCommitCallbacks() {
                @Override
                public void onScenarioStepCommit(JSONObject jsonObject) {
                    setDetails(jsonObject);
                }
            });

            if (isSaved) {
                fragment.makeSaved();
            }
        }
    }


    /**
     * Fillup full details string for this step, used for better UF displaying in plain text
     *
     * @param baseText base display name of this step, used for specific formatting
     * @return all details in 1 ufriendly string
     */
    @Override
    public String getUFDetails(String baseText) {
        // Parts are appended in a fixed order, each ending with a comma and a space, and then the
        // trailing comma and space are cut; for example, details {threshold: 50} with baseText
        // Laser give "50 %, ", then "50 % ", then "50 %".
        StringBuilder detailsStringBuffer = new StringBuilder();

        detailsStringBuffer.append(getDetailPartSensor());
        detailsStringBuffer.append(getDetailPart(baseText, "threshold", "%"));
        detailsStringBuffer.append(getDetailPart(baseText, "sensitivity", "%"));
        detailsStringBuffer.append(getDetailPart(baseText, "delay", "ms"));
        detailsStringBuffer.append(getDetailPart(baseText, "lock", null));
        detailsStringBuffer.append(getDetailPart(baseText, "center", "secs"));
        detailsStringBuffer.append(getDetailPart(baseText, "ev", "space"));
        detailsStringBuffer.append(getDetailPart(baseText, "frame", "frm"));
        detailsStringBuffer.append(getDetailPart(baseText, "interval", "int"));
        detailsStringBuffer.append(getDetailPart(baseText, "exposure", "exp"));
        detailsStringBuffer.append(getDetailPart(baseText, "limit", "shot(s)"));
        // With no parts the builder is empty, lastIndexOf returns -1 and nothing is deleted.
        int lastIndex = detailsStringBuffer.lastIndexOf(",");
        if (lastIndex > 0) {
            detailsStringBuffer.deleteCharAt(lastIndex);
        }
        lastIndex = detailsStringBuffer.lastIndexOf(" ");
        if (lastIndex > 0) {
            detailsStringBuffer.deleteCharAt(lastIndex);
        }
        return detailsStringBuffer.toString();
    }

    @Override
    public void approve() {
        Logger.debug("Approving " + this);
        approved = true;
    }

    @Override
    public void unapprove() {
        Logger.debug("Unapproving " + this);
        approved = false;
    }

    @Override
    public boolean isApproved() {
        return approved;
    }

    private String getDetailPartSensor() {
        try {
            // Yields the sensorType, the first word of detectionType and the lock value, joined by
            // commas; if the sensor object or any of the three keys is missing, the JSONException
            // gives an empty part.
            if (details.has("sensor")) {
                JSONObject object = details.getJSONObject("sensor");
                return object.getString("sensorType") + ", " +
                       object.getString("detectionType").split(" ")[0] + ", " +
                       object.getString("lock") + ", ";
            }
        } catch (JSONException ex) {
            /*NOP*/
        }
        return "";
    }

    private String getDetailPart(String stepName, String key, String dimension) {
        if (details.has(key)) {
            try {
                String value = details.get(key) + "";
                // For Delay and Timelapse steps, the delay, interval and exposure values are
                // parsed as a long and formatted by TimeUtils.secondsToMinutesSecondText; Delay
                // then uses the unit secs, while Timelapse keeps the unit passed in.
                if (stepName.equals("Delay") || stepName.equals("Timelapse")) {
                    if (key.equals("delay") || key.equals("interval") || key.equals("exposure")) {
                        value = TimeUtils.secondsToMinutesSecondText(Long.parseLong(value));
                        if (stepName.equals("Delay")) {
                            dimension = "secs";
                        }
                    }
                }

                // A null dimension, as for lock, prints the raw value with no unit; any exception,
                // such as a non-numeric time value, leaves this part empty.
                return ((dimension == null) ? details.get(key) : value + " " + dimension) + ", ";
            } catch (Exception ignore) {
            }
        }
        return "";
    }

    @Override
    public String toString() {
        return "FullStep{" +
                "name: " + name + "}";
    }


    /**
     * Copies the 20 bytes of the cdata string into target at indexes startOffset + 1 through
     * startOffset + 20, leaving target[startOffset] untouched, and uses the same encoding the
     * delay fragment used to build the string. cdata must yield at least 20 bytes and target must
     * reach startOffset + 20; otherwise an ArrayIndexOutOfBoundsException escapes, because only
     * JSONException is caught.
     */
    public void appendCData(byte[] target, int startOffset){
        try {
            String cdata = (String) details.get("cdata");
            byte[] cdataBytes = cdata.getBytes(Charset.forName("ISO-8859-1"));

            for (int i = 1; i <= 20; i++){
                target[startOffset + i] = cdataBytes[i-1];
            }

        } catch (JSONException e){
            e.printStackTrace();
        }
    }




}
