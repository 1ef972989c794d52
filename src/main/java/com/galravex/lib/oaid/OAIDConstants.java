package com.galravex.lib.oaid;

/**
 * The device's OAID (advertising id) once the lookup answered; null when there is none.
 */
public final class OAIDConstants {
    /**
     * Static and not synchronized; anything that reads it before the lookup answers sees null.
     */
    public static String OAID;

    private OAIDConstants() {
    }
}
