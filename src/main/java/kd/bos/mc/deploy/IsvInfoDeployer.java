/*
 * Publishes the ISV product data of one cluster. Rows are grouped by tenant id into a JSON object
 * keyed by data center id, and each tenant's object goes through McDeploySender to its own node
 * named after the tenant number.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.IsvInfoService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

/**
 * ISV产品信息发布：集群内每个租户一个节点，按数据中心id存放加密的产品列表
 */
public class IsvInfoDeployer {

    private static final Logger LOGGER = LoggerBuilder.getLogger(IsvInfoDeployer.class);
    private static final String ISV_KEY = "mc.tenant.%s.isv";

    private final McDeploySender sender;

    public IsvInfoDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public void doDeploy() throws Exception {
        Map<Long, JSONObject> byTenant = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(IsvInfoService.ENTITY, "tenantid,dcid,value",
                new QFilter[]{new QFilter("envid", "=", sender.getEnvId())})) {
            // The LinkedHashMap keeps tenants in load order. A later row with the same dcid
            // replaces the earlier value.
            byTenant.computeIfAbsent(row.getLong("tenantid"), k -> new JSONObject())
                    .put(row.getString("dcid"), row.getString("value"));
        }
        for (Map.Entry<Long, JSONObject> entry : byTenant.entrySet()) {
            DynamicObject tenant = BusinessDataServiceHelper.loadSingle(entry.getKey(), "mc_tenants");
            // Rows whose tenant id has no tenant record are skipped with a warning. Tenants
            // without rows are not written at all, so their existing nodes stay as they are.
            if (tenant == null) {
                LOGGER.warn("isv info of unknown tenant {} skipped", entry.getKey());
                continue;
            }
            String path = sender.send(String.format(ISV_KEY, tenant.getString("billno")), entry.getValue().toJSONString());
            LOGGER.info("isv info deployed to {}", path);
        }
    }
}
