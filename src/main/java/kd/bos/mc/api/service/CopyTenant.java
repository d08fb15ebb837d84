/*
 * Creates a new tenant by copying an existing tenant's settings, language rows and key/value
 * configuration rows under a new tenant number, and assigns it to a chosen cluster.
 * doCustomService rejects a number already in use, then loads the target cluster and the source
 * tenant. copyTenantColumns builds the new record, after which the caller sets its cluster and
 * saves it with one SaveServiceHelper call before writing an operation log entry.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@McApiAuth(type = 5)
public class CopyTenant extends McApiService {
    /**
     * Number of the tenant to copy from, matched on the billno field.
     */
    @McApiParam
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String oldTenantNumber;
    /**
     * New tenant number, up to 30 characters, checked for uniqueness before anything is loaded.
     */
    @McApiParam(length = 30) public String tenantNumber;
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(this.getErrorMessage());
        }
        if (TenantService.isExistNumber(tenantNumber, 0L)) {
            return error(ResManager.loadKDString("租户编码[", "CopyTenant_0", "bos-mc-webapi", new Object[0]) + tenantNumber
                    + ResManager.loadKDString("]已存在，不能重复", "CopyTenant_1", "bos-mc-webapi", new Object[0]));
        }
        // Only the number column is loaded because the record is used solely as the cluster
        // reference of the new tenant.
        DynamicObject env = BusinessDataServiceHelper.loadSingle(
                "mc_environment_entity", "number", new QFilter[]{new QFilter("number", "=", clusterNumber)});

        DynamicObject oldTenant = BusinessDataServiceHelper.loadSingle("mc_tenants", getTenantColumns(),
                new QFilter[]{new QFilter("billno", "=", oldTenantNumber)});
        DynamicObject newTenant = copyTenantColumns(oldTenant, tenantNumber);
        // copyTenantColumns does not copy the source tenant's cluster, so the copy always belongs
        // to the requested cluster.
        newTenant.set("cluster", env);
        SaveServiceHelper.save(new DynamicObject[]{newTenant});
        Tools.addLog("mc_tenants", ResManager.loadKDString("新增", "CopyTenant_2", "bos-mc-webapi", new Object[0]),
                ResManager.loadKDString("调用接口复制新增租户[", "CopyTenant_3", "bos-mc-webapi", new Object[0]) + tenantNumber
                        + ResManager.loadKDString("]成功", "CopyTenant_4", "bos-mc-webapi", new Object[0]));

        return success(null);
    }

    /**
     * Property list for loadSingle; the languageentry fields and entryentity1 with key and value
     * must be included so the row copies in copyTenantColumns find their values.
     */
    private static String getTenantColumns() {
        return "mc_tenants,billno,name,cluster,signature,timezone,language,languageentry,languageentry.langid,languageentry.langnumber,languageentry.langname,languageentry.isdefault,joinimprovement,newlicense,licensesource,entryentity1,key,value,languageentry.seq";
    }

    private static DynamicObject copyTenantColumns(DynamicObject tenant, String tenantNumber) {
        DynamicObject newTenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        newTenant.set("id", CommonUtils.createRandomID());
        newTenant.set("name", tenant.get("name"));
        newTenant.set("billno", tenantNumber);
        newTenant.set("createtime", new Date());
        newTenant.set("modifytime", new Date());
        // The signature is derived from billno and createtime, so both must be set on newTenant
        // before this call; moving the call earlier would sign values that are not yet set.
        String signature = LicenseUtil.generateSignature(newTenant.getString("billno"), newTenant.getString("createtime"));
        newTenant.set("signature", signature);
        newTenant.set("timezone", tenant.get("timezone"));
        newTenant.set("language", tenant.get("language"));
        newTenant.set("joinimprovement", tenant.get("joinimprovement"));
        newTenant.set("newlicense", tenant.get("newlicense"));
        newTenant.set("licensesource", tenant.get("licensesource"));
        // License and data center counters start at zero instead of being copied from the source
        // tenant.
        newTenant.set("licensenum", 0);
        newTenant.set("datacenternum", 0);

        DynamicObjectCollection oldLanguages = tenant.getDynamicObjectCollection("languageentry");
        DynamicObjectCollection newLanguages = newTenant.getDynamicObjectCollection("languageentry");
        // Each language row is recreated with addNew, copying its id, number, name and default
        // flag, with rows added in the order the source collection is iterated.
        for (DynamicObject oldLanguage : oldLanguages) {
            DynamicObject newLanguage = newLanguages.addNew();
            newLanguage.set("langid", oldLanguage.get("langid"));
            newLanguage.set("langnumber", oldLanguage.get("langnumber"));
            newLanguage.set("langname", oldLanguage.get("langname"));
            newLanguage.set("isdefault", oldLanguage.get("isdefault"));
        }

        // Configuration rows in entryentity1 are copied as key/value pairs into new rows of the
        // copy.
        DynamicObjectCollection oldConfs = tenant.getDynamicObjectCollection("entryentity1");
        DynamicObjectCollection newConfs = newTenant.getDynamicObjectCollection("entryentity1");
        for (DynamicObject oldConf : oldConfs) {
            DynamicObject newConf = newConfs.addNew();
            newConf.set("key", oldConf.get("key"));
            newConf.set("value", oldConf.get("value"));
        }

        return newTenant;
    }
}
