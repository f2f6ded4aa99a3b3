/*
 * Placeholder for a step slot the user has not filled, returning fixed values: -1 for the image,
 * empty details, name and summary text, no fragment, and true from isEmpty, while approve,
 * unapprove and makeLast do nothing.
 */
package com.valrirel.miops.fragments.scenario;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an empty step, one that has not been set up by the user
 */
public class EmptyStep implements Step {

    /**
     * One shared empty object is returned by getDetails for every instance.
     */
    private static final JSONObject emptyJSON = new JSONObject();

    @Override
    public Integer getImgResource() {
        return -1;
    }

    @Override
    public JSONObject getDetails() {
        return emptyJSON;
    }

    @Override
    public Boolean isEmpty() {
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // A new empty object each time; FullStep.stepFromJson turns an object of length 0 back
        // into an EmptyStep.
        return new JSONObject();
    }


    @Override
    public BaseScenarioFragment getFragment() {
        // An empty step has no editor, so callers get null.
        return null;
    }

    @Override
    public boolean isLast() {
        return false;
    }

    @Override
    public void makeLast(boolean isLast) {

    }

    @Override
    public void approve() {
        /*NOP*/
    }

    @Override
    public boolean isApproved() {
        return false;
    }

    @Override
    public void unapprove() {
        /*NOP*/
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getUFDetails(String stepName) {
        return "";
    }

    @Override
    public String toString() {
        return "EmptyStep{}";
    }
}
