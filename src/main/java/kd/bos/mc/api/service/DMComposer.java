/*
 * Describes a builder that supplies an execute-unit map and turns lists of .zip file names into
 * full paths by prefixing a base URL. One default method takes the comma-separated list directly.
 * The other fetches the list from a .txt file over HTTP and can keep only names that start with an
 * upgrade scope. Entries without a .zip ending are dropped in every case.
 */
package kd.bos.mc.api.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public interface DMComposer {
    Logger logger = LoggerBuilder.getLogger(DMComposer.class);
    Map<String, Object> genExecuteUnitMap();

    /**
     * For example, base "base/" with "a.zip, b.txt ,c.zip" gives ["base/a.zip", "base/c.zip"].
     * pathUrl is joined by plain concatenation, so it must already end with its separator.
     */
    default List<String> dmUrlsCompose(String pathUrl, String dmList) {
        return Arrays.stream(dmList.split(","))
                .map(String::trim)
                .filter(url -> url.endsWith(".zip"))
                .map(url -> {
                    url = pathUrl + url;
                    return url.trim();
                })
                .collect(Collectors.toList());
    }
    /**
     * 默认从txt文本读取dm文件名，拼装到URL之后，形成全路径
     * @param pathUrl URL地址
     * @param fileName *.txt文件
     * @param upgradeScope 升级范围
     * @return List<String> dm文件全路径
     * @throws Exception 自定义异常
     */
    default List<String> dmUrlsCompose(String pathUrl, String fileName, String upgradeScope) throws Exception {
        // The extension check runs before any network request is made.
        if(!fileName.endsWith(".txt")) {
            throw new Exception(ResManager.loadKDString("目前只支持txt格式的文件。","DMComposer_0",
                    "bos-mc-webapi",new Object[0]));
        }
        String fileUrl = pathUrl + fileName;
        String content = HttpsHelper.get(fileUrl);
        // A file that is missing or empty raises an exception naming the full file URL.
        if(StringUtils.isEmpty(content)) {
            throw new Exception(String.format(ResManager.loadKDString("文件[%s]不存在或内容为空。","DMComposer_1",
                    "bos-mc-webapi",new Object[0]), fileUrl));
        }
        logger.info(String.format("读取文件内容：content %s", content));

        List<String> dmUrlsComposes;
        // The scope is matched against the trimmed bare name before the prefix is added, so scope
        // "cosmic" keeps "cosmic_x.zip" but drops "fi_x.zip".
        if (StringUtils.isEmpty(upgradeScope)) {
            dmUrlsComposes = Arrays.stream(content.split(","))
                    .map(String::trim)
                    .filter(url -> url.endsWith(".zip"))
                    .map(url -> {
                        url = pathUrl + url;
                        return url.trim();
                    })
                    .collect(Collectors.toList());
        }else {
            dmUrlsComposes = Arrays.stream(content.split(","))
                    .map(String::trim)
                    .filter(url -> url.endsWith(".zip") && url.startsWith(upgradeScope))
                    .map(url -> {
                        url = pathUrl + url;
                        return url.trim();
                    })
                    .collect(Collectors.toList());
        }
        return dmUrlsComposes;
    }

}
