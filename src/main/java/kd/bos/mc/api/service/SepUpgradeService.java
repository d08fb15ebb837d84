/*
 * Runs a separated upgrade of chosen data centers in one cluster from caller-supplied patch paths.
 * The request first cleans its parameters: it trims dcIds, formats the paths and rejects any path
 * with a parent-directory segment. It then resolves the cluster and its data centers. When
 * pathModel is 1, it replaces the paths with the entries listed under the first one on the patch
 * warehouse machine. Finally it builds patch info and runs a flow-controlled upgrade whose status
 * log becomes the response. Each failing step returns an error result instead of continuing.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.transformer.UpgradeStateTransformer;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class SepUpgradeService extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;

    //分应用升级时参数：指定升级哪些分应用，可用','分隔，为空时升级集群下所有启用的数据中心
    @McApiParam(notNull = false)
    public String dcIds;

    //补丁的路径中是精细到补丁目录还是应用目录，为0是应用目录，为1是补丁目录，默认为0
    @McApiParam(notNull = false)
    public int pathModel = 0;

    //是否是大表补丁
    @McApiParam(notNull = false)
    public boolean bigTablePack = false;

    //是否忽略依赖，默认:false.即 不忽略依赖
    @McApiParam(notNull = false)
    public boolean ignoreDepend = false;

    //补丁文件路径(可为多个，以数组形式入参)
    @McApiParam
    public List<String> patchPaths;

    private static final String DEFAULT_SEPARATOR = ",";

    // 具体到应用级别
    private static final int PATH_MODEL_DEFAULT = 0;

    // 精细到补丁
    private static final int PATH_MODEL_WHOLE = 1;

    private static final Logger LOGGER = LoggerBuilder.getLogger(SepUpgradeService.class);

    //调用时注意 此处的dcIds(应用id信息)是mc_datacenter_entity的id，并非实例的id
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // dcIds is normalised first. Input made only of commas or empty pieces collapses to an
        // empty string, which selects every enabled data center below.
        dcIds = trim(dcIds, DEFAULT_SEPARATOR);
        // executeUnitMap comes from the raw params rather than an annotated field and is passed
        // unchanged into the upgrade parameters.
        Map<String, Object> executeUnitMap = (Map<String, Object>) params.get("executeUnitMap");

        Long envId = EnvironmentService.getEnvironmentId(envNum);
        if (Objects.isNull(envId)) {
            return error(ResManager.loadKDString("无法获取集群ID", "SepUpgradeService_0", "bos-mc-webapi", new Object[0]));
        }
        // 先格式化路径，然后再做校验
        patchPaths = formatPatchPaths(patchPaths);
        try {
            // Validation runs after formatting, so the check sees the same trimmed strings that
            // are used later.
            validatePath(patchPaths);
        } catch (Exception e) {
            return error(ResManager.loadKDString("不合法的入参 patchPaths：","SepUpgradeService_1", "bos-mc-webapi", new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        Environment environment = EnvironmentService.getEnvironment(envId);
        // With no dcIds, every enabled data center of the cluster is upgraded. Otherwise only the
        // listed data-center entity ids are loaded.
        List<DataCenter> dataCenters = StringUtils.isEmpty(dcIds) ? DataCenterService.getEnableDCByClusterID(envId) : DataCenterService.getDataCenters(envId, dcIds, true);
        if (dataCenters.isEmpty()) {
            return error(ResManager.loadKDString("集群中无相关数据中心信息","SepUpgradeService_2", "bos-mc-webapi", new Object[0]));
        }

        // 补丁维度按照补丁包维度
        if (PATH_MODEL_WHOLE == pathModel) {
            try {
                // Only the first path is expanded. The whole patchPaths list is replaced by the
                // listing of that one directory.
                patchPaths = getPatchPaths(patchPaths.get(0));
            } catch (Exception e) {
                return error(ResManager.loadKDString("路径解析异常：","SepUpgradeService_3", "bos-mc-webapi", new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        try {
            PatchInfo sepPatchInfo = UpgradeUtil.createSepPatchInfo(patchPaths, environment, dataCenters, ignoreDepend);
            Tools.addLog("mc_update_choice", ResManager.loadKDString("升级","SepUpgradeService_4", "bos-mc-webapi", new Object[0]), ResManager.loadKDString("调用接口升级","SepUpgradeService_5", "bos-mc-webapi", new Object[0]));
            // 分应用升级，增加dcIds信息
            UpgradeParam upgradeParam = UpgradeParam.genSepUpgradeParam(envId, dcIds, sepPatchInfo, executeUnitMap);
            // The big-table flag is set after the parameters are built because genSepUpgradeParam
            // does not take it.
            upgradeParam.setBigTablePack(bigTablePack);
            JSONObject statusLog  = FlowControl.getFlowControl().sepUpgrade(upgradeParam);
            return success(UpgradeStateTransformer.getHistoricalUpgradeJson(statusLog));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(ResManager.loadKDString("升级错误:","SepUpgradeService_6", "bos-mc-webapi", new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 获取分应用升级补丁路径信息 到补丁包目录，需要自动加上除分应用路径外的其他路径信息
     * @param relativePath 除了补丁包路径以外路径信息
     * @return 分应用详细补丁包信息
     */
    private List<String> getPatchPaths(String relativePath) throws Exception {
        // counter counts failed listings. The loop allows three attempts and rethrows the failure
        // from the third.
        int counter = 0;
        Machine patchWarehouse = UploadUtils.getPatchWarehouseMachine();
        String patchWarehousePath = UploadUtils.getPatchWarehousePath();
        // 路径整体加单引号并转义其中的单引号，避免被 shell 解释
        String command = "ls '" + (patchWarehousePath + relativePath).replace("'", "'\\''") + "'";
        String out = "";
        while (counter < 3) {
            try {
                SCPUtils.ShellResult result = SCPUtils.execShell(patchWarehouse, command);
                // A failed result and empty standard output both count as a failed attempt. The
                // exception thrown here is caught just below and only escapes once counter reaches
                // 3.
                if (!SCPUtils.isResultOk(result) || StringUtils.isEmpty(result.getStd_out())) {
                    LOGGER.error(ResManager.loadKDString("尝试次数:{}\nin: {}\nout: {}\nerror: {}","SepUpgradeService_7", "bos-mc-webapi", new Object[0]), counter + 1, result.getStd_in(), result.getStd_out(), result.getStd_err());
                    throw new Exception(ResManager.loadKDString("获取分应用补丁文件路径异常","SepUpgradeService_8", "bos-mc-webapi", new Object[0]));
                }
                out = result.getStd_out();
                break;
            } catch (Exception e) {
                if (++counter == 3) {
                    throw e;
                }
            }
        }
        LOGGER.info(String.format("patch paths : %s", out));
        // Output is split on the local line separator, and each listed name is wrapped in
        // relativePath and File.separator. For example, relativePath app/ with output p1 and p2 on
        // separate lines gives app/p1/ and app/p2/ where File.separator is /.
        return Arrays.stream(out.split(System.getProperty("line.separator")))
                .map(s -> relativePath + s + File.separator).collect(Collectors.toList());
    }

    /**
     * Trims each piece, drops the empty ones and rejoins the rest with the same separator. For
     * example, 1, 2,, ,3 becomes 1,2,3, and null, empty or blank input gives an empty string.
     */
    private String trim(String origin, String separator) {
        if (StringUtils.isEmpty(origin)){
            return "";
        }
        return Arrays.stream(origin.split(separator)).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.joining(separator));
    }

    private List<String> formatPatchPaths(List<String> patchPaths) {
        // Removes null or empty entries, trims the rest and normalises each through
        // Tools.getPathString, keeping input order.
        return patchPaths.stream().filter(StringUtils::isNotEmpty).map(String::trim).map(Tools::getPathString).collect(Collectors.toList());
    }

    private void validatePath(List<String> patchPaths) throws Exception {
        for (String patchPath : patchPaths) {
            // Splits on both slash and backslash so either style is checked. A path is rejected if
            // any segment contains two dots, including names such as a..b.
            String[] split = patchPath.split("[\\\\/]");
            if (Arrays.stream(split).anyMatch(s -> s.contains(".."))) {
                throw new Exception(ResManager.loadKDString("不合法的参数","SepUpgradeService_9", "bos-mc-webapi", new Object[0]));
            }
        }
    }

}
