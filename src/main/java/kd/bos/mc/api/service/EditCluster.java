/*
 * Handles a web API request that creates, modifies or soft-deletes a cluster record in
 * mc_environment_entity, chosen by the operation field and keyed by the clusterNumber field. The
 * record with that number is loaded once up front and then serves as the duplicate check for
 * "new", the target for "modify" and the target for "delete". Creation validates each value, fills
 * a new record, copies the common configs marked as must-inherit into its config entries, then
 * saves and writes an operation log. Modification changes only the fields whose parameters are
 * non-empty, and deletion disables the record and stamps a time suffix onto its name and number.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.entity.MachineEntity;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 新增/修改/删除集群
 *
 */
@McApiAuth(type = 5)
public class EditCluster extends McApiService {

    /**
     * Business key of the cluster: looked up to find an existing record and, for "new", stored as
     * the new record's number (at most 60 characters).
     */
    @McApiParam
    public String clusterNumber; // 集群编码

    /**
     * Selects the branch: "new", "modify" or "delete"; any other value, including null, ends in
     * the "operation type does not exist" error.
     */
    @McApiParam
    public String operation; // 操作类型

    private static final Logger LOGGER = LoggerBuilder.getLogger(EditCluster.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The base-class check runs before any parameter is read; if it fails, its message is
        // returned and nothing is loaded or saved.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            String clusterName = (String) params.get("clusterName");
            String zkUrl = (String) params.get("zkUrl");
            String zkPath = (String) params.get("zkPath");
            String serviceUrl = (String) params.get("serviceUrl");
            String zkUser = (String) params.get("zkUser");
            String zkPassword = (String) params.get("zkPassword");
            String description = (String) params.get("description");
            String type = (String) params.get("type");
            String appstoreMachine = (String) params.get("appstoreMachine");
            String appstorePath = (String) params.get("appstorePath");
            String appstoreUrl = (String) params.get("appstoreUrl");
            String staticRSMachine = (String) params.get("staticRSMachine");
            String staticRSPath = (String) params.get("staticRSPath");
            // Loaded before branching because every branch needs it: for "new" a non-null result
            // means the number is taken, while for "modify" and "delete" a null result is an
            // error. Only the columns listed by getEnvColumns are loaded.
            DynamicObject cluster = BusinessDataServiceHelper.loadSingle("mc_environment_entity", getEnvColumns(), new QFilter[]{new QFilter("number", "=", clusterNumber)});
            if ("new".equals(operation)) {
                // 创建集群
                if (StringUtils.isEmpty(clusterName) || StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(serviceUrl) || StringUtils.isEmpty(description)) {
                    // Cluster name, zk URL, service URL and description are the only values
                    // required for creation; the others are optional or get defaults below.
                    return error(ResManager.loadKDString("有必填参数为空或没传", "EditCluster_0", "bos-mc-webapi"));
                }
                DynamicObject newCluster = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
                // The same random ID is used as both id and masterid of the new record.
                Long id = CommonUtils.createRandomID();
                newCluster.set("id", id);
                newCluster.set("masterid", id);
                newCluster.set("createtime", new Date());
                newCluster.set("modifytime", new Date());
                newCluster.set("version", "null");
                newCluster.set("enable", "1");
                newCluster.set("status", "C");
                boolean isNameExist = QueryServiceHelper.exists("mc_environment_entity", new QFilter[]{
                        new QFilter("name", "=", clusterName)
                });
                // Creation is refused if either the number (the record loaded above) or the name
                // is already used by any record, disabled ones included. Deleted clusters get
                // renamed, so their old name and number do not block reuse here.
                if (Objects.nonNull(cluster) || isNameExist) {
                    return error(ResManager.loadKDString("集群名称或编码已经存在", "EditCluster_1", "bos-mc-webapi"));
                }
                // Errors returned after fields have been set are still safe to return because
                // newCluster is only saved at the end of this branch.
                if (clusterName.length() > 100 || clusterNumber.length() > 60) {
                    return error(ResManager.loadKDString("集群编码或名称长度超过限制", "EditCluster_2", "bos-mc-webapi"));
                }
                newCluster.set("name", clusterName);
                newCluster.set("number", clusterNumber);
                if (serviceUrl.length() > 200) {
                    return error(ResManager.loadKDString("url长度超过限制", "EditCluster_3", "bos-mc-webapi"));
                }
                newCluster.set("serviceurl", serviceUrl);
                if (zkUrl.length() > 200) {
                    return error(ResManager.loadKDString("zkUrl长度超过限制", "EditCluster_4", "bos-mc-webapi"));
                }
                newCluster.set("zkurl", zkUrl);
                // An empty zkPath falls back to the root path "/".
                if (StringUtils.isNotEmpty(zkPath)) {
                    if (zkPath.length() > 200) {
                        return error(ResManager.loadKDString("zkPath长度超过限制", "EditCluster_5", "bos-mc-webapi"));
                    }
                    newCluster.set("zkrootpath", zkPath);
                } else {
                    newCluster.set("zkrootpath", "/");
                }
                if (description.length() > 200) {
                    return error(ResManager.loadKDString("description长度超过限制", "EditCluster_6", "bos-mc-webapi"));
                }
                newCluster.set("description", description);
                if (StringUtils.isNotEmpty(zkUser) && zkUser.length() > 200) {
                    return error(ResManager.loadKDString("zkUser长度超过限制", "EditCluster_7", "bos-mc-webapi"));
                }
                // Stored even when empty, unlike the optional appstore and static resource fields,
                // which are set only when present.
                newCluster.set("zkusername", zkUser);
                if (StringUtils.isNotEmpty(zkPassword) && zkPassword.length() > 200) {
                    return error(ResManager.loadKDString("zkPassword长度超过限制", "EditCluster_8", "bos-mc-webapi"));
                }
                // The zk password is kept in encoded form; the modify branch encodes it the same
                // way.
                newCluster.set("zkpassword", Encrypters.encode(zkPassword));
                newCluster.set("isusekdcloud", Boolean.FALSE);
                newCluster.set("greencluster", Boolean.FALSE);
                // Only "test", "prod" and "dev" are accepted as cluster types; a missing type
                // defaults to "test", and an unknown one fails the whole request.
                if (StringUtils.isNotEmpty(type)) {
                    switch(type){
                        case "test":
                        case "prod":
                        case "dev":
                            newCluster.set("envtype", type);
                            break;
                        default: return error(ResManager.loadKDString("传入的集群类型", "EditCluster_9", "bos-mc-webapi") + type + ResManager.loadKDString("不存在", "EditCluster_10", "bos-mc-webapi"));
                    }
                } else { // test
                    newCluster.set("envtype", "test");
                }
                // The machine must already exist by name; the full machine record (all
                // MachineEntity fields) is then loaded and linked as a reference.
                if (StringUtils.isNotEmpty(appstoreMachine)) {
                    boolean exists = QueryServiceHelper.exists("mc_machine_entity", new QFilter[]{new QFilter("name", "=", appstoreMachine)});
                    if (!exists) {
                        return error(ResManager.loadKDString("机器[", "EditCluster_11", "bos-mc-webapi") + appstoreMachine + ResManager.loadKDString("]不存在", "EditCluster_12", "bos-mc-webapi"));
                    }
                    DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_machine_entity", EntityUtils.getAllFieldStr(MachineEntity.class), new QFilter[]{new QFilter("name", "=", appstoreMachine)});
                    newCluster.set("appstoremachine", object);
                }
                if (StringUtils.isNotEmpty(appstorePath)) {
                    if (appstorePath.length() > 200) {
                        return error(ResManager.loadKDString("appstoreMachine长度超过限制", "EditCluster_13", "bos-mc-webapi"));
                    }
                    newCluster.set("path", appstorePath);
                }
                if (StringUtils.isNotEmpty(appstoreUrl)) {
                    if (appstoreUrl.length() > 200) {
                        return error(ResManager.loadKDString("appstoreUrl长度超过限制", "EditCluster_14", "bos-mc-webapi"));
                    }
                    newCluster.set("url", appstoreUrl);
                }
                if (StringUtils.isNotEmpty(staticRSMachine)) {
                    if (staticRSMachine.length() > 200) {
                        return error(ResManager.loadKDString("staticRSMachine长度超过限制", "EditCluster_15", "bos-mc-webapi"));
                    }
                    boolean exists = QueryServiceHelper.exists("mc_machine_entity", new QFilter[]{new QFilter("name", "=", staticRSMachine)});
                    if (!exists) {
                        return error(ResManager.loadKDString("机器[", "EditCluster_11", "bos-mc-webapi") + staticRSMachine + ResManager.loadKDString("]不存在", "EditCluster_12", "bos-mc-webapi"));
                    }
                    DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_machine_entity", EntityUtils.getAllFieldStr(MachineEntity.class), new QFilter[]{new QFilter("name", "=", staticRSMachine)});
                    newCluster.set("static_rs_machine", object);
                }
                if (StringUtils.isNotEmpty(staticRSPath)) {
                    if (staticRSPath.length() > 200) {
                        return error(ResManager.loadKDString("staticRSPath长度超过限制", "EditCluster_16", "bos-mc-webapi"));
                    }
                    newCluster.set("static_rs_path", staticRSPath);
                }

                // 新增集群的默认配置
                DynamicObjectCollection confs = newCluster.getDynamicObjectCollection("entryentity");
                DynamicObject[] configs = getMustInheritConfigs();
                for (DynamicObject config : configs) {// 将必须继承的配置复制到集群配置分录
                    DynamicObject newConf = confs.addNew();
                    newConf.set("confproperty", config);
                    newConf.set("value", config.getString("value"));
                    newConf.set("isencrypt", config.getString("isencrypt"));
                    newConf.set("value_tag", config.getString("value_tag"));
                    // Every copied entry gets isdelete set to TRUE.
                    newConf.set("isdelete", Boolean.TRUE);
                }

                // The record is saved only after all checks pass, and the log entry is written
                // only after the save returns.
                SaveServiceHelper.save(new DynamicObject[]{newCluster});
                Tools.addLog("mc_environment_entity", ResManager.loadKDString("新增", "EditCluster_17", "bos-mc-webapi"),
                        ResManager.loadKDString("调用接口新增集群[", "EditCluster_18", "bos-mc-webapi") + clusterNumber + ResManager.loadKDString("]成功", "EditCluster_19", "bos-mc-webapi"));
                return success(null);
            } else if ("modify".equals(operation)) {
                // 修改集群 没有参数的就不修改
                Set<String> property = new HashSet<>(20);
                if (Objects.isNull(cluster)) {
                    return error(ResManager.loadKDString("集群[", "EditCluster_20", "bos-mc-webapi") + clusterNumber + ResManager.loadKDString("]不存在", "EditCluster_12", "bos-mc-webapi"));
                }
                // Every entry in params is checked, not only the cluster fields, so any parameter
                // value longer than 200 characters rejects the request before anything changes.
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (String.valueOf(param.getValue()).length() > 200) {
                        return error(param.getKey() + ResManager.loadKDString("长度超过限制", "EditCluster_21", "bos-mc-webapi"));
                    }
                    // The cluster name has the tighter limit of 100 characters, matching the limit
                    // used on creation.
                    if ("clusterName".equals(param.getKey()) && String.valueOf(param.getValue()).length() > 100) {
                        return error(ResManager.loadKDString("集群名称长度超出限制", "EditCluster_22", "bos-mc-webapi"));
                    }
                }
                if (StringUtils.isNotEmpty(clusterName)) {
                    // The name must be unique among other records; excluding the cluster's own id
                    // lets a request resend the current name without failing.
                    if (QueryServiceHelper.exists("mc_environment_entity", new QFilter[]{
                            new QFilter("name", "=", clusterName).and(new QFilter("id", "!=", cluster.getString("id")))
                    })) {
                        return error(ResManager.loadKDString("集群名称[", "EditCluster_23", "bos-mc-webapi") + clusterName + ResManager.loadKDString("]已存在", "EditCluster_24", "bos-mc-webapi"));
                    }
                    cluster.set("name", clusterName);
                    property.add(ResManager.loadKDString("集群名称", "EditCluster_25", "bos-mc-webapi"));
                }
                // From here on, an empty or missing parameter leaves its field untouched, so a
                // request may change any subset of fields.
                if (StringUtils.isNotEmpty(serviceUrl)) {
                    cluster.set("serviceurl", serviceUrl);
                    property.add(ResManager.loadKDString("服务地址", "EditCluster_26", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(zkUrl)) {
                    cluster.set("zkurl", zkUrl);
                    property.add(ResManager.loadKDString("zk地址", "EditCluster_27", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(zkPath)) {
                    cluster.set("zkrootpath", zkPath);
                    property.add(ResManager.loadKDString("zk配置根目录", "EditCluster_28", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(zkUser)) {
                    cluster.set("zkusername", zkUser);
                    property.add(ResManager.loadKDString("zk用户名", "EditCluster_29", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(zkPassword)) {
                    cluster.set("zkpassword", Encrypters.encode(zkPassword));
                    property.add(ResManager.loadKDString("zk密码", "EditCluster_30", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(description)) {
                    cluster.set("description", description);
                    property.add(ResManager.loadKDString("环境描述", "EditCluster_31", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(type)) {
                    // An invalid type returns an error after earlier fields were already set on
                    // the loaded object; since the save comes later, nothing is persisted.
                    switch(type){
                        case "test":
                        case "prod":
                        case "dev":
                            cluster.set("envtype", type);
                            break;
                        default: return error(ResManager.loadKDString("传入的集群类型", "EditCluster_9", "bos-mc-webapi") + type + ResManager.loadKDString("不存在", "EditCluster_10", "bos-mc-webapi"));
                    }
                    property.add(ResManager.loadKDString("集群类型", "EditCluster_32", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(appstoreMachine)) {
                    // Unlike creation, only the machine's name column is loaded before it is
                    // linked as the reference.
                    DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", "name", new QFilter[]{
                            new QFilter("name", "=", appstoreMachine)
                    });
                    if (Objects.isNull(machine)) {
                        return error(ResManager.loadKDString("名称为[", "EditCluster_33", "bos-mc-webapi") + appstoreMachine + ResManager.loadKDString("]的机器不存在", "EditCluster_34", "bos-mc-webapi"));
                    }
                    cluster.set("appstoremachine", machine);
                    property.add(ResManager.loadKDString("应用仓库机器", "EditCluster_35", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(appstorePath)) {
                    cluster.set("path", appstorePath);
                    property.add(ResManager.loadKDString("应用仓库路径", "EditCluster_36", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(appstoreUrl)) {
                    cluster.set("url", appstoreUrl);
                    property.add(ResManager.loadKDString("应用仓库地址", "EditCluster_37", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(staticRSMachine)) {
                    DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", "name", new QFilter[]{
                            new QFilter("name", "=", staticRSMachine)
                    });
                    if (Objects.isNull(machine)) {
                        return error(ResManager.loadKDString("名称为[", "EditCluster_33", "bos-mc-webapi") + staticRSMachine + ResManager.loadKDString("]的机器不存在", "EditCluster_34", "bos-mc-webapi"));
                    }
                    cluster.set("static_rs_machine", machine);
                    property.add(ResManager.loadKDString("静态资源机器", "EditCluster_38", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(staticRSPath)) {
                    cluster.set("static_rs_path", staticRSPath);
                    property.add(ResManager.loadKDString("静态资源路径", "EditCluster_39", "bos-mc-webapi"));
                }
                // Saves the loaded object with whatever fields changed; if no field parameter was
                // given, it is saved unchanged and the log lists an empty set.
                SaveServiceHelper.save(new DynamicObject[]{cluster});
                Tools.addLog("mc_environment_entity", ResManager.loadKDString("修改", "EditCluster_40", "bos-mc-webapi"),
                        ResManager.loadKDString("调用接口修改集群[", "EditCluster_41", "bos-mc-webapi") + clusterNumber + ResManager.loadKDString("]参数", "EditCluster_42", "bos-mc-webapi") + property + ResManager.loadKDString("成功", "EditCluster_43", "bos-mc-webapi"));
                return success(null);
            }else if ("delete".equals(operation)){
                // 删除集群
                if (Objects.isNull(cluster)) {
                    // Deleting a cluster number that does not exist is an error, so a repeated
                    // delete on the original number fails once the first has renamed it.
                    return error(ResManager.loadKDString("集群[", "EditCluster_20", "bos-mc-webapi") + clusterNumber + ResManager.loadKDString("]不存在", "EditCluster_12", "bos-mc-webapi"));
                }
                long id = cluster.getLong("id");
                // A cluster that is being upgraded cannot be deleted.
                if(UpgradeUtil.isUpdating(id)){
                    return error(ResManager.loadKDString("当前集群正在升级，不能删除", "EditCluster_44", "bos-mc-webapi"));
                }
                // Deletion is soft: the record stays but is disabled and renamed, which frees the
                // original name and number for a later "new" request.
                cluster.set("enable", "0");
                // Colons are removed from the current time string before it is used as the suffix.
                String timeStamp = DateUtils.getTime().replace(":", "");
                int nameMaxLength = 200;
                int numberMaxLength = 60;
                // The limits 200 and 60 bound the name and number after the suffix is added;
                // append trims the original text when needed to stay within them.
                cluster.set("name", append(cluster.getString("name"), nameMaxLength, timeStamp));
                cluster.set("number", append(cluster.getString("number"), numberMaxLength, timeStamp));
                SaveServiceHelper.save(new DynamicObject[]{cluster});
                Tools.addLog("mc_environment_entity", ResManager.loadKDString("删除", "EditCluster_45", "bos-mc-webapi"),
                        ResManager.loadKDString("调用接口删除集群[", "EditCluster_46", "bos-mc-webapi") + clusterNumber + ResManager.loadKDString("]成功", "EditCluster_19", "bos-mc-webapi"));
                return success(null);
            }
            return error(ResManager.loadKDString("操作类型不存在", "EditCluster_47", "bos-mc-webapi"));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /**
     * 获取必须继承的公共配置 新增集群时使用
     *
     * @return 必须继承的配置
     */
    private static DynamicObject[] getMustInheritConfigs() {
        // Selects the leaf common configs whose inheritnature is "1"; creation copies each of them
        // into the new cluster's config entries.
        return BusinessDataServiceHelper.load("common_conf_entity", "id, name, value, inheritnature, isencrypt, value_tag",
                new QFilter[]{new QFilter("inheritnature", "=", "1").and(new QFilter("isleaf", "=", Boolean.TRUE))});
    }

    /**
     * 追加字符到结尾，超过最大长度时截掉原始字符串末尾再追加。
     *
     * @param origin 原始字符串
     * @param maxLength 追加后的最大长度
     * @param appendStr 需要追加的字符串
     * @return 处理后的字符串
     */
    private static String append(String origin, int maxLength, String appendStr){
        // The comparison is strict, so an origin exactly maxLength minus suffix length long goes
        // to the trimming path, which trims zero characters and gives the same result. Example
        // with maxLength 60 and a 6-character suffix: a 50-character origin returns 56 characters
        // unchanged plus suffix.
        if (origin.length() < maxLength - appendStr.length()) { // 还能容下
            return origin + appendStr;
        }
        // diff is the room left before maxLength and may be negative. Example with a 6-character
        // suffix and maxLength 60: origin length 55 gives diff 5, so 6 - 5 = 1 character is cut
        // and 54 + 6 = 60 is returned; origin length 65 gives diff -5, so 11 are cut, again giving
        // 60.
        int diff = maxLength - origin.length();
        return origin.substring(0, origin.length() - (appendStr.length() - diff)) + appendStr;
    }

    /**
     * 获取集群实体的属性串
     *
     * @return 集群实体属性串
     */
    private static String getEnvColumns() {
        // Column list used when loading the cluster by number; the modify and delete branches set
        // and save only fields from this list, plus enable.
        return "number,name,zkurl,zkrootpath,zkusername,zkpassword," +
                "serviceurl,description,appstoremachine,path,url,static_rs_machine,static_rs_path,envtype,enable";
    }
}
