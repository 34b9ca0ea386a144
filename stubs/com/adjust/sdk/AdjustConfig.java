// Stand-in for the Adjust ad-attribution SDK's start settings (see Adjust).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private LogLevel logLevel;

    /**
     * Context is ignored here; Adjust's real config keeps it.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public String toString() {
        return appToken + " " + environment + " " + logLevel;
    }
}
