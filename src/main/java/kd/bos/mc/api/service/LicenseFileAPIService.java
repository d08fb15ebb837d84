/*
 * Answers a tenant's request for its licenses: doCustomService finds the tenant by number, sorts
 * its license rows into stored file ids and product codes, and hands both sets to setContents
 * under RetryHelper. setContents loads the license files, keeps the first file per software name,
 * and expands each one through getStandardLicense. That method either parses the file content or
 * rebuilds the license from stored properties in getLicenseByProperties. If nothing comes back, a
 * temporary license from getTemporaryLicense is returned instead. After that, the tenant is sent
 * to DataOne, an optional usage report is queued, and the call is logged and counted.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.RetryHelper;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicensePropertyService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class LicenseFileAPIService extends McApiService {

    /**
     * Filled from the request parameter "tenantId" but holds the tenant number, which is matched
     * against tenants by number.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;
    /**
     * Optional, and only written to the log so the call can be matched with the caller's trace.
     */
    @McApiParam(notNull = false)
    public String traceId;

    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseFileAPIService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return this.error(getErrorMessage());
        }
        if (StringUtils.isNotEmpty(traceId))  {
            LOGGER.info(ResManager.loadKDString("苍穹接口traceId={}", "LicenseFileAPIService_0", "bos-mc-webapi"), traceId);
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return this.error(ResManager.loadKDString("租户信息不存在，请检查租户编码：", "LicenseFileAPIService_1", "bos-mc-webapi") + tenantNumber);
        }
        JSONArray list = new JSONArray();
        // A row with an empty "file" value is looked up later by its product instance code; any
        // other row is looked up by its file id. Both are sets, so repeated ids or codes are
        // queried once.
        DynamicObjectCollection mcLicenses = LicenseService.getMcLicense4Cosmic(tenant.getSignature());
        Set<String> productCodes = new HashSet<>(mcLicenses.size());
        Set<String> fileIds = new HashSet<>(mcLicenses.size());
        for (DynamicObject lic : mcLicenses) {
            String fileId = lic.getString("file");
            if (StringUtils.isEmpty(fileId)) {
                productCodes.add(lic.getString("prodinstcode"));
            } else {
                fileIds.add(fileId);
            }
        }
        try {
            // If setContents still throws after RetryHelper's attempts, the error is only logged
            // and the method goes on with whatever list holds, so the caller still gets a success
            // result.
            RetryHelper.apply(() -> setContents(list, fileIds, productCodes, tenant));
        } catch (Exception e) {
            LOGGER.error(String.format(ResManager.loadKDString("即时解析许可失败，已完成重试：%s", "LicenseFileAPIService_2", "bos-mc-webapi"), e.getMessage()));
        }
        // The temporary license is consulted only when no standard license was produced, so it
        // never appears next to real ones.
        if (list.isEmpty()) {
            JSONObject temporaryLicense = this.getTemporaryLicense(tenant);
            if (Objects.nonNull(temporaryLicense)) {
                list.add(temporaryLicense);
            }
        }
        TenantService.send2DataOne(tenant);

        // Usage reporting runs only for tenants that joined the improvement program. It sends the
        // single event "license_active" with the cluster id, the tenant's data center ids and the
        // tenant id.
        if(tenant.isJoinImprovement()) {
            ArrayList<String> events = new ArrayList<>();
            events.add("license_active");
            long envId = tenant.getCluster().getLong("id");
            List<Long> tenantId = new ArrayList<>();
            tenantId.add(tenant.getId());
            Long[] dcIds = DataCenterService.getDataCenterIds(tenantId.get(0)).toArray(new Long[0]);
            DataReportPoster dataReportPoster = new DataReportPoster(events, envId, dcIds, tenantId,null,null);
            // The poster is handed to the "DataReport" thread pool task with the request context,
            // and only if it reports itself available.
            if(dataReportPoster.isAvailable()){
                ThreadPools.executeOnceIncludeRequestContext("DataReport",dataReportPoster);
            }
        }
        Tools.addLog("mc_license",
                ResManager.loadKDString("调用更新许可接口", "LicenseFileAPIService_3", "bos-mc-webapi"),
                String.format(ResManager.loadKDString("租户[%1$s]返回许可数：%2$s", "LicenseFileAPIService_4", "bos-mc-webapi"), tenantNumber, list.size()),
                0L);
        MainPageUtils.apiStatistical("License");
        return success("Getting Licenses successfully.", list);
    }

    /**
     * Appends JSON entries to the shared list rather than returning a new one. A retry therefore
     * adds to entries left by an earlier attempt.
     */
    private static void setContents(JSONArray list, Set<String> fileIds, Set<String> productCodes, Tenant tenant) throws Exception {
        // The id "0" is put into an empty set so that get4Cosmic never receives an empty id set;
        // the set is the caller's, so the id stays for later retries.
        if (fileIds.isEmpty()) {
            fileIds.add("0");
        }
        DynamicObjectCollection licenseFiles = LicenseFileService.get4Cosmic(fileIds);
        if (!productCodes.isEmpty()) {
            licenseFiles.addAll(LicenseFileService.getByProductCodes(tenant.getId(), productCodes));
        }
        List<String> softwareNames = new ArrayList<>(licenseFiles.size());
        // The first file seen for each software name wins. For files A(name X), B(name X) and
        // C(name Y), only A and C are expanded.
        for (DynamicObject file : licenseFiles) {
            String softwareName = file.getString("softwarename");
            // 通过softwareName去重
            if (softwareNames.contains(softwareName)) {
                continue;
            }
            list.addAll(getStandardLicense(tenant, file));
            softwareNames.add(softwareName);
        }
    }

    /**
     * Returns one entry when the file has no content. Otherwise it returns one entry per child of
     * the parsed license, so one file can yield several licenses.
     */
    private static JSONArray getStandardLicense(Tenant tenant, DynamicObject file) throws Exception {
        LicenseSource source = tenant.getLicenseSource();
        String content = file.getString("content");
        JSONArray rs = new JSONArray();
        if (StringUtils.isEmpty(content)) {
            String fileId = file.getString("id");
            String softwareName = file.getString("softwarename");
            // The properties-based result is added as it is, without the tenantId/content wrapper
            // that parsed licenses get below.
            rs.add(getLicenseByProperties(fileId, softwareName));
            return rs;
        }
        //由content解析许可内容
        Map<String, Object> contentInfo = new HashMap<>();
        contentInfo.put("content", content);
        contentInfo.put("sn", file.getString("number"));
        License license = LicenseService.getLicenseFile(contentInfo);

        for (License lic : license.getChildren()) {
            JSONObject info = LicenseService.getLicenseContent(lic);
            String tenantType = TenantType.getValue(source);
            // Only the part of the tenant type value before the first "-" is sent: a value "a-b"
            // becomes "a". A value without "-" is sent whole.
            info.put("tenantType", tenantType.split("-")[0]);
            JSONObject data = new JSONObject();
            data.put("tenantId", tenant.getBillNo());
            data.put("content", info);
            rs.add(data);
        }
        return rs;
    }

    /**
     * Tries the new license format first and falls back to the old one only if that throws. If
     * both fail, the errors are logged and the JSONObject is returned empty or partly filled,
     * never as an exception.
     */
    private static JSONObject getLicenseByProperties(String fileId, String softwareName) {
        JSONObject licenseData = new JSONObject();
        List<LicenseProperty> properties = LicensePropertyService.getLicenseByLicenseID(fileId);
        LOGGER.info(String.format("Got license properties, size = %s", properties.size()));
        try {
            LOGGER.info(ResManager.loadKDString("正在使用新许可模式解析...", "LicenseFileAPIService_5", "bos-mc-webapi"));
            LicenseService.getNewLicenseData(properties, licenseData);
        } catch (Exception e1) {
            LOGGER.info(e1.getMessage());
            try {
                LOGGER.info(ResManager.loadKDString("正在使用旧许可模式解析...", "LicenseFileAPIService_6", "bos-mc-webapi"));
                LicenseService.getOldLicenseData(softwareName, properties, licenseData);
            } catch (Exception e2) {
                LOGGER.error(e2.getMessage());
            }
        }
        return licenseData;
    }

    private static JSONObject getTemporaryLicense(Tenant tenant) {
        LOGGER.info(ResManager.loadKDString("正在获取临时许可...", "LicenseFileAPIService_7", "bos-mc-webapi"));
        long tenantId = tenant.getId();
        String signature = tenant.getSignature();
        // The lightweight-deploy lookup is tried only when the regular temporary license is empty
        // and the deployment is lightweight.
        JSONObject temLicInfo = TmpLicenseUtils.get4Cosmic(tenantId, signature);
        if (temLicInfo.isEmpty()) {
            LOGGER.info(ResManager.loadKDString("获取临时许可为空，准备校验轻量化参数...", "LicenseFileAPIService_8", "bos-mc-webapi"));
            if (CommonUtils.isLightWeightDeploy()) {
                LOGGER.info(ResManager.loadKDString("正在获取轻量化临时许可...", "LicenseFileAPIService_9", "bos-mc-webapi"));
                temLicInfo = LicenseUtil.getLic4LightDev(tenantId, signature);
            }
        }
        // Returning null, rather than an empty object, tells doCustomService to add nothing to the
        // list.
        if (temLicInfo.isEmpty()) {
            return null;
        }
        JSONObject licenseData = new JSONObject();
        licenseData.put("tenantId", tenant.getBillNo());
        licenseData.put("content", temLicInfo);
        LOGGER.info(String.format(ResManager.loadKDString("获取到临时许可，到期时间：%s", "LicenseFileAPIService_10", "bos-mc-webapi"), temLicInfo.get("expireDate")));
        return licenseData;
    }

}
