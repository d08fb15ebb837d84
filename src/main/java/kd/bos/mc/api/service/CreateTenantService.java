/*
 * Handles the API call that registers a new tenant. After the base-class parameter check, it
 * rejects a tenant number that already exists and an environment number that matches no record. It
 * then resolves the tenant's languages and builds a Tenant with second-precision dates and a
 * signature. Domain name and product instance code are copied from an optional JSON "data" string
 * before the tenant is saved and an operation log is written. Any exception is logged and returned
 * as an error result that carries the exception message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * kd.bos.mc.api.service
 * 创建租户服务
 *
 */

@McApiAuth(type = 5)
public class CreateTenantService extends McApiService {
    /**
     * Tenant number: it is checked for duplicates, stored as the bill number and fed into the
     * signature.
     */
    @McApiParam(length = 30)    //租户ID
    public String tenantId;
    @McApiParam(name = "enterpriseName")    //企业名称
    public String name;
    @McApiParam(name = "envNum")    //环境编码
    public String envNum;
    /**
     * Optional; zero is treated as "not given", and the tenant's time zone is then left unset.
     */
    @McApiParam(notNull = false)
    public long timeZoneId;

    private final static Logger LOGGER = LoggerBuilder.getLogger(CreateTenantService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // On a failed check, the base class's message is returned before any lookup runs.
        if (!super.beforeCustomService(params))
            return error(getErrorMessage());

        try {
            Tenant tenant = new Tenant();
//            校验租户编码是否重复
            DynamicObject tenantOld = TenantService.getTenantByTenantNumber(tenantId);
            if (tenantOld != null)
                return error(ResManager.loadKDString("该租户编码[","CreateTenantService_0",
                        "bos-mc-webapi",new Object[0]) + tenantId +
                        ResManager.loadKDString("]已存在。","CreateTenantService_1",
                                "bos-mc-webapi",new Object[0]));

//            校验环境编码是否准确
            DynamicObject environment = EnvironmentService.getEnv4Num(envNum);
            if (environment == null)
                return error(ResManager.loadKDString("该编码[","CreateTenantService_2",
                        "bos-mc-webapi",new Object[0]) + envNum +
                        ResManager.loadKDString("]的集群不存在。","CreateTenantService_3",
                                "bos-mc-webapi",new Object[0]));

            // Replaced by the parsed list when languageIDs is given; otherwise it receives only
            // the default language.
            List<Long> languageList = new ArrayList<>(10);
            String languageIDs = (String) params.get("languageIDs");
            if (!StringUtils.isEmpty(languageIDs)){
                // For example, "1, 2" becomes [1, 2]; an item that is not a number throws, and the
                // outer catch returns that exception's message.
                languageList = Arrays.stream(languageIDs.split(","))
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .map(Long::parseLong)
                        .collect(Collectors.toList());
            }else {
                // Without languageIDs, zh_CN is both the only language in the list and the
                // tenant's language ID; with explicit IDs, no language ID is set here.
                DynamicObject language = LanguageService.getIntLanguageByNum("zh_CN");
                languageList.add(language.getLong("id"));
                tenant.setLanguageID(language.getLong("id"));
            }
            //获取国际化语言信息
            List<Language> languages = LanguageService.getIntLanguageListByIds(languageList);


            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formatting and reparsing drops milliseconds, so 12:00:00.789 becomes 12:00:00, and
            // the create date, modify date and signature all share that value.
            date = sdf.parse(sdf.format(date));     //舍去毫秒

            tenant.setBillNo(tenantId);
            tenant.setName(name);
            tenant.setCluster(environment);
            if (timeZoneId != 0)
                tenant.setTimeZone(timeZoneId);
            tenant.setCreateDate(date);
            tenant.setModifyDate(date);
            // The signature uses Date.toString() of the truncated date, not the yyyy-MM-dd pattern
            // above.
            String signature = LicenseUtil.generateSignature(tenantId,String.valueOf(date),null);
            tenant.setSignature(signature);
            tenant.setLanguage(languages);

            String data = (String)params.get("data");
            // A missing domainName or prodInstCode key is stored as an empty string.
            if (!StringUtils.isEmpty(data)) {
                JSONObject dataJson = JSON.parseObject(data);
                String domainName = StringUtils.defaultIfEmpty(dataJson.getString("domainName"),"");
                String prodInstCode = StringUtils.defaultIfEmpty(dataJson.getString("prodInstCode"),"");
                tenant.setDomainName(domainName);
                tenant.setProdInstCode(prodInstCode);
            }
            // Persisting happens only after every check has passed; the operation log follows only
            // when the update returns without throwing.
            TenantService.updateTenant(tenant);
            Tools.addLog("mc_tenants", ResManager.loadKDString("新增","CreateTenantService_4",
                    "bos-mc-webapi",new Object[0]), ResManager.loadKDString("调用创建租户接口创建租户[","CreateTenantService_5",
                    "bos-mc-webapi",new Object[0])+ tenant.getName() + ResManager.loadKDString("]成功。","CreateTenantService_6",
                            "bos-mc-webapi",new Object[0]));
            return success(null);
        }catch (Exception e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }
}
