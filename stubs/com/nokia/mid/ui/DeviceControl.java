/*
 * Stand-in for the Nokia UI API's DeviceControl, which drives the phone's own hardware. The
 * emulator has no lights, so setting them does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
