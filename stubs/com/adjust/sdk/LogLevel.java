// Stand-in for the Adjust ad-attribution SDK's log levels (see Adjust).
package com.adjust.sdk;

public enum LogLevel {
    INFO
}
