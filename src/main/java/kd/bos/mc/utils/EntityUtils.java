package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

/**
 * 实体工具
 */
public class EntityUtils {

    /**
     * 实体类声明的全部字段名（小写），逗号分隔，用作查询字段串
     */
    public static String getAllFieldStr(Class<?> entityClass) {
        StringJoiner fields = new StringJoiner(",");
        for (Field field : entityClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field.getName().toLowerCase());
            }
        }
        return fields.toString();
    }
}
