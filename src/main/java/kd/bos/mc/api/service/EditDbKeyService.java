/*
 * Adds, renames or deletes a database-split key record in mc_dbkey_entity, identified by its
 * number. Before branching, the code loads the key and, if it exists, looks for
 * mc_datacenter_db_entity rows whose comma-separated db_split holds the key id, collecting
 * their data-center ids. Modify and delete are refused while any such row exists. New checks the
 * key's format and the lengths before saving. A successful operation writes a log entry, and
 * exceptions are logged and returned as an error.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 修改分库标识相关接口,入参：操作/标识编码/标识名称(操作：new新增 , modify修改，delete删除)
 */
@McApiAuth(type = 5)
public class EditDbKeyService extends McApiService {
    @McApiParam
    public String key;
    @McApiParam
    public String name;
    /**
     * This parameter is optional; an empty value defaults to "new" below.
     */
    @McApiParam(notNull = false)
    public String operation;

    private static final Logger LOGGER = LoggerBuilder.getLogger(EditDbKeyService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        try {
            if (StringUtils.isEmpty(operation)) {
                operation = "new";
            }
            Date time = new Date();
            // dbKey is only read when isExist is true.
            DynamicObject dbKey = DbKeyService.getByNumber(key);
            boolean isExist = DbKeyService.isExistNumber(key,null);

            //检查该标识是否被数据中心关联
            boolean isAssociated = false;
            String datacenters = "";
            if(isExist){
                long id = dbKey.getLong("id");
                // Any row found here marks the key as associated, which later blocks modify and
                // delete.
                DynamicObject[] dbSources = BusinessDataServiceHelper.load("mc_datacenter_db_entity",
                        "datacenterid",
                        new QFilter[]{
                                new QFilter("db_split", "=", String.valueOf(id)).or("db_split", "like", id + ",%")
                                        .or("db_split", "like", "%," + id).or("db_split", "like", "%," + id + ",%")
                        });
                if(dbSources.length != 0){
                    isAssociated = true;
                    StringBuilder _datacenters = new StringBuilder();
                    for (DynamicObject dbSource : dbSources) {
                        _datacenters.append(dbSource.get("datacenterid"));
                        _datacenters.append(", ");
                    }
                    // removeEnd strips the trailing separator; for example "1, 2, " becomes "1, 2"
                    // for the error message.
                    datacenters = org.apache.commons.lang3.StringUtils.removeEnd(_datacenters.toString(), ", ");

                }
            }
            if ("new".equals(operation)) {
                if (isExist) {
                   return error(ResManager.loadKDString("分库标识[","EditDbKeyService_0","bos-mc-webapi", new Object[0]) + key + ResManager.loadKDString("]已存在","EditDbKeyService_1","bos-mc-webapi", new Object[0]));
                }
                // The first character must be a letter, underscore, dollar or dot, and at least
                // one more character must follow. So "a1" passes, while "1a" and "a" fail.
                if (!Tools.validateValue(key, "^[A-Za-z_$.]+[A-Za-z_$.\\d]+$")) {
                    return error(ResManager.loadKDString("分库标识只能由数字，字母(Aa-Zz)，_（下划线），.（英文句号）和$组成,且不能以数字开头。","EditDbKeyService_2","bos-mc-webapi", new Object[0]));
                }
                // The key may be at most 30 characters and the name at most 100.
                if(key.length()>30 || name.length()>100) {
                    return error(ResManager.loadKDString("分库标识长度不能超过30，名称长度不能超过100","EditDbKeyService_3","bos-mc-webapi", new Object[0]));
                }

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mc_dbkey_entity");
                dynamicObject.set("number", key);
                dynamicObject.set("name", name);
                dynamicObject.set("modifytime", time);
                dynamicObject.set("createtime", time);
                dynamicObject.set("status", "C");
                // A new key is saved enabled, with status "C".
                dynamicObject.set("enable", 1);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } else if ("modify".equals(operation)) {
                if (!isExist) {
                    return error(ResManager.loadKDString("分库标识[","EditDbKeyService_0","bos-mc-webapi", new Object[0]) + key + ResManager.loadKDString("]不存在","EditDbKeyService_4","bos-mc-webapi", new Object[0]));
                }
                if(isAssociated) {
                    return error(String.format(ResManager.loadKDString("存在数据中心[%s]已关联该标识，不可修改","EditDbKeyService_5","bos-mc-webapi", new Object[0]), datacenters));
                }
                // The key is reloaded here instead of reusing dbKey, and the change is written
                // with update rather than save.
                DynamicObject dynamicObject = DbKeyService.getByNumber(key);
                dynamicObject.set("name", name);
                dynamicObject.set("modifytime", time);
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            } else if("delete".equals(operation)){
                if (!isExist) {
                    return error(ResManager.loadKDString("分库标识[","EditDbKeyService_0","bos-mc-webapi", new Object[0]) + key + ResManager.loadKDString("]不存在","EditDbKeyService_4","bos-mc-webapi", new Object[0]));
                }
                if(isAssociated) {
                    return error(String.format(ResManager.loadKDString("存在数据中心[%s]已关联该标识，不可删除","EditDbKeyService_6","bos-mc-webapi", new Object[0]), datacenters));
                }
                // Deletion is by number; the association check above has already confirmed that no
                // data-center row references the key.
                DeleteServiceHelper.delete("mc_dbkey_entity", new QFilter[]{new QFilter("number", "=", key)});
            }else {
                return error(ResManager.loadKDString("操作[","EditDbKeyService_7","bos-mc-webapi", new Object[0]) + operation + ResManager.loadKDString("]不存在","EditDbKeyService_4","bos-mc-webapi", new Object[0]));
            }
            // The switch has no default case because an unknown operation has already returned an
            // error above.
            String _operation = "";
            switch (operation){
                case "new":
                    _operation=ResManager.loadKDString("新增","EditDbKeyService_8","bos-mc-webapi", new Object[0]);

                    break;
                case "modify":
                    _operation=ResManager.loadKDString("修改","EditDbKeyService_9","bos-mc-webapi", new Object[0]);

                    break;
                case "delete":
                    _operation=ResManager.loadKDString("删除","EditDbKeyService_10","bos-mc-webapi", new Object[0]);

                    break;
            }
            Tools.addLog("mc_tenants", ResManager.loadKDString("编辑","EditDbKeyService_11","bos-mc-webapi", new Object[0]),
                    ResManager.loadKDString("调用编辑分库标识接口","EditDbKeyService_12","bos-mc-webapi", new Object[0]) +_operation
                            + ResManager.loadKDString("分库标识[","EditDbKeyService_0","bos-mc-webapi", new Object[0]) + key + ResManager.loadKDString("]成功。","EditDbKeyService_13","bos-mc-webapi", new Object[0]));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }

        // Success is returned only after the log entry has been written without an exception.
        return success(null);
    }
}
