/*
 * Starts a DM package upgrade for a cluster identified by number. It runs either as a blue-green
 * metadata upgrade on the cluster's green counterpart or as a business data upgrade on the cluster
 * itself. doCustomService validates parameters, maps type through parseType, applies the
 * blue-green checks, builds the package URL list with parseDMList and hands both to deploy. deploy
 * assembles an UpgradeParam and runs FlowControl's default upgrade. Exceptions thrown anywhere on
 * this path end in the catch of doCustomService and come back as an error result carrying their
 * message.
 */
package kd.bos.mc.api.service.bluegreen;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.DMComposer;
import kd.bos.mc.api.service.UpgradeForDmService;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * BlueGreenDeploymentDM api service
 */
public class BlueGreenDeployForDMService extends McApiService implements DMComposer {

	private static final Logger logger = LoggerBuilder.getLogger(UpgradeForDmService.class);

	@McApiParam(name = "number")
	@McApiOrm(entity = "mc_environment_entity", field = "number")
	public String envNum;

	/**
	 * Carries pathUrl, fileName, dmList and upgradeScope, all read by parseDMList.
	 */
	@McApiParam(name = "data")
	public JSONObject dataJson;

	/**
	 * Passed into the patch info built in deploy.
	 */
	@McApiParam
	public String version;

	/**
	 * Must be META or PRE_INS_DATA, ignoring case; see parseType.
	 */
	@McApiParam
	public String type;

	/**
	 * 升级服务单元：仅开启 mc.upgrade.datacenter
	 */
	private static final Map<String, Object> EXECUTE_MAP;

	static {
		// Built once and wrapped as unmodifiable, so the shared map returned by genExecuteUnitMap
		// cannot be changed by any upgrade run.
		Map<String, Object> builder = new HashMap<>();
		builder.put("mc.upgrade.datacenter", Boolean.TRUE);
		EXECUTE_MAP = Collections.unmodifiableMap(builder);
	}

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params)) {
			return error(getErrorMessage());
		}

		//调用接口环境id
		long envId = EnvironmentService.getEnvironmentId(envNum);

		try {
			UpgradeModel upgradeModel = parseType();

			// When blue-green is enabled, the cluster must not already be mid-upgrade and its
			// settings must pass, and the upgrade is redirected to the green cluster; a green id
			// of 0 means none is configured.
			boolean bgDeploy = BGUtils.isBGDeploy(envId);

			if (bgDeploy) {
				if (UpgradeUtil.isBGUpdating(envId)) {
					return error(ResManager.loadKDString("当前集群正在进行蓝绿升级中，请双击集群查看升级进度。",
							"BlueGreenDeployForDMService_0", "bos-mc-webapi", new Object[0]));
				}

				String msg = BGUtils.checkDcBSettings(envId);
				if (StringUtils.isNotBlank(msg)) {
					return error(msg);
				}
				//查询绿集群主键id
				long greenId = BGUtils.getGreenClusterId(envId);
				if (greenId == 0L) {
					return error(ResManager.loadKDString("该集群未配置绿集群。", "BlueGreenDeployForDMService_1", "bos-mc-webapi",
							new Object[0]));
				}
				// From here on envId names the green cluster, so the enabled data centers and the
				// patch info in deploy come from it.
				envId = greenId;
			}

			// Only two combinations pass: blue-green enabled with META (run on green) and
			// blue-green disabled with PRE_INS_DATA (run on the original cluster).
			if (bgDeploy && upgradeModel != UpgradeModel.META) {
				return error(ResManager.loadKDString("请进行蓝绿切换后再进行业务数据升级。", "BlueGreenDeployForDMService_2",
						"bos-mc-webapi", new Object[0]));
			}

			if (!bgDeploy && upgradeModel == UpgradeModel.META) {
				return error(ResManager.loadKDString("当前集群未开启蓝绿升级，不能执行蓝绿升级。",
						"BlueGreenDeployForDMService_3", "bos-mc-webapi", new Object[0]));
			}

			//解析出清单列表
			List<String> dmList = parseDMList();

			//执行升级，返回结果信息
			return deploy(envId, dmList, upgradeModel);
		} catch (Throwable throwable) {
			logger.error("blue-green deployment error.", throwable);
			return error(throwable.getMessage());
		}

	}

	/**
	 * 解析出Dm清单
	 * @return
	 */
	private List<String> parseDMList() {
		String pathUrl = dataJson.getString("pathUrl");
		String fileName = dataJson.getString("fileName");
		String dmList = dataJson.getString("dmList");
		String upgradeScope = dataJson.getString("upgradeScope");

		// pathUrl is required and must start with http, and at least one of fileName and dmList
		// must be present.
		if (StringUtils.isEmpty(pathUrl))
			throw new IllegalArgumentException(ResManager.loadKDString("必须传入文件目录地址(pathUrl)",
					"BlueGreenDeployForDMService_4", "bos-mc-webapi", new Object[0]));
		if (!pathUrl.startsWith("http"))
			throw new IllegalArgumentException(ResManager.loadKDString("只支持传入Http地址(pathUrl)",
					"BlueGreenDeployForDMService_5", "bos-mc-webapi", new Object[0]));
		if (StringUtils.isEmpty(fileName) && StringUtils.isEmpty(dmList))
			throw new IllegalArgumentException(ResManager.loadKDString("参数(fileName)和参数(dmList)不能都为空",
					"BlueGreenDeployForDMService_6", "bos-mc-webapi", new Object[0]));

		try {
			List<String> urls;
			// A non-empty dmList takes precedence; otherwise the list is composed from fileName
			// and upgradeScope.
			if (StringUtils.isEmpty(dmList)) {
				urls = this.dmUrlsCompose(pathUrl, fileName, upgradeScope);
			} else {
				urls = this.dmUrlsCompose(pathUrl, dmList);
			}
			return urls;
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			// Wraps any failure with its message and stack trace; doCustomService turns it into an
			// error result.
			throw new RuntimeException(ResManager.loadKDString("读取DM包列表文件失败:",
					"BlueGreenDeployForDMService_7", "bos-mc-webapi", new Object[0]) + e.getMessage() + "["
					+ ExceptionUtils.getExceptionStackTraceMessage(e) + "]");
		}
	}

	private ApiResult deploy(long envId, List<String> urls, UpgradeModel upgradeModel) {

		Map<String, Object> executeUnitMap = genExecuteUnitMap();

		logger.info(String.format("升级接口所有入参：envId -> {%s}, urls -> {%s}", envId, urls));

		//获取集群启用数据中心
		Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);
		// This UpdateException is thrown outside the try below, so it reaches the catch in
		// doCustomService.
		if (enableDcIds == null || enableDcIds.isEmpty()) {
			throw new UpdateException(
					String.format(ResManager.loadKDString("集群%s无启用数据中心", "BlueGreenDeployForDMService_8",
							"bos-mc-webapi", new Object[0]), envNum));
		}

		//生成启用数据中心字符串信息
		String dataCenterId = String.join(",", enableDcIds);

		//生成补丁信息
		PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, urls, version, dataCenterId,
				"cosmic_dm_upgrade");

		//升级参数
		UpgradeParam upgradeParam = new UpgradeParam(envId, dataCenterId, null, null, executeUnitMap);
		// The enabled data centers are joined with commas, so ids 1 and 2 become "1,2" in the
		// set's iteration order; the joined string goes into both the patch info and the
		// parameter.
		upgradeParam.setPatchInfo(patchInfo);

		//标记为接口触发升级
		upgradeParam.setFromApi(true);

		// META maps to the blue-green upgrade type and PRE_INS_DATA to the business data type;
		// parseType guarantees one of the two.
		if (upgradeModel == UpgradeModel.META) {
			upgradeParam.setUpgradeType(UpgradeType.BLUE_GREEN.getCode());
		} else if (upgradeModel == UpgradeModel.PRE_INS_DATA) {
			upgradeParam.setUpgradeType(UpgradeType.BUSINESS_DATA.getCode());
		}

		upgradeParam.setUpgradeModel(upgradeModel);

		//调用升级接口
		try {
			// An operation log entry is written before the upgrade runs; a failure in either step
			// is returned as an error with the stack trace.
			Tools.addLog("mc_update_choice",
					ResManager.loadKDString("升级", "BlueGreenDeployForDMService_9", "bos-mc-webapi", new Object[0]),
					ResManager.loadKDString("调用蓝绿升级接口",
							"BlueGreenDeployForDMService_10", "bos-mc-webapi",
							new Object[0])
							+ "BlueGreenDeployForDMService");

			//返回升级结果
			return success(FlowControl.getFlowControl().defaultUpgrade(upgradeParam));
		} catch (
				Exception e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			return error(ResManager.loadKDString("升级错误:",
					"BlueGreenDeployForDMService_11","bos-mc-webapi", new Object[0])+ ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	/**
	 * The match ignores case, so meta or Meta also select META; anything else, including null,
	 * throws.
	 */
	private UpgradeModel parseType() {
		if (UpgradeModel.META.name().equalsIgnoreCase(type))
			return UpgradeModel.META;
		if (UpgradeModel.PRE_INS_DATA.name().equalsIgnoreCase(type))
			return UpgradeModel.PRE_INS_DATA;
		throw new IllegalArgumentException(ResManager.loadKDString("入参type仅支持输入META或PRE_INS_DATA",
				"BlueGreenDeployForDMService_12", "bos-mc-webapi", new Object[0]));
	}

	/**
	 * 升级服务单元
	 * @return
	 */
	@Override
	public Map<String, Object> genExecuteUnitMap() {
		return EXECUTE_MAP;
	}
}
