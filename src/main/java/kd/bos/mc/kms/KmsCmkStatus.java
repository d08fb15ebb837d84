/*
 * Master key status with a single constant, ENABLED, stored as code "1".
 */
package kd.bos.mc.kms;

/**
 * 主密钥状态
 */
public enum KmsCmkStatus {
    ENABLED("1");

    private final String status;

    KmsCmkStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
