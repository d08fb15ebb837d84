/*
 * Runtime-retained annotation placed on API classes, carrying a single int that selects who may
 * call them.
 */
package kd.bos.mc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口权限注解：type=2 仅管理员，type=5 仅苍穹平台(API用户及白名单IP)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface McApiAuth {
    int type();
}
