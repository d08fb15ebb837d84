/*
 * Fetches a tenant's license records by signature and turns license content into JSON. A license
 * file is parsed through the license SDK and its info copied into a JSONObject. A license kept as
 * properties is read either in the new form, where one "license" property holds the whole JSON, or
 * in the old form, with one key per property plus the software name.
 */
package kd.bos.mc.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 许可服务：租户许可记录（mc_license）及许可内容解析
 */
public class LicenseService {

    /** 租户（按签名）的许可记录：file为许可文件id，为空时按产品实例编码prodinstcode查找 */
    public static DynamicObjectCollection getMcLicense4Cosmic(String signature) {
        return QueryServiceHelper.query("mc_license", "file,prodinstcode", new QFilter[]{new QFilter("signature", "=", signature)});
    }

    /** 由许可SDK解析文件内容(content)并校验序列号(sn) */
    public static License getLicenseFile(Map<String, Object> contentInfo) {
        // Both values are cast to String, so non-string content or sn throws ClassCastException.
        return License.parse((String) contentInfo.get("content"), (String) contentInfo.get("sn"));
    }

    public static JSONObject getLicenseContent(License license) {
        return new JSONObject(license.getInfo());
    }

    /** 新许可模式：属性license存放整个许可内容(JSON) */
    public static void getNewLicenseData(List<LicenseProperty> properties, JSONObject licenseData) {
        for (LicenseProperty property : properties) {
            if ("license".equals(property.getName())) {
                licenseData.putAll(JSON.parseObject(property.getValue()));
                // Only the first property named "license" is merged; later ones are ignored.
                return;
            }
        }
        throw new IllegalStateException(ResManager.loadKDString("不是新模式许可", "LicenseService_0", "bos-mc-webapi"));
    }

    /** 旧许可模式：软件名称及各属性值 */
    public static void getOldLicenseData(String softwareName, List<LicenseProperty> properties, JSONObject licenseData) {
        licenseData.put("softwareName", softwareName);
        // A property named softwareName overwrites the value put above, and duplicate names keep
        // the last value.
        properties.forEach(p -> licenseData.put(p.getName(), p.getValue()));
    }
}
