/*
 * Runtime field annotation holding one API parameter's validation settings, readable by
 * reflection.
 */
package kd.bos.mc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口参数注解：参数名、是否必填、最大长度、正则校验及其提示
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface McApiParam {
    String name() default "";

    /**
     * Defaults to true, so an annotated field counts as required unless it says otherwise.
     */
    boolean notNull() default true;

    int length() default 0;

    String regex() default "";

    String regexMsg() default "";
}
