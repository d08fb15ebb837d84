/*
 * Looks up sub-database key records by number and checks that numbers are unique.
 * DataCenterService reads the same entity when a sub-database row has no stored key numbers.
 */
package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分库标识服务
 */
public class DbKeyService {

    public static final String ENTITY = "mc_dbkey_entity";

    /**
     * Loads the key record with this number, including its enable and status fields.
     */
    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,enable,status",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 编码是否已被其他标识使用
     *
     * @param id 排除的标识id，为空则不排除
     */
    public static boolean isExistNumber(String number, Long id) {
        QFilter filter = new QFilter("number", "=", number);
        if (Objects.nonNull(id)) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 按逗号分隔的编码查询分库标识id
     */
    public static java.util.List<Long> getIdsByNumbers(String numbers) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // Splits on commas without trimming, so "a, b" looks for "a" and " b". Numbers with no
        // record are left out of the result, and numbers must not be null because split is called
        // on it.
        for (DynamicObject key : BusinessDataServiceHelper.load(ENTITY, "id,number",
                new QFilter[]{new QFilter("number", "in", java.util.Arrays.asList(numbers.split(",")))})) {
            ids.add(key.getLong("id"));
        }
        return ids;
    }
}
