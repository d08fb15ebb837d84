/*
 * Runtime field annotation naming an entity, and a field that defaults to id, which a parameter
 * value is checked against.
 */
package kd.bos.mc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 参数存在性注解：参数值须存在于实体entity的字段field中
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface McApiOrm {
    String entity();

    String field() default "id";
}
