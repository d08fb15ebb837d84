/*
 * Entity name of service forbidden records, plus two enums whose values are the stored codes for
 * an entry kind and a form kind.
 */
package kd.bos.mc.entity;

/**
 * 服务降级实体及其枚举
 */
public class ServiceForbiddenEntity {

    public static final String ENTITY = "mc_service_forbidden_entity";

    /** 功能入口类型 */
    public enum EntryMethodEnum {
        /**
         * The stored codes are "1" and "2"; getValue returns these codes, not the constant names.
         */
        SELECT("1"), OPERATE("2");

        private final String value;

        EntryMethodEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 降级界面类型：单据视图或列表 */
    public enum FormTypeEnum {
        FORM("1"), LIST("2");

        private final String value;

        FormTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
