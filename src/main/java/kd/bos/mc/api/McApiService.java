/*
 * Base for management-cloud web API plugins: before a request's custom service runs, it checks the
 * access rules declared by a McApiAuth annotation on the concrete class, then fills the subclass's
 * McApiParam fields from the request map, validating and converting each value. Any failure in
 * either step is logged and its message kept in errorMessage, and the hook returns false so the
 * request stops. Access checks may cache the API user id in a static field shared by all
 * instances. They may also read a comma-separated IP list from the mc.api.address system property.
 * Static success and error factories build McApiResult objects carrying a numeric code, a message
 * and optional data.
 */
package kd.bos.mc.api;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.main.ErrorCodeEnum;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.OpenApiHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 苍穹管理云接口父类
 *
 */
public class McApiService implements IBillWebApiPlugin {

    /**
     * Holds the message of the exception caught in beforeCustomService; stays null while every
     * check passes.
     */
    private String errorMessage;

    /**
     * Cached id of the API user, looked up on the first type-5 check that has a real user, then
     * reused by every instance because it is static.
     */
    private static Long API_USER_DEFAULT = null;
    private static final String PARAM_TYPE_STRING = "string";
    private static final String PARAM_TYPE_INT = "int";
    private static final String PARAM_TYPE_LONG = "long";
    private static final String PARAM_TYPE_BOOLEAN = "boolean";
    private static final String PARAM_TYPE_JSON = "json";
    private static final String PARAM_TYPE_LIST = "list";
    private static final String PARAM_TYPE_MAP = "map";
    protected final Logger LOGGER = LoggerBuilder.getLogger(this.getClass());

    /**
     * Simple class names exempt from the API-user restriction in type-5 checks; the IP check below
     * still applies to them.
     */
    private final static Set<String> ALLOW_CLASSES;

    public String getErrorMessage() {
        return errorMessage;
    }

    static {
        Set<String> whiteList = new HashSet<>();
        whiteList.add("GetUpgradeStatus");
        whiteList.add("DataCenterStatusService");
        whiteList.add("UpgradestateService");
        whiteList.add("EnvUpdateLogService");
        ALLOW_CLASSES = Collections.unmodifiableSet(whiteList);
    }

    /**
     * 请求前的权限检查与参数设置
     *
     * @param map 传入的自定义参数
     * @return true-通过，false-拦截
     */
    @Override
    public boolean beforeCustomService(Map<String, Object> map) {
        // Authorization runs before parameter binding, so a rejected caller never triggers the
        // conversions or ORM lookups done in setParams.
        try {
            // 1、苍穹接口权限检查
            setAuth();

            // 2、设置传入参数(有注解的字段才能被赋值)
            setParams(map);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * 接口权限检查
     */
    private void setAuth() throws Exception {
        // getClass gives the runtime subclass, so the annotation and the simple name matched
        // against the whitelist belong to the concrete API, not to this base class.
        Class<?> clazz = this.getClass();
        String simpleName = clazz.getSimpleName();
        LOGGER.info(ResManager.loadKDString("苍穹调用API(/kapi/app/mc/{})",
            "McApiService_0", "bos-mc-webapi"), simpleName);

        // 没有加权限注解的接口，不做权限检查
        if (!clazz.isAnnotationPresent(McApiAuth.class)) {
            return;
        }

        // 权限检查
        McApiAuth mcApiAuth = clazz.getAnnotation(McApiAuth.class);
        int type = mcApiAuth.type();

        // 管理员检查
        if (type == 2 && !UserUtils.isAdmin()) {
            throw new Exception(ResManager.loadKDString("仅允许管理员账号访问该接口。",
                "McApiService_1", "bos-mc-webapi"));
        }

        RequestContext rc = RequestContext.get();
        // 苍穹多数据中心合法性检查
        if (type == 5) {
            // User ids 0 and -1 skip the user restriction but still go through the IP check; a
            // non-numeric id makes parseLong throw, which beforeCustomService turns into a false
            // result.
            long userId = Long.parseLong(rc.getUserId());
            // 存在当前用户时，仅允许API用户或白名单中接口访问
            if (0L != userId && -1L != userId) {
                if (Objects.isNull(API_USER_DEFAULT)) {
                    API_USER_DEFAULT = OpenApiHelper.getApiUserId();
                }
                // The cached Long is unboxed for the comparison with the primitive id, so the ids
                // are compared by value.
                if (API_USER_DEFAULT != userId && !ALLOW_CLASSES.contains(simpleName)) {
                    throw new Exception(ResManager.loadKDString("仅允许苍穹平台访问该接口。",
                        "McApiService_2", "bos-mc-webapi"));
                }
            }
            String ips = rc.getLoginIP(); // 客户端IP
            if (StringUtils.isEmpty(ips)) {
                throw new Exception(ResManager.loadKDString("无法判断接口请求合法性，请联系管理员",
                    "McApiService_3", "bos-mc-webapi"));
            }
            LOGGER.info(ResManager.loadKDString("当前请求接口IP为：{}",
                "McApiService_4", "bos-mc-webapi"), ips);
            for (String ip : ips.split(",")) {
                ip = ip.trim();
                if (!"127.0.0.1".equals(ip) && !"localhost".equals(ip) && !isWhiteIp(ip)) {
                    throw new Exception(ResManager.loadKDString("未授权访问该接口，请联系管理员",
                        "McApiService_5", "bos-mc-webapi"));
                }
            }
        }
    }

    /**
     * 设置参数值
     */
    public void setParams(Map<String, Object> params) throws Exception {
        // 含父类声明的参数字段（如灰度完成/回滚服务继承的参数）
        List<Field> fields = new ArrayList<>();
        // Collects declared fields from the concrete class up through each superclass, stopping
        // before McApiService, so inherited parameter fields are bound too while this class's own
        // fields are never touched.
        for (Class<?> type = this.getClass(); type != McApiService.class; type = type.getSuperclass()) {
            fields.addAll(Arrays.asList(type.getDeclaredFields()));
        }
        for (Field field : fields) {
            if (!field.isAccessible() && !field.isAnnotationPresent(McApiParam.class)) {
                // 不可访问且无注解的字段将会被忽略
                continue;
            }

            // 参数名
            McApiParam mcApiParam = field.getAnnotation(McApiParam.class);
            String name = mcApiParam.name();
            // An empty name in the annotation falls back to the Java field name as the request
            // key.
            String paramName = StringUtils.isEmpty(name) ? field.getName() : name;

            Object paramValue = params.get(paramName);
            // 参数值为空
            boolean isEmpty = Objects.isNull(paramValue) || StringUtils.isEmpty(String.valueOf(paramValue));
            if (isEmpty) {
                // 必填参数为空，直接抛异常
                if (mcApiParam.notNull()) {
                    throw new Exception(String.format(ResManager.loadKDString("存在必填参数为空：%s",
                        "McApiService_6", "bos-mc-webapi"), paramName));
                }
                // 非必填且为空，则忽略
                continue;
            }

            // 参数值字符串
            String strValue = String.valueOf(paramValue).trim();

            // 参数长度检查
            int length = mcApiParam.length();
            // A length of 0 disables the limit; the check uses the trimmed string, so ' abc '
            // passes a length of 3.
            if (length != 0 && strValue.length() > length) {
                throw new Exception(String.format(ResManager.loadKDString("参数[%s]的值超出指定长度[%s]",
                    "McApiService_7", "bos-mc-webapi"), paramName, length));
            }

            // 正则表达式校验
            String regex = mcApiParam.regex();
            if (StringUtils.isNotEmpty(regex)) {
                // matches() requires the whole trimmed value to fit the pattern, not just a part
                // of it; the pattern is compiled again for every field and call.
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(strValue);
                if (!matcher.matches()) {
                    throw new Exception(String.format("%s：[%s]", mcApiParam.regexMsg(), strValue));
                }
            }

            // 参数类型转换
            String type = field.getType().getName().toLowerCase();
            Object value = convert(type, paramName, paramValue);

            // ORM注解校验
            if (field.isAnnotationPresent(McApiOrm.class)) {
                McApiOrm mcApiOrm = field.getAnnotation(McApiOrm.class);
                String entity = mcApiOrm.entity();
                String entityField = mcApiOrm.field();
                // ORM 参数存在性校验
                if (!isParamExists(entity, entityField, value)) {
                    String message = String.format(
                        ResManager.loadKDString("数据[%1$s=%2$s]在实体[%3$s]中不存在",
                            "McApiService_8", "bos-mc-webapi"), paramName, paramValue, entity);
                    throw new Exception(message);
                }
                // 判断是否有租户相关权限
                if ("mc_tenants".equals(entity)) {
                    // The record was just found with this same filter, so the id lookup locates it
                    // before the rights check runs on the loaded tenant.
                    long tenantId = TenantService.getId(new QFilter(entityField, "=", value));
                    DynamicObject tenant = OpenApiHelper.getTenant(tenantId);
                    if (!OpenApiHelper.checkRights(tenant)) {
                        String errMsg = String.format(ResManager.loadKDString("无租户[%1$s=%2$s]相关访问权限。",
                            "McApiService_9", "bos-mc-webapi"), paramName, paramValue);
                        throw new Exception(errMsg);
                    }
                }
            }

            // 赋值给当前类的当前字段
            field.setAccessible(true);
            field.set(this, value);
        }
    }

    /**
     * @param type 类型
     * @param paramName 参数名
     * @param paramValue 参数值
     */
    private static Object convert(String type, String paramName, Object paramValue) throws Exception {
        // Branch order matters because the tests are substring matches: string is tested first,
        // then long before int.
        String strValue = String.valueOf(paramValue).trim();
        if (type.contains(PARAM_TYPE_STRING)) {
            return strValue;
        }

        // 参数类型转换
        Object value = paramValue;
        // A digit string too large for a long makes parseLong throw NumberFormatException, which
        // beforeCustomService still catches.
        if (type.contains(PARAM_TYPE_LONG)) {
            if (!StringUtils.isNumeric(strValue)) {
                String format = ResManager.loadKDString("参数[%1$s]值必须为长整数：%2$s",
                    "McApiService_10", "bos-mc-webapi");
                throw new Exception(String.format(format, paramName, strValue));
            }
            value = Long.parseLong(strValue);
        } else if (type.contains(PARAM_TYPE_INT)) {
            // Integer fields reach this branch because java.lang.integer contains 'int'; digits
            // beyond the int range make parseInt throw.
            if (!StringUtils.isNumeric(strValue)) {
                throw new Exception(String.format(ResManager.loadKDString("参数[%1$s]值必须为整数：%2$s",
                    "McApiService_11", "bos-mc-webapi"), paramName, strValue));
            }
            value = Integer.parseInt(strValue);
        } else if (type.contains(PARAM_TYPE_BOOLEAN)) {
            // parseBoolean yields true only for 'true' in any letter case; other text such as
            // 'yes' or '1' becomes false.
            value = Boolean.parseBoolean(strValue);
        } else if (type.contains(PARAM_TYPE_LIST)) {
            // The raw request value is cast, so a list-typed field needs a List in the request
            // map; an empty list is rejected even for optional parameters.
            List list = (List) paramValue;
            if (list.isEmpty()) {
                throw new Exception(String.format(ResManager.loadKDString("参数[%1$s]列表为空：%2$s",
                    "McApiService_12", "bos-mc-webapi"), paramName, paramValue));
            }

            // 按首个元素的类型转换列表元素
            String typeInList = list.get(0).getClass().getSimpleName().toLowerCase();
            if (typeInList.contains(PARAM_TYPE_MAP)) {
                List<Map<String, Object>> values = new ArrayList<>(list.size());
                for (Object o : list) {
                    values.add((Map<String, Object>) o);
                }
                value = values;
            } else {
                List<String> values = new ArrayList<>(list.size());
                for (Object o : list) {
                    values.add(String.valueOf(o));
                }
                value = values;
            }
        } else if (type.contains(PARAM_TYPE_JSON)) {
            // 兼容Map类型参数
            if (paramValue instanceof Map) {
                // A Map value is copied into a new JSONObject and returned at once, skipping text
                // parsing.
                value = new JSONObject();
                ((JSONObject) value).putAll((Map<String, Object>) paramValue);
                return value;
            }
            try {
                // Otherwise the trimmed string form is parsed, and a parse error is rethrown with
                // the parameter name and the original cause.
                value = JSONObject.parseObject(strValue);
            } catch (Exception e) {
                String format = ResManager.loadKDString("参数[%s]值转换异常：",
                    "McApiService_13", "bos-mc-webapi");
                throw new Exception(String.format(format, paramName), e);
            }
        }
        // Types matching no branch get the raw request value unchanged.
        return value;
    }

    public static ApiResult success(Object data) {
        // The message defaults to the OK message name and the code to the OK code, both from
        // ErrorCodeEnum.
        return success(ErrorCodeEnum.OK.getMessageName(), data);
    }

    public static ApiResult success(String msg, Object data) {
        return success(ErrorCodeEnum.OK.getCode(), msg, data);
    }

    public static ApiResult success(int code, String msg, Object data) {
        return new McApiResult(true, code, msg, data);
    }

    public static ApiResult error(String msg) {
        // Errors built without an explicit code use 601.
        return error(601, msg);
    }

    public static ApiResult error(int code, String msg) {
        return new McApiResult(false, code, msg, null);
    }

    public static ApiResult error(int code, String msg, Object data) {
        return new McApiResult(false, code, msg, data);
    }

    /**
     * Carries its own errorcode and description fields beside the parent's state; success and
     * failure differ only by the code and message passed in.
     */
    static class McApiResult extends ApiResult {
        private int errorcode;
        private String description;

        McApiResult(boolean isSuccess, int code, String msg, Object data) {
            this.errorcode = code;
            this.description = msg;
            // isSuccess未使用
            setErrorCode(null);

            // Null data leaves the parent's data at its default.
            if (Objects.nonNull(data)) {
                setData(data);
            }
        }

        public int getErrorcode() {
            return errorcode;
        }

        public String getDescription() {
            return description;
        }
    }

    private static boolean isParamExists(String entity, String field, Object value) {
        // True when at least one row of the entity has the field equal to value.
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    /**
     * ip地址是否在白名单中，支持通配符(*)
     *
     * @param ip ip，例：203.0.113.6
     * @return 是否匹配
     */
    private static boolean isWhiteIp(String ip) {
        // With the mc.api.address property unset or empty, every IP passes. Otherwise the property
        // is a comma-separated list of dotted patterns in which * matches any one segment.
        String whiteIps = System.getProperty("mc.api.address");
        if (StringUtils.isEmpty(whiteIps)) {
            return true;
        }
        for (String whiteIp : whiteIps.split(",")) {
            String[] whiteUnits = whiteIp.split("\\.");
            // Entries that split into no segments, such as '.', are skipped.
            if (whiteUnits.length != 0) {
                String[] ipUnits = ip.split("\\.");
                if (matches(whiteUnits, ipUnits, 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(String[] whiteUnits, String[] ipUnits, int idx) {
        if (idx >= whiteUnits.length || idx >= ipUnits.length) {
            return true;
        }
        String whiteUnit = whiteUnits[idx].trim();
        // A * segment accepts any value at this position, so 10.*.0.5 matches 10.7.0.5.
        if ("*".equals(whiteUnit)) {
            idx++;
            return matches(whiteUnits, ipUnits, idx);
        }
        // Both sides are trimmed, so spaces around commas in the property do not break the
        // comparison.
        if (!ipUnits[idx].trim().equals(whiteUnit)) {
            return false;
        }
        idx++;
        return matches(whiteUnits, ipUnits, idx);
    }
}
