/*
 * Creates or updates a service-degradation rule for one form function in a data center. After the
 * base check it validates the time window and resolves the tenant. It builds a
 * ServiceForbiddenInfo from the fields and the raw "args" list in params, checking select-type
 * entries against the form's known functions. It merges the rule into the data center's current
 * list, writes the whole list through saveForBiddenInfo2Zk and then calls syncZk2Db. Every failure
 * becomes an error result carrying the exception message.
 */
package kd.bos.mc.api.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.ServiceForbiddenEntity;
import kd.bos.mc.main.ErrorCodeEnum;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.mc.service.TenantService;

import org.slf4j.Logger;

/**
 * 服务降级
 */
@McApiAuth(type = 5)
public class CreateServiceForbidden extends McApiService {
    private static final Logger logger = LoggerBuilder.getLogger(CreateServiceForbidden.class);

    // 数据中心id
    @McApiParam
    public Long dataCenterId;

    // 表单标识
    @McApiParam
    public String formId;

    // 服务降级类型：单据视图配置或列表界面配置
    @McApiParam
    public Integer type;

    // 功能入口的唯一标识
    @McApiParam(notNull = false)
    public String key;

    // 功能入口对应的方法名
    @McApiParam(notNull = false)
    public String methodName;

    // 开关控制，默认开启
    @McApiParam(notNull = false)
    public Boolean enable;

    // 功能入口类型
    @McApiParam
    public Integer entryMethod;

    // 生效时间
    @McApiParam
    public String startTime;

    // 失效时间
    @McApiParam
    public String endTime;

    // 备注
    @McApiParam(notNull = false)
    public String notes;


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            // args comes straight from params, not from an annotated field; a missing value
            // becomes an empty list, and a non-List value fails the cast and is returned as an
            // error.
            Object argsObj = params.get("args");
            List args = Objects.isNull(argsObj) ? new ArrayList<>() : (List) argsObj;
            save(args);
        } catch (Exception e) {
            logger.error("create serviceForbidden error: {}", e.getMessage(), e);
            return error(e.getMessage());
        }

        // Code 100 with no data marks success for both the create and the update path.
        return success(ErrorCodeEnum.OK.getCode(), ResManager.loadKDString("创建服务降级成功", "CreateServiceForbidden_0", "bos-mc-webapi",new Object[0]), null);
    }


    private void save(List args) throws Exception {

        // Validation runs first, so a bad time window stops the call before any tenant or rule
        // lookup.
        validate();

        Tenant tenant = TenantService.getTenantByDcId(this.dataCenterId);

        // A new id is drawn here even when the rule later merges into an existing entry, which
        // then keeps its own id.
        ServiceForbiddenInfo n = getServiceForbiddenInfo(tenant, args);


        List<ServiceForbiddenInfo> serviceForbiddenInfos = ForBiddenService.getServiceForbiddenInfo(tenant, this.dataCenterId);


        // Matching uses ServiceForbiddenInfo.equals; on a match only the start, end and enable
        // values are copied, and the stored notes, type and entry method stay as they were.
        Optional<ServiceForbiddenInfo> optional = serviceForbiddenInfos.stream().filter(p -> p.equals(n)).findFirst();
        if (optional.isPresent()) {// 存在即更新
            ServiceForbiddenInfo serviceForbiddenInfo = optional.get();
            serviceForbiddenInfo.setStartTime(n.getStartTime());
            serviceForbiddenInfo.setEndTime(n.getEndTime());
            serviceForbiddenInfo.setEnable(n.getEnable());
        } else {
            serviceForbiddenInfos.add(n);
        }

        // The whole list, not just the new rule, is written under the tenant's cluster key, tenant
        // number and data center id.
        ForBiddenService.saveForBiddenInfo2Zk(serviceForbiddenInfos, (Long) tenant.getCluster().getPkValue(), tenant.getBillNo(), this.dataCenterId);

        // The sync runs after the write so that the database reflects the list just stored.
        ForBiddenService.syncZk2Db(tenant);
    }


    private void validate() throws Exception {
        Date startDate;
        Date endDate;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; a null or malformed string ends up as the format message.
            startDate = sdf.parse(this.startTime);
            endDate = sdf.parse(this.endTime);
        } catch (Exception e) {
            throw new Exception(ResManager.loadKDString("请确认时间格式为: yyyy-MM-dd HH:mm:ss", "CreateServiceForbidden_3", "bos-mc-webapi",new Object[0]));
        }
        Date currentDate = new Date();
        // Only the end time must not already be past; a start time in the past is accepted.
        if (currentDate.after(endDate)) {
            throw new Exception(ResManager.loadKDString("失效时间不能早于当前时间，请检查。", "CreateServiceForbidden_1", "bos-mc-webapi",new Object[0]));
        }

        // after() is strict, so a start equal to the end passes this check.
        if (startDate.after(endDate)) {
            throw new Exception(ResManager.loadKDString("生效时间必须在失效时间之前，请检查。", "CreateServiceForbidden_2", "bos-mc-webapi",new Object[0]));
        }

    }

    // 获取降级形参
    private ServiceForbiddenInfo getServiceForbiddenInfo(Tenant tenant, List args) {
        // The form's function lists for this cluster, tenant and data center supply the app and
        // form names and the candidates matched below.
        FormFunctionInfo formFunctionInfo = ForBiddenService.getFormFunctions(formId, (Long) tenant.getCluster().getPkValue(), tenant.getBillNo(), dataCenterId);
        ServiceForbiddenInfo n = new ServiceForbiddenInfo(formId, key, methodName, args);
        long id = DB.genLongId("t_mc_service_forbidden");
        n.setId(id);
        n.setAppName(formFunctionInfo.getAppName());
        n.setFormName(formFunctionInfo.getFormName());
        n.setEntryMethod(entryMethod);
        n.setType(type);
        // 查询入口才需要匹配功能参数
        Integer selectEntryMethod = Integer.valueOf(ServiceForbiddenEntity.EntryMethodEnum.SELECT.getValue());
        // Only the SELECT entry method must match a known function; a type equal to LIST picks the
        // list functions, any other type picks the form functions.
        if(selectEntryMethod.equals(entryMethod)){
            List<FormFunctionInfo.Params> paramsList = (ServiceForbiddenEntity.FormTypeEnum.LIST.getValue().equals(String.valueOf(type))) ?
                    formFunctionInfo.getFunctionLists() : formFunctionInfo.getFunctionForms();


            // A candidate matches only when key, method name and args are all equal; a null key or
            // method name therefore never matches.
            Optional<FormFunctionInfo.Params> optional = paramsList.stream().filter(o ->
                    o.getKey().equals(key)
                            && o.getMethodName().equals(methodName)
                            && o.getArgs().equals(args)
            ).findFirst();

            if (!optional.isPresent()) {
                // 异常
                ErrorCode errorCode = new ErrorCode("609", ResManager.loadKDString("获取功能参数异常，请检查。", "CreateServiceForbidden_4", "bos-mc-webapi",new Object[0]));
                // The 609 error is thrown out to doCustomService, which returns its message.
                throw new KDException(errorCode);
            }
            FormFunctionInfo.Params params = optional.get();
            n.setFunctionName(params.getName());
        }



        // A missing enable defaults to true.
        n.setEnable(Objects.isNull(enable) ? Boolean.TRUE : enable);
        n.setStartTime(startTime);
        n.setEndTime(endTime);
        n.setNotes(notes);
        return n;
    }
}
