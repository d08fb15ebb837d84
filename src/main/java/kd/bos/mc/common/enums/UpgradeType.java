/*
 * Three upgrade kinds, each paired with the short lowercase code that getCode returns.
 */
package kd.bos.mc.common.enums;

/** 升级类型 */
public enum UpgradeType {
    SEPARATE("sep"), BLUE_GREEN("bluegreen"), BUSINESS_DATA("businessdata");

    private final String code;

    UpgradeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
