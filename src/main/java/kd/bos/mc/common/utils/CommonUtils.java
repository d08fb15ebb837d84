/*
 * Static helpers for boolean codes, id generation, path checks and two system properties.
 */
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
     * 生成新记录id(正长整数，运行内递增不重复)
     */
    public static Long createRandomID() {
        return kd.bos.db.DB.genLongId("mc_random_id");
    }

    /**
     * 路径中含上级目录（..）、换行或 shell 特殊字符时为非法路径
     */
    public static boolean isIllegalPath(String path) {
        // Null counts as illegal. The path is split on both kinds of slash, so "a/../b" and
        // "a\..\b" fail while "a..b" passes this step.
        if (path == null) {
            return true;
        }
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return java.util.regex.Pattern.compile("[\\r\\n\\x00;|&`$<>'\"*?]").matcher(path).find();
    }

    /** 是否轻量化部署（系统属性mc.lightweight） */
    public static boolean isLightWeightDeploy() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // property gives false.
        return Boolean.getBoolean("mc.lightweight");
    }

    /** 管理云访问地址（系统属性 mc.domain.contextUrl） */
    public static String getMCDomainContextUrl() {
        return System.getProperty("mc.domain.contextUrl", "");
    }
}
