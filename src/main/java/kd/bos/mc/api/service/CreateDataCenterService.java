/*
 * Creates a data center for a tenant through the management API, reading its inputs from the
 * annotated public fields. After the base check it settles a code that no other data center uses
 * and fills a DataCenter model. It then runs the builder chain and the save inside one new
 * transaction. A failure rolls the transaction back, logs it and returns an error. On success it
 * logs and returns the model with the admin phone masked.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.datacenter.DataCenterBuilder;
import kd.bos.mc.datacenter.DefaultDataCenterBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DataDesensitizedUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

/**
 * 创建数据中心
 *
 */
@McApiAuth(type = 5)
public class CreateDataCenterService extends McApiService {

    // 数据中心编码
    @McApiParam(notNull = false)
    public String dataCenterNum;

    // 数据中心名称
    @McApiParam(notNull = false)
    public String dataCenterName;

    // 租户编码
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    // 管理员手机号码
    @McApiParam(regex = "(^[+](\\d{1,3})?\\-s?(13|14|15|16|17|18|19)[0-9]{9}$)"
            + "|((^(13|14|15|16|17|18|19)[0-9]{9}$)"
            + "|(^0[1,2]{1}\\d{1}-?\\d{8}$)"
            + "|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)"
            + "|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)"
            + "|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))"
            , regexMsg = "电话号码格式不正确")
    public String adminPhone;

    // 模版Id @McApiParam : 必填; 参数名称同属性名称

    @McApiParam
    @McApiOrm(entity = "mc_datacenter_db_rule", field = "id")
    public long templateId;

    // dbConnectionId 选择某个数据库连接
    @McApiParam
    @McApiOrm(entity = "mc_dbconnection_entity", field = "id")
    public long DBConnectionId;

    // 是否已设置默认选中
    @McApiParam(notNull = false)
    public boolean isDefault;

    // 只读数据库
    @McApiParam(notNull = false)
    public boolean dbReadOnly;

    //平台默认的登录访问方式，动态密码
    private static final String DEFAULT_LOGIN_TYPE = "2";

    /**
     * 创建数据中心接口
     *
     * @param params 传入参数集合
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The base check must pass before any field is read; its own message is returned
        // unchanged.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        String dcCode;
        // 判断数据中心编码是否已经存在，如已存在 则返回错误
        // 如果传入了数据中心数据则判断是否存在，若不存在，采用该编码，若未传入则自动生成按规则生成编码
        if (StringUtils.isNotEmpty(dataCenterNum)) {
            // A code given by the caller is used as is or rejected with error 602; it is never
            // altered or suffixed to make it unique.
            boolean exists = DataCenterService.isExistNumber(dataCenterNum, null);
            if (exists) {
                return error(602, ResManager.loadKDString("数据中心编码[","CreateDataCenterService_1", "bos-mc-webapi",new Object[0]) + dataCenterNum +
                        ResManager.loadKDString("]已存在。","CreateDataCenterService_2", "bos-mc-webapi",new Object[0]));
            }
            dcCode = dataCenterNum;
        } else {
            // Without a given code, one is generated from the tenant number and checked to be
            // unused.
            dcCode = getRandomNumber();
        }
        // The name falls back to the code, so an empty name with code "DC01" gives the name
        // "DC01".
        String dcName = StringUtils.isEmpty(dataCenterName) ? dcCode : dataCenterName;

        DataCenter dataCenter = new DataCenter();
        // The tenant id is looked up from the tenant number so that the model and the final save
        // share it.
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        dataCenter.setTenantId(tenantId);
        dataCenter.setAdminPhone(adminPhone);
        dataCenter.setDefault(true);
        dataCenter.setEnable(true);

        dataCenter.setCode(dcCode);
        dataCenter.setDcName(dcName);

        // These values replace the true flags set a few lines above, so the model holds neither
        // flag as true at this point.
        dataCenter.setDefault(false);
        dataCenter.setEnable(false);

        dataCenter.setDbReadOnly(dbReadOnly);

        dataCenter.setLoginType(DEFAULT_LOGIN_TYPE); //平台默认的登录访问方式为动态密码
        dataCenter.setEsCluster(0L);    // ES集群补充,待定
        // requiresNew gives the builder steps and the save their own transaction, so they commit
        // or roll back together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DataCenterBuilder dataCenterBuilder = new DefaultDataCenterBuilder(dataCenter);
                // The chain runs tenant, company, template and database steps, then sets the
                // default flag from the request and always passes false for enable before
                // create().
                dataCenterBuilder
                        .createTenant(tenantNumber)
                        .createYzjCompany(null)
                        .createDbCenterTemplate(templateId)
                        .createDataBase(DBConnectionId)
                        .isDefault(isDefault)
                        .isEnable(Boolean.FALSE)
                        .create();
                // The save runs only after create() returns without throwing, and it uses the
                // tenant id already set on the model.
                DataCenterService.saveDataCenter(dataCenter, dataCenter.getTenantId());
            } catch (Exception e) {
                // Any exception from the builder or the save marks the whole transaction for
                // rollback before the handle closes.
                h.markRollback();
                Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("保存", "CreateDataCenterService_3", "bos-mc-webapi",new Object[0]), ResManager.loadKDString("调用接口保存数据中心[",
                        "CreateDataCenterService_4", "bos-mc-webapi",new Object[0]) + dataCenter.getDcName() + ResManager.loadKDString("]失败",
                        "CreateDataCenterService_5", "bos-mc-webapi",new Object[0]));
                // The exception message is added to the localized failure text for the caller.
                return error(ResManager.loadKDString("保存数据中心失败：", "CreateDataCenterService_6", "bos-mc-webapi",new Object[0]) + e.getMessage());
            }
        }
        // The success log is written only after the transaction block has closed without an early
        // return.
        Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("新增", "CreateDataCenterService_7", "bos-mc-webapi",new Object[0]), ResManager.loadKDString("调用创建数据中心接口创建数据中心[",
                "CreateDataCenterService_8", "bos-mc-webapi",new Object[0]) + dataCenter.getDcName() + ResManager.loadKDString("]成功。",
                "CreateDataCenterService_9", "bos-mc-webapi",new Object[0]));
        //返回结果中将电话号码脱敏。
        dataCenter.setAdminPhone(DataDesensitizedUtil.desensitizedPhoneNumber(adminPhone));

        // Masking happens after the save, so only the returned object carries the masked number.
        return success(dataCenter);
    }


    /**
     * Builds tenantNumber + "_" + Tools.getRandom4(2), for example "t100_" followed by the random
     * part, and calls itself again on each clash until it finds an unused code.
     */
    private String getRandomNumber() {
        // 数据中心编码  = tenantNumber + random4(2)
        String number = tenantNumber + "_" + Tools.getRandom4(2);
        boolean exists = DataCenterService.isExistNumber(number, null);
        if (!exists) {
            return number;
        } else {
            return getRandomNumber();
        }

    }



}
