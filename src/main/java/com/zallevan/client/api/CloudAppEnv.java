/*
 * Server environments of the client; each constant carries its lower-case name as value.
 */
package com.zallevan.client.api;

public enum CloudAppEnv {
    LOCAL("local"),
    FOR_TEST("for_test"),
    FOR_SQC("for_sqc"),
    PRO("pro"),
    PRO_CLUSTER("pro_cluster");

    public final String value;

    CloudAppEnv(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
