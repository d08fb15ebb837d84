package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 租户启用语言发布到集群ZK
 */
public class LanguageDeployer {

    private static final Logger LOGGER = LoggerBuilder.getLogger(LanguageDeployer.class);

    private final Tenant tenant;

    public LanguageDeployer(Tenant tenant) {
        this.tenant = tenant;
    }

    /** 写入语言列表；失败只记日志，语言已保存可再次发布 */
    public void push() {
        try {
            DefaultZookeeperSender sender = new DefaultZookeeperSender(tenant.getCluster().getLong("id"));
            DynamicObject row = BusinessDataServiceHelper.loadSingle(tenant.getId(), "mc_tenants");
            String languages = row == null ? null : row.getString("languages");
            JSONArray array = new JSONArray();
            if (languages != null && !languages.isEmpty()) {
                array.addAll(java.util.Arrays.asList(languages.split(",")));
            }
            sender.setData(String.format("%smc.tenant.%s.languages", sender.getCommonPropPath(), tenant.getBillNo()), array.toJSONString());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
