/*
 * Maps a license source to the stored tenant type string.
 */
package kd.bos.mc.data;

import kd.bos.mc.license.LicenseSource;

/**
 * 租户类型，值为 类型-来源
 */
public enum TenantType {
    FORMAL("formal-standard"), TRIAL("trial-standard");

    private final String value;

    TenantType(String value) {
        this.value = value;
    }

    public static String getValue(LicenseSource source) {
        // Only TRIAL yields "trial-standard"; STANDARD and null both yield "formal-standard".
        return (source == LicenseSource.TRIAL ? TRIAL : FORMAL).value;
    }
}
