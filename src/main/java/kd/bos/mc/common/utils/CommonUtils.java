package kd.bos.mc.common.utils;

/**
 * 管理云通用工具
 */
public class CommonUtils {

    /**
     * 布尔值转为实体中的"1"/"0"
     */
    public static String getBooleanValue(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * 生成随机的正数id（用作新记录的id与masterid）
     */
    public static Long createRandomID() {
        return java.util.concurrent.ThreadLocalRandom.current().nextLong(1000000000000000L, Long.MAX_VALUE / 2);
    }
}
