/*
 * Returns an SLF4J logger named after the given class, through LoggerFactory.
 */
package kd.bos.mc.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理云日志
 */
public class LoggerBuilder {

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
