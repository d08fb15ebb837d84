/*
 * Writes a tenant's language codes, in entry order, as a JSON array to a node under its cluster's
 * common path.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 租户启用语言（语言分录的语言编码）发布到集群ZK
 */
public class LanguageDeployer {

    private static final Logger LOGGER = LoggerBuilder.getLogger(LanguageDeployer.class);

    private final Tenant tenant;

    public LanguageDeployer(Tenant tenant) {
        this.tenant = tenant;
    }

    /** 写入语言列表；失败只记日志，语言已保存可再次发布 */
    public void push() {
        // Every exception is caught and logged, so callers cannot tell whether the write happened.
        // A tenant with no language entries writes an empty array.
        try {
            DefaultZookeeperSender sender = new DefaultZookeeperSender(tenant.getCluster().getLong("id"));
            JSONArray array = new JSONArray();
            tenant.getDynamicObjectCollection("languageentry").forEach(language -> array.add(language.getString("langnumber")));
            sender.setData(String.format("%smc.tenant.%s.languages", sender.getCommonPropPath(), tenant.getBillNo()), array.toJSONString());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
