/*
 * Creates a new cluster record by copying an existing one identified by its number. After
 * rejecting a number or name that any cluster already uses, it loads the source with the columns
 * from getEnvColumns. copyEnvColumns then builds a fresh record with a new id, copied settings and
 * copied configuration rows, and the caller overrides number and name before saving it. The save
 * is a single SaveServiceHelper call with no explicit transaction, followed by an operation log
 * entry.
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
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@McApiAuth(type = 5)
public class CopyCluster extends McApiService {

    public @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    String oldClusterNumber;
    /**
     * Number and name of the new cluster, limited to 60 and 100 characters.
     */
    public @McApiParam(length = 60) String clusterNumber;
    public @McApiParam(length = 100) String clusterName;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(this.getErrorMessage());
        }

        // A single filter joined with OR rejects the request if either the number or the name
        // clashes; for example, a new number paired with an existing name still fails with code
        // 602.
        if (QueryServiceHelper.exists("mc_environment_entity", new QFilter[]{
                new QFilter("number", "=", clusterNumber).or(new QFilter("name", "=", clusterName))})) {
            return error(602, ResManager.loadKDString("集群编码或名称已存在，不能重复", "CopyCluster_0", "bos-mc-webapi", new Object[0]));
        }

        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", getEnvColumns(),
                new QFilter[]{new QFilter("number", "=", oldClusterNumber)});
        // copyEnvColumns does not set number or name, so they are filled in here from the request.
        DynamicObject newEnv = copyEnvColumns(env);
        newEnv.set("number", clusterNumber);
        newEnv.set("name", clusterName);

        SaveServiceHelper.save(new DynamicObject[]{newEnv});
        Tools.addLog("mc_environment_entity", ResManager.loadKDString("新增", "CopyCluster_1", "bos-mc-webapi", new Object[0]),
                ResManager.loadKDString("调用接口复制新增集群[", "CopyCluster_2", "bos-mc-webapi", new Object[0]) + clusterNumber
                        + ResManager.loadKDString("]成功", "CopyCluster_3", "bos-mc-webapi", new Object[0]));
        return success(null);
    }

    /**
     * Comma-separated property list for loadSingle; entry fields such as confproperty and
     * advancekey must be listed so the two entry collections are loaded with their values.
     */
    private static String getEnvColumns() {
        return "id,number,name,version,zkurl,zkrootpath,serviceurl,xconsoleukey,xapiclientsecret,xapiclientid,region,cname,pid,appstoremachine,path,url,static_rs_machine,static_rs_path,status,envtype,description,entryentity,confproperty,value,advanceconfig,advancekey,advancevalue,enable,monitordb";
    }

    private static DynamicObject copyEnvColumns(DynamicObject env) {
        DynamicObject newEnv = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        // The copy gets a fresh random id, which is also used as its masterid, instead of the
        // source record's id.
        Long id = CommonUtils.createRandomID();
        newEnv.set("id", id);
        newEnv.set("masterid", id);
        newEnv.set("version", env.get("version"));
        newEnv.set("zkurl", env.get("zkurl"));
        newEnv.set("zkrootpath", env.get("zkrootpath"));
        newEnv.set("serviceurl", env.get("serviceurl"));
        newEnv.set("description", env.get("description"));
        newEnv.set("envtype", env.get("envtype"));
        newEnv.set("appstoremachine", env.get("appstoremachine"));
        newEnv.set("path", env.get("path"));
        newEnv.set("url", env.get("url"));
        newEnv.set("static_rs_machine", env.get("static_rs_machine"));
        newEnv.set("static_rs_path", env.get("static_rs_path"));
        newEnv.set("monitordb", env.get("monitordb"));
        // Timestamps and state are not copied: the new cluster is stamped with the current time,
        // marked enabled with "1" and given status "C".
        newEnv.set("createtime", new Date());
        newEnv.set("modifytime", new Date());
        newEnv.set("enable", "1");
        newEnv.set("status", "C");

        DynamicObjectCollection confs = env.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection newConfs = newEnv.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection advanceConfs = env.getDynamicObjectCollection("advanceconfig");
        DynamicObjectCollection newAdvanceConfs = newEnv.getDynamicObjectCollection("advanceconfig");

        // Configuration rows are recreated with addNew on the new collections, so the copy owns
        // its own rows and carries over only the property/value and key/value fields.
        for (DynamicObject conf : confs) {
            DynamicObject newConf = newConfs.addNew();
            newConf.set("confproperty", conf.get("confproperty"));
            newConf.set("value", conf.get("value"));
        }
        for (DynamicObject advanceConf : advanceConfs) {
            DynamicObject newAdvanceConf = newAdvanceConfs.addNew();
            newAdvanceConf.set("advancekey", advanceConf.get("advancekey"));
            newAdvanceConf.set("advancevalue", advanceConf.get("advancevalue"));
        }
        return newEnv;
    }
}
