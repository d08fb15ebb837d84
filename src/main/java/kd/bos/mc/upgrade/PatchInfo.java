/*
 * Value passed from the patch-info factories in UpgradeUtil to FlowControl, which joins patches
 * into the state record and deploys them in list order.
 */
package kd.bos.mc.upgrade;

import java.util.List;

/** 补丁信息：补丁路径/地址、版本、类型、是否忽略依赖，分应用升级另有所选数据中心id（逗号分隔） */
public class PatchInfo {
    final List<String> patches;
    final String version;
    final String type;
    final boolean ignoreDepend;
    /**
     * The constructor leaves this unset; createSepPatchInfo fills it, and sepUpgrade splits it on
     * commas, so it must be set before that call.
     */
    String dcIds;

    PatchInfo(List<String> patches, String version, String type, boolean ignoreDepend) {
        this.patches = patches;
        this.version = version;
        this.type = type;
        this.ignoreDepend = ignoreDepend;
    }
}
