// Stand-in for the host platform: the web-API plug-in contract the host calls.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    default boolean beforeCustomService(Map<String, Object> params) {
        return true;
    }

    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
