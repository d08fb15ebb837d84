/*
 * Switches a blue-green cluster pair for the environment given by number. doCustomService resolves
 * the environment id and runs preValidate, which requires blue-green to be configured, its
 * settings check to return no message and the green cluster not to be mid-upgrade. Only then does
 * it call the toggle. Any failure becomes an error result that appends the cause message and the
 * environment number.
 */
package kd.bos.mc.api.service.bluegreen;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;

import org.slf4j.Logger;

public class BlueGreenSwitchService extends McApiService {

	private static final Logger logger = LoggerBuilder.getLogger(BlueGreenSwitchService.class);

	@McApiParam
	private String envNum;

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params)) {
			return error(getErrorMessage());
		}

		try {
			long environmentId = EnvironmentService.getEnvironmentId(envNum);

			preValidate(environmentId);

			BGUtils.execBGClusterToggle(environmentId);

			return success(ResManager.loadKDString("蓝绿集群切换成功",
					"BlueGreenSwitchService_0", "bos-mc-webapi", new Object[0]));
		} catch (Throwable e) {
			logger.error("blue-green switch error.", e);
			return error(ResManager.loadKDString("蓝绿切换异常，",
					"BlueGreenSwitchService_1", "bos-mc-webapi", new Object[0]) + e.getMessage()
					+ ResManager.loadKDString(" 集群编码：",
					"BlueGreenSwitchService_2", "bos-mc-webapi", new Object[0]) + this.envNum);
		}
	}

	private void preValidate(long environmentId) {
		boolean bgDeploy = BGUtils.isBGDeploy(environmentId);
		if (bgDeploy) {
			String msg = BGUtils.checkBGSettings(environmentId);
			if (StringUtils.isNotEmpty(msg)) {
				throw new RuntimeException(msg);
			}
			// The upgrade check uses the green cluster id, since blue-green upgrades are run
			// against the green cluster.
			if (UpgradeUtil.isBGUpdating(BGUtils.getGreenClusterId(environmentId))) {
				throw new RuntimeException(
						ResManager.loadKDString("环境正在执行蓝绿升级，不允许执行蓝绿切换。",
								"BlueGreenSwitchService_3", "bos-mc-webapi", new Object[0]));
			}
		} else {
			throw new RuntimeException(ResManager.loadKDString("集群未配置蓝绿升级信息，无法进行蓝绿集群切换。", "BlueGreenSwitchService_4", "bos-mc-webapi", new Object[0]));
		}
	}
}
