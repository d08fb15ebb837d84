/*
 * Registers a database connection through the management API. It checks that an instance name is
 * present for types that need one, that ip or urls is given, and that the type supports cluster
 * mode when a cluster is implied. It then merges ip/port and urls into a list of addresses without
 * duplicates and rejects a name already in use. It encodes the password and tests the connection
 * with SqlHelper. On success it saves a DbConnection and returns the stored row read back by name.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.MCAddress;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

@McApiAuth(type = 5)
public class CreateDbConnectionService extends McApiService {

    /**
     * The connection name, up to 100 characters, must be unused; the saved row is later found
     * again by this name.
     */
    @McApiParam(length = 100)
    public String name;
    @McApiParam
    public String type;
    /**
     * Optional alone, but either ip or urls must be given; when both are given, urls decides the
     * cluster check.
     */
    @McApiParam(notNull = false)
    public String ip;
    /**
     * An int, so 0 means no port was supplied; it is then filled from the first parsed address.
     */
    @McApiParam(notNull = false)
    public int port;
    @McApiParam
    public String username;
    @McApiParam
    public String password;
    /**
     * Kept only for types whose mustInputInstance() is true; otherwise it is cleared before the
     * test and the save.
     */
    @McApiParam(name = "instancename", notNull = false)
    public String instance;
    /**
     * A comma-separated list of addresses; more than one entry implies cluster mode.
     */
    @McApiParam(notNull = false)
    public String urls;
    /**
     * Saved exactly as sent, even when cluster mode is implied only by several urls.
     */
    @McApiParam(name = "iscluster", notNull = false)
    public boolean isCluster;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        MCDBType mcdbType = MCDBType.getByDbName(type);
        // Only a MySQL type triggers this info log of the type that was passed in.
        if(mcdbType == MCDBType.MYSQL) {
            LOGGER.info(String.format( ResManager.loadKDString("创建数据库传入类型：%s", "CreateDbConnectionService_0", "bos-mc-webapi",new Object[0]), type));
        }
        boolean mustInputInstance = mcdbType.mustInputInstance();
        if (mustInputInstance && StringUtils.isEmpty(instance)) {
            return error(ResManager.loadKDString("需要填写实例名", "CreateDbConnectionService_1", "bos-mc-webapi",new Object[0]));
        }
        // Clearing the instance here means both SqlHelper and the saved record see an empty
        // instance for types that do not need one.
        instance = mustInputInstance ? instance : StringUtils.getEmpty();

        //ip列表（部分不能光靠ip，需合并oracle url）
        String url = StringUtils.isEmpty(urls) ? ip : urls;
        // url is urls when it is non-empty, else ip, so an empty urls with ip "h1" checks "h1".
        if (StringUtils.isEmpty(url)) {
            return error(ResManager.loadKDString("ip与urls参数至少传入一个（若都传将以urls为准）", "CreateDbConnectionService_2", "bos-mc-webapi",new Object[0]));
        }
        //实际上支不支持集群
        boolean actualCluster = isCluster || (url.split(",").length > 1);
        // Cluster mode is implied by the flag or by a comma list, so urls "h1,h2" splits into 2
        // entries and counts as a cluster even when isCluster is false.
        if (actualCluster && !mcdbType.isSupportedCluster()) {
            return error(ResManager.loadKDString("该数据库类型暂不支持配置集群模式", "CreateDbConnectionService_3", "bos-mc-webapi", new Object[0]));
        }
        // ip:port goes in first, then each urls entry that is not already in the list, with
        // duplicates judged by MCDBAddress equality.
        List<MCDBAddress> addresses = new ArrayList<>();
        try {
            if (StringUtils.isNotEmpty(ip)) {
                addresses.add(new MCDBAddress(ip, port));
            }
            for (MCAddress address : MCAddress.convert(urls)) {
                MCDBAddress ad = new MCDBAddress(address);
                if (!addresses.contains(ad)) {
                    addresses.add(ad);
                }
            }
        } catch (UnknownHostException e) {
            // An UnknownHostException from building the addresses is reported as a bad address
            // format.
            return error(ResManager.loadKDString("数据库服务地址格式不正确，请检查。", "CreateDbConnectionService_4", "bos-mc-webapi", new Object[0]));
        }

        //检查连接名是否已存在(连接名相同认为是唯一)
        if (QueryServiceHelper.exists("mc_dbconnection_entity", new QFilter[]{new QFilter("name", "=", name)})) {
            // The name check runs only after the inputs and addresses pass, and it does not touch
            // the database server.
            return error(ResManager.loadKDString("该名称已存在", "CreateDbConnectionService_5", "bos-mc-webapi", new Object[0]));
        }
        //加密
        password = Encrypters.encode(password);
        // SqlHelper gets the encoded password, and the same encoded value is the one stored on the
        // connection.
        SqlHelper sqlHelper = new SqlHelper(type, addresses, username, password, instance);
        // dbExists(instance) is the connectivity test; on failure the helper's message is logged
        // and returned after "连接失败:".
        boolean exists = sqlHelper.dbExists(instance);
        if (!exists) {
            String errorMessage = sqlHelper.getErrorMessage(instance);
            Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("调用创建数据源接口", "CreateDbConnectionService_6", "bos-mc-webapi", new Object[0]), errorMessage);
            return error(ResManager.loadKDString("连接失败:", "CreateDbConnectionService_7", "bos-mc-webapi", new Object[0]) + errorMessage);
        }
        //保存到db
        if (StringUtils.isEmpty(ip)) {
            // Reached only when urls was given, so the host of its first parsed entry becomes the
            // stored ip.
            ip = addresses.get(0).getHost();
        }
        if (port == 0) {
            port = addresses.get(0).getPort();
        }

        DbConnection conn = new DbConnection();
        conn.setName(name);
        conn.setType(type);
        conn.setIp(ip);
        conn.setPort(port);
        conn.setUrls(urls);
        conn.setUserName(username);
        conn.setPassword(password);
        conn.setInstanceName(instance);
        conn.setCluster(isCluster);
        DbConnectionService.saveDbConnection(conn);
        // Reading back by name relies on the uniqueness check above to find the row just saved.
        JSONObject dc = getDbConnection(name);

        Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("新增", "CreateDbConnectionService_8", "bos-mc-webapi", new Object[0]), ResManager.loadKDString("调用接口创建数据源[", "CreateDbConnectionService_9", "bos-mc-webapi", new Object[0]) + conn.getName() + ResManager.loadKDString("]成功", "CreateDbConnectionService_10", "bos-mc-webapi", new Object[0]));
        return success(ResManager.loadKDString("新增数据库连接信息成功", "CreateDbConnectionService_11", "bos-mc-webapi", new Object[0]), dc);
    }

    // 获取数据源接口连接对象
    private static JSONObject getDbConnection(String name) {
        // An empty object is returned when no row matches; otherwise the result holds the id,
        // name, url, type, instance and username, but no password.
        JSONObject rs = new JSONObject();
        DynamicObject dc = BusinessDataServiceHelper.loadSingle("mc_dbconnection_entity", EntityUtils.getAllFieldStr(DbConnectionEntity.class),
                new QFilter[]{new QFilter("name", "=", name)});
        if (Objects.isNull(dc)){
            return rs;
        }
        long id = dc.getLong("id");
        String type = dc.getString("dbtype");        //数据库类型
        rs.put("id", id);
        rs.put("name", dc.getString("name"));
        // The url is rebuilt from the stored row by MCDBAddress.toString, not copied from the
        // request.
        rs.put("url", MCDBAddress.toString(dc));
        rs.put("db_type", type);
        rs.put("instancename", dc.getString("instancename"));
        rs.put("username", dc.getString("username"));

        return rs;
    }

}
