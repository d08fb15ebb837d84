/*
 * Builds the JSON published for a tenant's data centers. getAllDataCenter resolves the tenant id
 * from its number, loads the tenant's data centers and calls fetchDataCenterInfo for each.
 * fetchDataCenterInfo adds the environment number and a dbs array built from that data center's
 * database rows.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 租户数据中心登录信息，发布到集群ZK
 */
public class WelkinLoginUtil {

    private static final String DC_ENTITY = "mc_datacenter_entity";
    private static final String DC_DB_ENTITY = "mc_datacenter_db_entity";

    /** 单个数据中心的发布数据 */
    public static JSONObject fetchDataCenterInfo(DynamicObject dataCenter, String envNum) {
        JSONObject json = new JSONObject();
        json.put("datacenterid", dataCenter.getString("id"));
        json.put("number", dataCenter.getString("number"));
        json.put("name", dataCenter.getString("name"));
        json.put("enable", dataCenter.getString("enable"));
        json.put("envnumber", envNum);
        JSONArray dbs = new JSONArray();
        // Runs one query per data center; each db row contributes its dbname, and its db_split
        // value under the key dbkey.
        for (DynamicObject db : BusinessDataServiceHelper.load(DC_DB_ENTITY, "id,dbname,db_split",
                new QFilter[]{new QFilter("datacenterid", "=", dataCenter.getLong("id"))})) {
            JSONObject dbJson = new JSONObject();
            dbJson.put("dbname", db.getString("dbname"));
            dbJson.put("dbkey", db.getString("db_split"));
            dbs.add(dbJson);
        }
        json.put("dbs", dbs);
        return json;
    }

    /** 租户全部数据中心的发布数据 */
    public static JSONArray getAllDataCenter(String tenantNumber, String envNum) {
        JSONArray array = new JSONArray();
        // TenantService.getId finds the tenant by billno; a tenant with no data centers yields an
        // empty array.
        long tenantId = TenantService.getId(new QFilter("billno", "=", tenantNumber));
        for (DynamicObject dc : BusinessDataServiceHelper.load(DC_ENTITY, "id,number,name,enable",
                new QFilter[]{new QFilter("tenantid", "=", tenantId)})) {
            array.add(fetchDataCenterInfo(dc, envNum));
        }
        return array;
    }
}
