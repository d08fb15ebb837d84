/*
 * Reads and writes service degradation rules and form function entries, which are kept as JSON in
 * the cluster's ZooKeeper under paths built from the common prop path, the tenant number and the
 * data center id. getFormFunctions and getServiceForbiddenInfo parse those nodes, and
 * saveForBiddenInfo2Zk replaces a data center's whole rule list. syncZk2Db copies the ZooKeeper
 * rules of each data center of a tenant into the management database, deleting the old rows first.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.ServiceForbiddenEntity;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 服务降级：规则存于集群ZK（按租户、数据中心），并同步到管理库
 */
public class ForBiddenService {

    private static final Logger LOGGER = LoggerBuilder.getLogger(ForBiddenService.class);

    // 数据中心的降级规则
    private static final String FORBIDDEN_PATH = "%smc.tenant.%s.%s.serviceforbidden";
    // 集群上报的表单功能入口
    private static final String FORM_FUNCTION_PATH = "%smc.tenant.%s.%s.formfunction.%s";

    /** 表单功能入口，集群未上报时只有表单标识、无功能 */
    public static FormFunctionInfo getFormFunctions(String formId, long clusterId, String tenantNumber, long dcId) {
        try {
            // A sender is built per call from the cluster id; its common prop path fills the first
            // %s of the path.
            DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
            String path = String.format(FORM_FUNCTION_PATH, sender.getCommonPropPath(), tenantNumber, dcId, formId);
            if (sender.checkExists(path)) {
                String data = sender.getData(path);
                if (!StringUtils.isEmpty(data)) {
                    FormFunctionInfo info = JSON.parseObject(data, FormFunctionInfo.class);
                    // The form id is set after parsing, so the result carries the requested id
                    // whatever the stored JSON holds.
                    info.setFormId(formId);
                    return info;
                }
            }
        } catch (Exception e) {
            // Any ZooKeeper or parse failure is rethrown unchecked with its message, so an error
            // never yields the empty default below.
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Reached when the node is absent or empty: the info holds only the form id.
        FormFunctionInfo info = new FormFunctionInfo();
        info.setFormId(formId);
        return info;
    }

    /** 数据中心当前的降级规则 */
    public static List<ServiceForbiddenInfo> getServiceForbiddenInfo(Tenant tenant, long dcId) throws Exception {
        DefaultZookeeperSender sender = new DefaultZookeeperSender(tenant.getCluster().getLong("id"));
        String path = String.format(FORBIDDEN_PATH, sender.getCommonPropPath(), tenant.getBillNo(), dcId);
        // A missing node and an empty node both give an empty, mutable list.
        String data = sender.checkExists(path) ? sender.getData(path) : "";
        return StringUtils.isEmpty(data) ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(data, ServiceForbiddenInfo.class));
    }

    /** 整体覆盖数据中心的降级规则 */
    public static void saveForBiddenInfo2Zk(List<ServiceForbiddenInfo> infos, long clusterId, String tenantNumber, long dcId) throws Exception {
        DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
        // The whole JSON array is written, replacing the rules stored before, so callers must pass
        // the complete list; an empty list stores "[]".
        sender.setData(String.format(FORBIDDEN_PATH, sender.getCommonPropPath(), tenantNumber, dcId), JSON.toJSONString(infos));
    }

    /** 以ZK为准重建租户各数据中心的降级规则记录 */
    public static void syncZk2Db(Tenant tenant) throws Exception {
        for (DynamicObject dc : BusinessDataServiceHelper.load("mc_datacenter_entity", "id",
                new QFilter[]{new QFilter("tenantid", "=", tenant.getId())})) {
            long dcId = dc.getLong("id");
            // This data center's rows are deleted before ZooKeeper is read, so if the read throws,
            // the data center is left with no rows and the remaining data centers are not synced.
            DeleteServiceHelper.delete(ServiceForbiddenEntity.ENTITY, new QFilter[]{new QFilter("dcid", "=", dcId)});
            List<ServiceForbiddenInfo> infos = getServiceForbiddenInfo(tenant, dcId);
            List<DynamicObject> rows = new ArrayList<>();
            for (ServiceForbiddenInfo info : infos) {
                DynamicObject row = new DynamicObject(ServiceForbiddenEntity.ENTITY);
                // The rule's own id is reused as the row id, so rows match ZooKeeper entries one
                // to one.
                row.set("id", info.getId());
                row.set("tenantid", tenant.getId());
                row.set("dcid", dcId);
                row.set("formid", info.getFormId());
                row.set("formname", info.getFormName());
                row.set("appname", info.getAppName());
                row.set("key", info.getKey());
                row.set("methodname", info.getMethodName());
                // Args are stored as JSON text.
                row.set("args", JSON.toJSONString(info.getArgs()));
                row.set("functionname", info.getFunctionName());
                row.set("entrymethod", info.getEntryMethod());
                row.set("type", info.getType());
                row.set("enable", info.getEnable());
                row.set("starttime", info.getStartTime());
                row.set("endtime", info.getEndTime());
                row.set("notes", info.getNotes());
                rows.add(row);
            }
            // The save is skipped for a data center with no rules; the log still reports 0.
            if (!rows.isEmpty()) {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            }
            LOGGER.info("service forbidden rules of dc {} synced: {}", dcId, rows.size());
        }
    }
}
