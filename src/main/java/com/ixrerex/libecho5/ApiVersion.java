package com.ixrerex.libecho5;

/**
 * Api Version information string
 *
 * Returns the API version string
 *
 */
public class ApiVersion {

    /**
     * The version is a fixed string, so every call returns the same value until this line is
     * edited.
     */
    public static String getVersion() {
        return "Echo5_API_v1.6.0";
    }
}
