/*
 * Enables extra languages for a tenant. It first checks that the tenant belongs to the given
 * cluster, that every code is supported and that the tenant holds a license right for each one,
 * returning error codes 601, 601 and 622 respectively. The languages are written in a separate
 * transaction, and only after that write succeeds is the tenant reloaded and handed to
 * LanguageDeployer to push the change.
 */
package kd.bos.mc.api.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.LanguageDeployer;
import kd.bos.mc.main.ErrorCodeEnum;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class AddLanguageService extends McApiService {

    @McApiParam
    public String clusterNum;
    /**
     * Bound from the request parameter tenantId but matched against the tenant number field.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNum;
    @McApiParam
    public List<String> languages;

    private static final Logger LOGGER = LoggerBuilder.getLogger(AddLanguageService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(this.getErrorMessage());
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNum);
        if (!clusterNum.equals(tenant.getCluster().getString("number"))) {
            return error(601, ResManager.loadKDString("租户与集群关联异常：", "AddLanguageService_0", "bos-mc-webapi", new Object[0]) + String.format("clusterNum=%s, tenantId=%s", clusterNum, tenantNum));
        }
        List<String> unsupportedLanguages = getUnsupportedLanguages(languages);
        if (!unsupportedLanguages.isEmpty()) {
            return error(601, String.format(ResManager.loadKDString("不支持启用的语言编码%s", "AddLanguageService_1", "bos-mc-webapi", new Object[0]), unsupportedLanguages));
        }
        // Collected into a set so a language listed twice appears only once in the error message.
        Set<String> noRightLangCol = languages
                .stream()
                .filter(l -> !LanguageService.hasGroupRight(tenant.getId(), tenant.getSignature(), l))
                .collect(Collectors.toSet());
        if (!noRightLangCol.isEmpty()) {
            return error(622, ResManager.loadKDString("无多语言许可：", "AddLanguageService_2", "bos-mc-webapi", new Object[0]) + String.join(",", noRightLangCol));
        }

        // Returning inside the inner catch leaves the try-with-resources block, so the handle is
        // closed after markRollback and nothing is pushed.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                TenantService.addLanguage(tenant.getId(), languages);
            } catch (Exception ex) {
                handle.markRollback();
                LOGGER.error("invoke api addLanguageService error.", ex);
                return error(609, ResManager.loadKDString("语言信息写入失败：", "AddLanguageService_3", "bos-mc-webapi", new Object[0]) + ex.getMessage());
            }
        }

        // Reloaded rather than reusing tenant, so the deployer works from the tenant as stored
        // after the language write.
        Tenant reloadTenant = TenantService.getTenantByTenantNumber(tenantNum);
        LanguageDeployer pusher = new LanguageDeployer(reloadTenant);
        pusher.push();
        return success(ErrorCodeEnum.OK.getCode(), ResManager.loadKDString("启用语言成功", "AddLanguageService_4", "bos-mc-webapi", new Object[0]), null);
    }

    /**
     * Keeps the codes that are absent from LanguageService.SUPPORTED_LANGUAGES, in request order;
     * for example, ["zh_CN", "xx"] yields ["xx"] if only zh_CN is supported.
     */
    private List<String> getUnsupportedLanguages(List<String> languages) {
        return languages.stream()
                .filter(l -> !ArrayUtils.contains(LanguageService.SUPPORTED_LANGUAGES, l))
                .collect(Collectors.toList());
    }
}
