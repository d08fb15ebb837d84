/*
 * Edits an existing tenant, found by the number passed as tenantId, using the fields of the data
 * object plus an optional languageIDs parameter. The required fields are enterprise name, time
 * zone id and cluster number. They are checked in that order, and each must resolve to an existing
 * record. The first failure returns an error before TenantService.update is reached. Optional
 * fields overwrite the tenant only when non-empty. After that, the modify date is set, the tenant
 * is saved and an operation log is written.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.TimeZoneService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

/**
 * 编辑租户，参数 tenantId 为租户编号，参数 data 为租户信息
 */
@McApiAuth(type = 5)
public class UpdateTenantService extends McApiService {
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    @McApiParam
    public JSONObject data;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // A missing or empty data object is rejected before any lookup.
        if (Objects.isNull(data) || data.isEmpty()) {
            return error(ResManager.loadKDString("有必填参数值为空或者没传。","UpdateTenantService_0", "bos-mc-webapi", new Object[0]));
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (tenant == null) {
            return error(ResManager.loadKDString("该编号[","UpdateTenantService_1", "bos-mc-webapi", new Object[0]) + tenantNumber+ ResManager.loadKDString("]的租户不存在。","UpdateTenantService_2", "bos-mc-webapi", new Object[0]));
        }
        String name = data.getString("enterpriseName");
        if(StringUtils.isEmpty(name)){
            return error(ResManager.loadKDString("企业名称不能为空","UpdateTenantService_3", "bos-mc-webapi", new Object[0]));
        }
        // Setters are applied to the loaded tenant as each check passes. An error returned later
        // means this method never calls update with those changes.
        tenant.setName(name);
        Long timeZoneId = data.getLong("timeZoneId");
        // A time zone id of 0 is treated the same as a missing one.
        if(Objects.isNull(timeZoneId) || timeZoneId==0L){
            return error(ResManager.loadKDString("时区信息不能为空","UpdateTenantService_4", "bos-mc-webapi", new Object[0]));
        }
        DynamicObject timeZoneDynamic = TimeZoneService.getTimeZoneDynamic(timeZoneId);
        if(timeZoneDynamic == null){
            return error(ResManager.loadKDString("该编码[","UpdateTenantService_5", "bos-mc-webapi", new Object[0]) +timeZoneId+ ResManager.loadKDString("]的时区不存在。","UpdateTenantService_6", "bos-mc-webapi", new Object[0]));
        }
        tenant.setTimeZone(timeZoneId);
        String envNum = data.getString("envNum");
        if(StringUtils.isEmpty(envNum)){
            return error(ResManager.loadKDString("集群编码不能为空","UpdateTenantService_7", "bos-mc-webapi", new Object[0]));
        }
        DynamicObject env = EnvironmentService.getEnv4Num(envNum);
        if(Objects.isNull(env)){
            return error(ResManager.loadKDString("该编码[","UpdateTenantService_5", "bos-mc-webapi", new Object[0]) + envNum+ ResManager.loadKDString("]的集群不存在。","UpdateTenantService_8", "bos-mc-webapi", new Object[0]));
        }
        tenant.setCluster(env);
        String domainName = data.getString("domainName");
        // An empty or absent domainName or prodInstCode leaves the tenant's current value in place
        // rather than clearing it.
        if (StringUtils.isNotEmpty(domainName)) {
            tenant.setDomainName(domainName);
        }
        String prodInstCode = data.getString("prodInstCode");
        if (StringUtils.isNotEmpty(prodInstCode)) {
            tenant.setProdInstCode(prodInstCode);
        }
        // languageIDs is read from the raw params, not from data. For example, 1, 2 becomes [1,
        // 2]. An empty or non-numeric entry makes Long.parseLong throw NumberFormatException.
        String languageIDs = (String) params.get("languageIDs");
        if (StringUtils.isNotEmpty(languageIDs)) {
                List<Long> languageList = Arrays.stream(languageIDs.split(",")).filter(
                        Objects::nonNull).map(String::trim).map(Long::parseLong).collect(Collectors.toList());
                List<Language> languages = LanguageService.getIntLanguageListByIds(languageList);
                tenant.setLanguage(languages);
        }
        // The modify date is stamped just before saving so it reflects this update.
        tenant.setModifyDate(new Date());
        TenantService.update(tenant);
        Tools.addLog("mc_tenants", ResManager.loadKDString("编辑租户","UpdateTenantService_9", "bos-mc-webapi", new Object[0]), ResManager.loadKDString("调用编辑租户接口成功","UpdateTenantService_10", "bos-mc-webapi", new Object[0]));
        return success(null);
    }

}
