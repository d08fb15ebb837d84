/*
 * Stores the ISV product list for one data center and then publishes it to the tenant's cluster.
 * After the parameter check, it resolves the tenant's id and cluster. In a new transaction, it
 * deletes the data center's existing rows and saves one merged record. A deployer then runs for
 * the cluster. The stored value is an encoded JSON array of strings.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.IsvInfoDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.IsvInfoService;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * ISV产品信息存储相关接口
 */
public class DataSaveIsvService extends McApiService {

    /**
     * Tenant number received as "tenantId"; it is resolved to the tenant's id and cluster.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants",field="billno")
    public String tenantNumber;

    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity",field="id")
    public long dcId;

    /**
     * Either a JSON array text or a single value; save turns it into a list of entries.
     */
    @McApiParam
    public String info;

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataSaveIsvService.class);

    /**
     * @see kd.bos.mc.api.McApiService#doCustomService(java.util.Map)
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!beforeCustomService(params))
            return error(getErrorMessage());

        DynamicObject obj = TenantService.getIdAndClusterId(tenantNumber);
        long id = obj.getLong("id");
        long clusterId = obj.getLong("cluster");

        // Delete and save share a new transaction, so a failing save also undoes the delete. The
        // inner catch marks rollback and returns the stack trace as the error.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 删除数据
                delete(dcId);
                // 保存数据
                save(id, clusterId);
            } catch (Exception e) {
                // 出错回滚
                tx.markRollback();
                return error(
                        String.format(ResManager.loadKDString("同步ISV产品失败：%s","DataSaveIsvService_0",
                                "bos-mc-webapi",new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        } catch (Exception e) {
            // An exception raised while closing the transaction means nothing was stored, so
            // deployment does not run.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(
                    String.format(ResManager.loadKDString("同步ISV产品失败：%s","DataSaveIsvService_0",
                            "bos-mc-webapi",new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

        // 发布部署
        try {
            // Reached only when delete and save did not return an error.
            IsvInfoDeployer isvInfoDeployer = new IsvInfoDeployer(new McDeploySender(clusterId));
            isvInfoDeployer.doDeploy();
            return success(null);
        } catch (Exception e) {
            return error(ResManager.loadKDString("发布ISV产品信息失败：","DataSaveIsvService_1",
                    "bos-mc-webapi",new Object[0]) + e.getMessage());
        }
    }

    private void delete(long dcId) {
        // Removes every ISV row whose dcid matches, regardless of tenant or cluster.
        DeleteServiceHelper.delete("mc_datasave_isv_entity", new QFilter[] {new QFilter("dcid", "=", dcId)});
    }

    private void save(long tenantId, long clusterId) {
        // An existing record is reused; otherwise a new one is keyed by environment, tenant and
        // data center.
        DynamicObject obj = IsvInfoService.get4Save(clusterId, tenantId, dcId);
        if (Objects.isNull(obj)) {
            obj = BusinessDataServiceHelper.newDynamicObject("mc_datasave_isv_entity");
            obj.set("envid", clusterId);
            obj.set("tenantid", tenantId);
            obj.set("dcid", dcId);
        }

        JSONArray infoArray;

        // Text that does not parse as a JSON array is kept as a single entry; for example, "abc"
        // becomes ["abc"].
        try {
            infoArray = JSONArray.parseArray(info);
        } catch (Exception e) {
            infoArray = new JSONArray();
            infoArray.add(info);
        }

        String isv = obj.getString("value");
        // The stored value is decoded before parsing. Entries are merged by their string form, so
        // existing ["a"] plus info ["a","b"] gives ["a","b"].
        JSONArray isvArray = StringUtils.isEmpty(isv) ? new JSONArray() : JSONArray.parseArray(Encrypters.decode(isv));
        for (Object value : infoArray) {
            String newIsv = String.valueOf(value);
            if (isvArray.contains(newIsv))
                continue;
            isvArray.add(newIsv);
        }
        // The value is re-encoded before saving; updatetime holds the current epoch milliseconds.
        obj.set("value", Encrypters.encode(isvArray.toJSONString()));
        obj.set("updatetime", System.currentTimeMillis());

        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

}
