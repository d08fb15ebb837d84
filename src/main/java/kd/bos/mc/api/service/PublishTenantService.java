/*
 * Republishes a tenant's data center list to the cluster's ZooKeeper node. With no dcId, the whole
 * list is rebuilt from every data center of the tenant. With a dcId, that center is checked to
 * belong to the tenant, its old entry is dropped from the stored array, and fresh data is
 * appended. The deploy cache is cleared first, and any exception is turned into an error result.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 触发一次租户数据ZK发布
 *
 */
@McApiAuth(type = 5)
public class PublishTenantService extends McApiService {

    /**
     * Bound from the "tenantId" parameter, but looked up as a tenant number.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    /**
     * Zero, the default when absent, selects the full republish of all data centers.
     */
    @McApiParam(notNull = false)
    public long dcId;

    // 租户级公共配置路径
    private static final String DC_ZK_PATH = "%smc.tenant.%s.data";

    private static final Logger LOGGER = LoggerBuilder.getLogger(PublishTenantService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return this.error(getErrorMessage());
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return this.error(ResManager.loadKDString("租户信息不存在，请检查租户编码：", "PublishTenantService_0", "bos-mc-webapi") + tenantNumber);
        }
        try {
            long envId = tenant.getCluster().getLong("id");
            DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(envId);
            String dcKey = String.format(DC_ZK_PATH, defaultZookeeperSender.getCommonPropPath(), tenant.getBillNo());
            JSONArray dataCenterArray = new JSONArray();
            // 清除缓存
            DeployCacheManager.clearCache();
            if (dcId != 0) {
                DynamicObject dataCenter = DataCenterService.getDataCenter(dcId);
                if (dataCenter == null) {
                    return this.error(ResManager.loadKDString("该编号[", "PublishTenantService_1", "bos-mc-webapi") + dcId + ResManager.loadKDString("]的数据中心不存在。", "PublishTenantService_2", "bos-mc-webapi"));
                }
                // Rejects a data center that exists but belongs to another tenant, so one tenant's
                // node never receives another tenant's center.
                if (tenant.getId() != dataCenter.getLong("tenantid")) {
                    return this.error(ResManager.loadKDString("该租户[", "PublishTenantService_3", "bos-mc-webapi") + tenantNumber + ResManager.loadKDString("]不存在编号为[", "PublishTenantService_4", "bos-mc-webapi") + dcId + ResManager.loadKDString("]的数据中心。", "PublishTenantService_5", "bos-mc-webapi"));
                }
                // 获取数据中心数据
                JSONObject dcJson = WelkinLoginUtil.fetchDataCenterInfo(dataCenter, defaultZookeeperSender.getEnvNum());

                // 获取原有数据
                String data = "";
                // A missing node leaves data empty, so the array starts empty and holds only the
                // new entry.
                if (defaultZookeeperSender.checkExists(dcKey.trim())) {
                    data = defaultZookeeperSender.getData(dcKey.trim());
                }

                if (!StringUtils.isEmpty(data)) {  
                    dataCenterArray = JSON.parseArray(data);
                    //删除原有指定数据中心信息
                    Iterator<Object> iterator = dataCenterArray.iterator();
                    while (iterator.hasNext()) {
                        JSONObject json = (JSONObject) iterator.next();
                        // Only the first entry whose datacenterid matches is removed. The
                        // refreshed entry is then appended, so for [1, 2] and dcId 1 the result is
                        // [2, 1].
                        if (dataCenter.getString("id").equals(json.getString("datacenterid"))) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                dataCenterArray.add(dcJson);
            } else {
                // 全量拉取
                dataCenterArray = WelkinLoginUtil.getAllDataCenter(tenant.getBillNo(), defaultZookeeperSender.getEnvNum());
            }
            // The whole array overwrites the node, so in single-center mode the other centers'
            // stored entries are written back unchanged.
            defaultZookeeperSender.setData(dcKey.trim(), dataCenterArray.toJSONString());

            return this.success(null);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return this.error(e.getMessage());
        }
    }
}
