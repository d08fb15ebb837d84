/*
 * Adds one database entry to a data center that is not yet enabled. doCustomService validates the
 * request, loads the data center, gathers every key already used by its databases and keeps only
 * the requested keys that are still free. dataBase4DbKey checks that those keys exist, resolves
 * their ids and picks a name. The new entry is then appended to the data center's list, and
 * saveData persists the whole data center in its own transaction. Lookup and state failures return
 * an error result directly, while exceptions from key resolution or saving are caught, logged and
 * returned as an error carrying the exception message.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class AddDataBaseService extends McApiService {

    /**
     * Id of the data center to extend; the request fails if no data center has this id or if that
     * data center is enabled.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @McApiParam
    @McApiOrm(entity = "mc_dbconnection_entity", field = "id")
    public long dbId;

    /**
     * Comma-separated list of key numbers; getDiffKey drops any key already used by a database of
     * the data center.
     */
    @McApiParam
    public String dbKey;

    /**
     * The pattern needs a first character from letters, _ or $, followed by at least one letter,
     * digit, _ or $, so a single character such as "a" is rejected and "db_1" is accepted.
     */
    @McApiParam(regex = "^[A-Za-z_$]+[A-Za-z_$\\d]+$", regexMsg = "数据库实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成,且不能以数字开头")
    public String dbSchema;

    private static Logger LOGGER = LoggerBuilder.getLogger(AddDataBaseService.class);



    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(this.getErrorMessage());
        }
        DataCenter dc = DataCenterService.getDataCenterById(this.dcId);
        if (Objects.isNull(dc)) {
            return error(String.format(ResManager.loadKDString("无法获取数据中心[%s]", "AddDataBaseService_1", "bos-mc-webapi", new Object[0]), this.dcId));
        }
        if (dc.isEnable()) {
            return error(ResManager.loadKDString("不允许对已启用的数据中心进行编辑。", "AddDataBaseService_2", "bos-mc-webapi", new Object[0]));
        }

        // Collect the keys of all existing databases so the requested keys can be checked against
        // them.
        List<DataBase> dataBases = dc.getDataBaseList();
        List<String> oldKeys = new ArrayList<>();
        for (DataBase dataBase : dataBases) {
            oldKeys.addAll(dataBase.getIds());
        }
        List<String> dbKeys = getDiffKey(oldKeys, this.dbKey);
        // The request is rejected only when every requested key is already taken; a partly used
        // list goes ahead with its unused keys.
        if (dbKeys.isEmpty()) {
            return error(ResManager.loadKDString("无可用的分库标识，传入分库标识已使用。", "AddDataBaseService_3", "bos-mc-webapi", new Object[0]));
        }

        try {
            DataBase dataBase = new DataBase();
            dataBase.setDcId(this.dcId);
            dataBase.setDbId(this.dbId);
            dataBase.setDbinstance(this.dbSchema);

            // Throws if any remaining key has no key record, which the catch below turns into an
            // error result before anything is saved.
            dataBase4DbKey(dataBase, dbKeys);
            dataBases.add(dataBase);
            dc.setDataBaseList(dataBases);


            saveData(dc);
            Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("新增", "AddDataBaseService_4", "bos-mc-webapi", new Object[0]
            ), ResManager.loadKDString("调用创建数据中心接口创建数据中心[", "AddDataBaseService_5", "bos-mc-webapi", new Object[0]
            ) + dc.getDcName() + ResManager.loadKDString("]成功。", "AddDataBaseService_6", "bos-mc-webapi", new Object[0]));
            return success(dc);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }

    }

    /**
     * Saves the data center in a new transaction; on failure it marks the transaction for
     * rollback, writes a failure log entry and rethrows so doCustomService reports the error.
     */
    private static void saveData(DataCenter dataCenter) {
        // 开启新事务
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DataCenterService.saveDataCenter(dataCenter, dataCenter.getTenantId());
            } catch (Exception ex) {
                handle.markRollback();
                Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("保存", "AddDataBaseService_7", "bos-mc-webapi", new Object[0]
                ), ResManager.loadKDString("调用接口保存数据中心[", "AddDataBaseService_8", "bos-mc-webapi", new Object[0]
                ) + dataCenter.getDcName() + ResManager.loadKDString("]失败", "AddDataBaseService_9", "bos-mc-webapi", new Object[0]));
                throw ex;
            }
        }
    }

    /**
     * Fills in the database's key numbers, their ids from one lookup of the comma-joined numbers,
     * and its name, taken from the first key whose record has a non-empty name; if no key has one,
     * the name is left unset.
     */
    private static void dataBase4DbKey(DataBase dataBase, List<String> dbKeys) throws Exception {

        for (String key : dbKeys) {
            if (!DbKeyService.isExistNumber(key, null)) {
                throw new Exception(
                        ResManager.loadKDString("该编号[", "AddDataBaseService_10", "bos-mc-webapi", new Object[0]
                        ) + key + ResManager.loadKDString("]的分库标识不存在。", "AddDataBaseService_11", "bos-mc-webapi", new Object[0]
                        ));
            }
        }
        String dbKey = String.join(",", dbKeys);
        List<Long> ids = DbKeyService.getIdsByNumbers(dbKey);
        dataBase.setIds(dbKeys);
        dataBase.setSplitList(ids);

        for (String key : dbKeys) {
            DynamicObject object = DbKeyService.getByNumber(key);
            if (object != null && StringUtils.isNotEmpty(object.getString("name"))) {
                dataBase.setDbName(object.getString("name"));
                break;
            }
        }

    }

    // 返回传入的分库标识中尚未被使用的部分
    private static List<String> getDiffKey(List<String> oldKeys, String dbKey) {
        // Example: with old keys [k1, k2] and dbKey "k2, k3,k3" the result is [k3], because each
        // key is trimmed and kept once before it is tested against the old keys.
        List<String> dbKeys = Arrays.stream(dbKey.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).distinct().collect(Collectors.toList());
        List<String> keys = new LinkedList<>();
        Map<String, Integer> map = new HashMap<>(oldKeys.size());
        for (String key : oldKeys) {
            map.put(key, 1);
        }
        for (String key : dbKeys) {
            if (map.get(key) == null) {
                keys.add(key);
            }
        }
        return keys;
    }
}
