/*
 * Stand-in for the engagement SDK's com.moe.pushlibrary.PayloadBuilder: collects the attributes
 * of an event given to MoEHelper.trackEvent.
 */
package com.moe.pushlibrary;

import com.moengage.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {

    private final JSONObject attributes = new JSONObject();

    public PayloadBuilder() {
    }

    /**
     * A null value leaves the attribute out.
     */
    public PayloadBuilder putAttrString(String name, String value) {
        try {
            attributes.put(name, value);
        } catch (JSONException e) {
            Logger.logErrorWithError("PayloadBuilder putAttrString()", e);
        }
        return this;
    }

    /**
     * JSON holds no NaN or infinite number: such a value is left out.
     */
    public PayloadBuilder putAttrDouble(String name, double value) {
        try {
            attributes.put(name, value);
        } catch (JSONException e) {
            Logger.logErrorWithError("PayloadBuilder putAttrDouble()", e);
        }
        return this;
    }

    public JSONObject build() {
        return attributes;
    }
}
