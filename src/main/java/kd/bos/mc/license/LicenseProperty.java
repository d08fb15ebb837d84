/*
 * Immutable name and value pair; both fields are final and set only by the constructor.
 */
package kd.bos.mc.license;

/**
 * 许可属性（mc_license_property的一行）
 */
public class LicenseProperty {

    private final String name;
    private final String value;

    public LicenseProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
