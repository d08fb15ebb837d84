/*
 * Reads the name and value property rows of one license and returns them as LicenseProperty
 * objects in query order.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 许可属性服务：无文件内容的许可按属性保存
 */
public class LicensePropertyService {

    /**
     * The license id is a numeric string parsed to long; an id without rows gives an empty list.
     */
    public static List<LicenseProperty> getLicenseByLicenseID(String licenseId) {
        List<LicenseProperty> properties = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mc_license_property", "name,value",
                new QFilter[]{new QFilter("licenseid", "=", Long.parseLong(licenseId))})) {
            properties.add(new LicenseProperty(row.getString("name"), row.getString("value")));
        }
        return properties;
    }
}
