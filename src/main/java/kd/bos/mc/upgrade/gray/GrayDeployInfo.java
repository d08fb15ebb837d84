/*
 * One gray strategy row: GrayUserService.save copies each field into a record and joins users with
 * commas.
 */
package kd.bos.mc.upgrade.gray;

import java.util.List;

/** 数据中心下某产品的灰度策略 */
public class GrayDeployInfo {
    final String dcId;
    final String prodNum;
    final String appIds;
    final String appGroup;
    final List<String> users;

    public GrayDeployInfo(String dcId, String prodNum, String appIds, String appGroup, List<String> users) {
        this.dcId = dcId;
        this.prodNum = prodNum;
        this.appIds = appIds;
        this.appGroup = appGroup;
        this.users = users;
    }
}
