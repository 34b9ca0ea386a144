// Stand-in for the Fabric crash-reporting framework's logger that prints nothing (see Fabric).
package io.fabric.sdk.android;

public class SilentLogger {
}
