/*
 * Formats dates with a new SimpleDateFormat per call, so no formatter is shared between threads.
 */
package kd.bos.mc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当前时间，格式 HH:mm:ss
     */
    public static String getTime() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    public static String formatDate(Date date, String pattern) {
        // pattern uses SimpleDateFormat syntax, e.g. "yyyy-MM-dd".
        return new SimpleDateFormat(pattern).format(date);
    }
}
