/*
 * Looks up platform languages by number or id and checks whether a tenant's license covers a
 * language. getIntLanguageListByIds runs one query for all ids and then reorders the results to
 * the caller's list. hasGroupRight treats the first supported language as free and otherwise asks
 * the tenant license for a group named after the language.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Language;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 国际化语言服务
 */
public class LanguageService {

    private static final org.slf4j.Logger LOGGER = kd.bos.mc.common.log.LoggerBuilder.getLogger(LanguageService.class);

    public static final String ENTITY = "inte_language";

    /**
     * 可为租户启用的语言编码
     */
    public static final String[] SUPPORTED_LANGUAGES = {"zh_CN", "en_US", "zh_TW"};

    /**
     * 按语言编码查询语言，不存在时为null
     */
    public static DynamicObject getIntLanguageByNum(String number) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 按id查询语言，按传入顺序返回，不存在的id被忽略
     */
    public static List<Language> getIntLanguageListByIds(List<Long> ids) {
        // The merge function keeps the first row when the query returns the same id twice, where
        // toMap would otherwise throw.
        Map<Long, DynamicObject> found = QueryServiceHelper.query(ENTITY, "id,number,name",
                        new QFilter[]{new QFilter("id", "in", ids)}).stream()
                .collect(Collectors.toMap(l -> l.getLong("id"), Function.identity(), (a, b) -> a));
        List<Language> languages = new ArrayList<>(ids.size());
        // Duplicate ids are dropped, so [3, 1, 3] gives languages for 3 and 1 in that order.
        for (Long id : ids.stream().distinct().collect(Collectors.toList())) {
            DynamicObject language = found.get(id);
            if (language != null) {
                languages.add(new Language(id, language.getString("number"), language.getString("name")));
            }
        }
        return languages;
    }

    /** 默认语言免许可，其余语言需租户许可中含该语言的许可分组 */
    public static boolean hasGroupRight(long tenantId, String signature, String language) {
        if (SUPPORTED_LANGUAGES[0].equals(language)) {
            return true;
        }
        // The group name is "lang_" plus the language code, e.g. "lang_en_US".
        boolean right = com.kd.tenant.license.License.get(String.valueOf(tenantId), signature).hasGroup("lang_" + language);
        if (!right) {
            LOGGER.info("tenant {} has no licence for language {}", tenantId, language);
        }
        return right;
    }
}
