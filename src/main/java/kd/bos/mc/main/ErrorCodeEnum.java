/*
 * API return codes, each with a numeric code and a message; OK is 100. The message is loaded
 * through ResManager once, when the enum class initializes, and returned unchanged after that.
 */
package kd.bos.mc.main;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接口返回码
 */
public enum ErrorCodeEnum {
    OK(100, ResManager.loadKDString("成功", "ErrorCodeEnum_0", "bos-mc-webapi"));

    private final int code;
    private final String messageName;

    ErrorCodeEnum(int code, String messageName) {
        this.code = code;
        this.messageName = messageName;
    }

    public int getCode() {
        return code;
    }

    public String getMessageName() {
        return messageName;
    }
}
