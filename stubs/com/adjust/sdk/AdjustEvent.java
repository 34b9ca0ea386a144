// Stand-in for the Adjust ad-attribution SDK's event (see Adjust); toString is what Adjust.calls records.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    private final String token;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private String revenue = "";

    public AdjustEvent(String token) {
        this.token = token;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = " revenue=" + revenue + " " + currency;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    /** e.g. "install {VID=a,,b, platform_id=1, ...}" or "purchase revenue=120.0 JPY {...}". */
    @Override
    public String toString() {
        return token + revenue + " " + callbackParameters;
    }
}
