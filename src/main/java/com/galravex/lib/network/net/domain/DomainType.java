package com.galravex.lib.network.net.domain;

/**
 * The set of server domains an app talks to; HttpConstant.SDK_DOMAIN and the server's policy name
 * it by value.
 */
public enum DomainType {
    DEFAULT("0"),
    /** The second brand ("1"), which also has its own logo. */
    XIAN_XIA("1");

    public final String value;

    DomainType(String value) {
        this.value = value;
    }

    /** Unknown or null values give DEFAULT. */
    public static DomainType fromValue(String value) {
        for (DomainType t : values()) {
            // equals is called on the constant, so a null argument matches nothing and falls
            // through to DEFAULT.
            if (t.value.equals(value)) {
                return t;
            }
        }
        return DEFAULT;
    }
}
