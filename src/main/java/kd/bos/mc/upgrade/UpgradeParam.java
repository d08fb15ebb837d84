/*
 * Carries one upgrade request to FlowControl. The constructor fixes cluster, data centers and
 * execute units, and the rest is filled by setters or by genSepUpgradeParam before the request is
 * run. FlowControl reads dcIds only for a whole-cluster upgrade; a separate-application upgrade
 * takes its data centers from patchInfo.
 */
package kd.bos.mc.upgrade;

import java.util.Map;

import kd.bos.mc.common.enums.UpgradeType;

/** 升级参数 */
public class UpgradeParam {
    final long envId;
    /**
     * Comma-separated ids; an empty value makes the stored record cover the whole cluster in
     * UpgradeUtil.isUpdating(envId, dcId).
     */
    final String dcIds;
    /**
     * Passed unchanged to every deploy call.
     */
    final Map<String, Object> executeUnitMap;
    PatchInfo patchInfo;
    boolean bigTablePack;
    boolean fromApi;
    /**
     * Compared with UpgradeType codes; the blue-green code sets the record's bluegreen flag.
     */
    String upgradeType;
    UpgradeModel upgradeModel;

    /** tenantIds、appIds 为空时不限 */
    public UpgradeParam(long envId, String dcIds, String tenantIds, String appIds, Map<String, Object> executeUnitMap) {
        this.envId = envId;
        this.dcIds = dcIds;
        this.executeUnitMap = executeUnitMap;
    }

    /** 分应用升级参数；升级的数据中心取补丁信息中所选的数据中心 */
    public static UpgradeParam genSepUpgradeParam(long envId, String dcIds, PatchInfo patchInfo, Map<String, Object> executeUnitMap) {
        UpgradeParam param = new UpgradeParam(envId, dcIds, null, null, executeUnitMap);
        param.patchInfo = patchInfo;
        // Marked as coming from the API and given the separate-upgrade type code; dcIds is still
        // stored, but sepUpgrade reads patchInfo instead.
        param.fromApi = true;
        param.upgradeType = UpgradeType.SEPARATE.getCode();
        return param;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public void setBigTablePack(boolean bigTablePack) {
        this.bigTablePack = bigTablePack;
    }

    public void setFromApi(boolean fromApi) {
        this.fromApi = fromApi;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public void setUpgradeModel(UpgradeModel upgradeModel) {
        this.upgradeModel = upgradeModel;
    }
}
