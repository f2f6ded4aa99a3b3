/*
 * A contract for one step of a scenario: its display data, approval flag, last-step flag, editing
 * fragment, and JSON forms of itself and its details.
 */
package com.valrirel.miops.fragments.scenario;

import org.json.JSONException;
import org.json.JSONObject;

public interface Step {
    Integer getImgResource();

    String getName();

    String getUFDetails(String key);

    BaseScenarioFragment getFragment();

    void unapprove();

    void approve();

    boolean isApproved();

    boolean isLast();

    void makeLast(boolean last);

    Boolean isEmpty();

    JSONObject toJson() throws JSONException;

    JSONObject getDetails();
}
