/*
 * Creates, edits or deletes a database-split template in mc_datacenter_db_rule, keyed by its
 * number, as chosen by the operation parameter. The name, parent and dbinfo values are read
 * straight from the raw params map. dbinfo maps a database name to a comma-separated list of split
 * key numbers. The delete operation removes the whole template when dbinfo is absent, and
 * otherwise removes only the named entry rows. The new and modify operations both pass dbinfo
 * through setDbInfo, which fills the entryentity rows and their dbkey references before the save.
 * Any exception is logged and returned as an error carrying its message.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.DbKeyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditDbCenterTemplateService extends McApiService {

    /**
     * The number is the lookup key in all three operations.
     */
    @McApiParam
    public String number; //模板编号

    /**
     * Accepts "delete", "new" or "modify"; any other value returns an error.
     */
    @McApiParam
    public String operation; //操作类型

    private static final Logger LOGGER = LoggerBuilder.getLogger(EditDbCenterTemplateService.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        try {
            // These values are not bound as McApiParam fields, so each may be absent. A value of
            // another type fails the cast, and the catch below turns that into an error response.
            String name = (String) params.get("name"); //模板名称
            String parentid = (String) params.get("parent"); //父节点id
            // The raw Map cast is unchecked; setDbInfo calls split on each value, so the values
            // are expected to be strings.
            Map<String, String> dbInfos = (Map) params.get("dbinfo"); //分库信息

            // The template becomes a leaf only when a valid parent id is supplied.
            boolean isLeaf = false; //是否为叶子节点
            // A null result means no template has this number; delete and modify require one to
            // exist, while new requires that none does.
            DynamicObject template = BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule",
                    "number,name,modifytime,enable,isleaf,level,status,parent,createtime,dbname,dbkey",
                    new QFilter[]{new QFilter("number", "=", number)});
            //删除
            if ("delete".equals(operation)) {
                if (Objects.isNull(template)) {
                    return error(ResManager.loadKDString("模板编码不存在","EditDbCenterTemplateService_0","bos-mc-webapi", new Object[0]));
                }
                // Without dbinfo, the whole template is deleted by number.
                if (Objects.isNull(dbInfos)) {
                    DeleteServiceHelper.delete("mc_datacenter_db_rule", new QFilter[]{new QFilter("number", "=", number)});
                    return success(ResManager.loadKDString("删除模板成功","EditDbCenterTemplateService_1","bos-mc-webapi", new Object[0]),null);
                }
                DynamicObjectCollection dbs = template.getDynamicObjectCollection("entryentity");
                ArrayList<String> dbName = new ArrayList<>();
                for (DynamicObject db : dbs) {
                    dbName.add(db.getString("dbname"));
                }
                // Every requested name must exist among the entry rows. For example, with rows
                // {a,b} and dbinfo keys {a,c} the call is refused and nothing is removed.
                if (!dbName.containsAll(dbInfos.keySet())) {
                    return error(ResManager.loadKDString("有数据库名不存在","EditDbCenterTemplateService_2","bos-mc-webapi", new Object[0]));
                }
                // Only the dbinfo keys matter when deleting rows; their values are ignored.
                dbs.removeIf(e->dbInfos.containsKey(e.getString("dbname")));
                SaveServiceHelper.save(new DynamicObject[]{template});
                return success(ResManager.loadKDString("删除分库信息成功","EditDbCenterTemplateService_3","bos-mc-webapi", new Object[0]),null);
            }
            if ("new".equals(operation)) {
                if (Objects.nonNull(template)) {
                    return error(ResManager.loadKDString("该编码已存在","EditDbCenterTemplateService_4","bos-mc-webapi", new Object[0]));
                }
                if (StringUtils.isEmpty(name) || Objects.isNull(dbInfos)) {
                    return error(ResManager.loadKDString("有必填参数值为空或者没传。","EditDbCenterTemplateService_5","bos-mc-webapi", new Object[0]));
                }
                template = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
                // The parent must exist and must itself have parent 0, so the tree has at most two
                // levels: roots at level 0 and leaves at level 1.
                if (!StringUtils.isEmpty(parentid)) {
                    DynamicObject parent = QueryServiceHelper.queryOne("mc_datacenter_db_rule", "id,parent",
                            new QFilter[]{new QFilter("id", "=", parentid)});
                    // For example, a parent whose own parent is 7 is already a child, so it is
                    // rejected.
                    if (Objects.isNull(parent) || parent.getLong("parent") != 0L) {
                        return error(ResManager.loadKDString("父节点不存在或父节点不能为二级子节点","EditDbCenterTemplateService_6",
                                "bos-mc-webapi", new Object[0]));
                    }
                    isLeaf = true;
                }
                template.set("name", name);
                template.set("number", number);
                template.set("masterid", template.getPkValue());
                template.set("enable", CommonUtils.getBooleanValue(true));
                template.set("isleaf", isLeaf);
                template.set("level", isLeaf ? 1 : 0);
                template.set("status", "C");
                if (isLeaf) {
                    // parentid is known to be non-empty here; a non-numeric value throws in
                    // parseLong and is caught below.
                    template.set("parent", Long.parseLong(parentid));
                }
                template.set("modifytime", new Date());
                // setDbInfo can return false after filling some rows. The template is then not
                // saved, so those changes stay in memory only.
                if (!setDbInfo(dbInfos, template)) {
                    return error(ResManager.loadKDString("有分库标识不存在","EditDbCenterTemplateService_7",
                            "bos-mc-webapi", new Object[0]));
                }
                SaveServiceHelper.save(new DynamicObject[]{template});

                return success(ResManager.loadKDString("新增成功","EditDbCenterTemplateService_8","bos-mc-webapi", new Object[0]),null);
            } else if ("modify".equals(operation)) {
                if (Objects.isNull(template)) {
                    return error(ResManager.loadKDString("模板编码不存在","EditDbCenterTemplateService_0","bos-mc-webapi", new Object[0]));
                }
                if (Objects.isNull(dbInfos)) {
                    return error(ResManager.loadKDString("有必填参数值为空或者没传。","EditDbCenterTemplateService_5","bos-mc-webapi", new Object[0]));
                }
                if (!setDbInfo(dbInfos, template)) {
                    return error(ResManager.loadKDString("有分库标识不存在","EditDbCenterTemplateService_7",
                            "bos-mc-webapi", new Object[0]));
                }
                SaveServiceHelper.save(new DynamicObject[]{template});
                // Unlike the other branches, modify returns the template number as data.
                return success(ResManager.loadKDString("修改成功","EditDbCenterTemplateService_9","bos-mc-webapi", new Object[0]),number);
            } else {
                return error(ResManager.loadKDString("该操作不存在","EditDbCenterTemplateService_10",
                        "bos-mc-webapi", new Object[0]));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /**
     * For each dbinfo entry, finds the entry row with the same dbname or appends a new one, then
     * rebuilds that row's dbkey list from the comma-separated numbers, trimmed. For example,
     * {"db1":"k1, k2"} gives row db1 referencing k1 and k2. The method returns false at the first
     * number that DbKeyService does not know.
     */
    private boolean setDbInfo(Map<String, String> dbInfos, DynamicObject template) {
        DynamicObjectCollection dbs = template.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, String> dbInfo : dbInfos.entrySet()) {
            String name = dbInfo.getKey();
            DynamicObject data = null;
            for (DynamicObject db : dbs) {
                if (name.equals(db.getString("dbname"))) {
                    data = db;
                    break;
                }
            }
            if (data == null) {
                data = dbs.addNew();
            }
            DynamicObjectCollection numbers = data.getDynamicObjectCollection("dbkey");
            // Clearing first makes modify replace a row's key list instead of appending to it.
            numbers.clear();
            // An empty value splits into one empty string, which must then pass the isExistNumber
            // check like any other number.
            String[] dbkeys = dbInfo.getValue().split(",");
            List<String> collect = Arrays.stream(dbkeys).map(String::trim).collect(Collectors.toList());
            for (String dbkey : collect) {
                if (!DbKeyService.isExistNumber(dbkey,null)) {
                    return false;
                }
                DynamicObject db = numbers.addNew();
                // fbaseDataId stores the primary key of the key record that matches this number.
                db.set("fbaseDataId", DbKeyService.getByNumber(dbkey).getPkValue());
            }
            data.set("dbname", name);
            data.set("dbkey", numbers);
        }
        return true;
    }


}
