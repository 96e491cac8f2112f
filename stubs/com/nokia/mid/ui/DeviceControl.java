// Stand-in for the Nokia UI API of the phone (com.nokia.mid.ui.DeviceControl): no registry serves it.
package com.nokia.mid.ui;

/** The phone's backlight: the emulator has none, so the call only runs. */
public class DeviceControl {

    /**
     * Ignores both arguments; the Nokia API sets that light's level.
     */
    public static void setLights(int aNumber, int aLevel) {
    }
}
