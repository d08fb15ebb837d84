/*
 * Masks phone numbers for display.
 */
package kd.bos.mc.utils;

/**
 * 数据脱敏工具
 */
public class DataDesensitizedUtil {

    /**
     * 手机号脱敏：保留前3位和后4位，中间以*代替，如 138****5678
     */
    public static String desensitizedPhoneNumber(String phone) {
        // Null and strings of seven or fewer characters are returned unchanged, since keeping 3
        // plus 4 characters would hide nothing.
        if (phone == null || phone.length() <= 7) {
            return phone;
        }
        StringBuilder masked = new StringBuilder(phone.substring(0, 3));
        // Every character between the first 3 and the last 4 becomes *, e.g. the 8-character
        // 12345678 gives 123*5678.
        for (int i = 3; i < phone.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(phone.substring(phone.length() - 4)).toString();
    }
}
