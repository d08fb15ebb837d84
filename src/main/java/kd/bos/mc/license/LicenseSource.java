/*
 * Two license sources. of maps "trial", in any case, to TRIAL, and anything else, null included,
 * to STANDARD.
 */
package kd.bos.mc.license;

/**
 * 租户许可来源（租户字段licensesource）
 */
public enum LicenseSource {
    STANDARD, TRIAL;

    public static LicenseSource of(String value) {
        return "trial".equalsIgnoreCase(value) ? TRIAL : STANDARD;
    }
}
