/*
 * Collects field-name constants from a class by reflection.
 */
package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体工具类
 */
public class EntityUtils {

    /**
     * 实体字段类中全部 public static final String 常量的值（即字段名），逗号分隔
     */
    public static String getAllFieldStr(Class<?> entityClass) {
        List<String> fields = new ArrayList<>();
        // getFields returns only public fields, including inherited ones, so private or protected
        // constants are left out.
        for (Field field : entityClass.getFields()) {
            int m = field.getModifiers();
            // Instance fields and constants that are not Strings are skipped; for static fields,
            // get(null) needs no object.
            if (Modifier.isStatic(m) && Modifier.isFinal(m) && field.getType() == String.class) {
                try {
                    fields.add((String) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The order follows what getFields returns, which Java does not guarantee.
        return String.join(",", fields);
    }
}
