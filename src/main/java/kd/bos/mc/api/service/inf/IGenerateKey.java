/*
 * Contract for two key calls that return ApiResult: a data center public key by tenant and id, and
 * a work key from a DataKeyDTO.
 */
package kd.bos.mc.api.service.inf;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;

/**
 * 系统集成接口：数据中心公钥及工作密钥
 */
public interface IGenerateKey {

    ApiResult generatePublicKey(String tenantNumber, long dcId);

    ApiResult generateDataKey(DataKeyDTO dataKeyDTO);
}
