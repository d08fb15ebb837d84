/*
 * Turns a loosely typed files parameter into File objects and saves one record per file. getFiles
 * normalizes keys and values, and WebClientFiles carries one request's tenant, data center, ISV,
 * keys and file list. saveWebClientFiles looks up each file by tenant, data center, ISV and name,
 * reuses a found record or creates one, then saves all records in one call.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 网页客户端（静态资源）文件记录
 */
public class WebClientFilesDataService {

    public static final String ENTITY = "mc_webclient_files";

    /**
     * 解析 files 参数（JSON 数组或其文本），键名不区分大小写
     */
    public static List<File> getFiles(Object files) {
        List<File> result = new ArrayList<>();
        if (Objects.isNull(files)) {
            return result;
        }
        // A string is parsed as JSON directly, and any other object is serialized to JSON first,
        // so a List of maps and a JSONArray both work.
        JSONArray array = files instanceof String ? JSON.parseArray((String) files) : JSON.parseArray(JSON.toJSONString(files));
        for (Object item : array) {
            // Keys are lowercased so "FileServerPath" and "fileServerPath" both match, and
            // non-null values become strings; an element that is not a JSON object throws
            // ClassCastException.
            JSONObject lower = new JSONObject();
            ((JSONObject) item).forEach((k, v) -> lower.put(k.toLowerCase(), v == null ? null : String.valueOf(v)));
            File file = new File();
            // A missing key leaves the field null.
            file.setName(lower.getString("name"));
            file.setFileServerPath(lower.getString("fileserverpath"));
            file.setServerType(lower.getString("servertype"));
            file.setDestPath(lower.getString("destpath"));
            result.add(file);
        }
        return result;
    }

    /**
     * 保存文件记录：同一租户、数据中心、ISV 下同名文件更新原记录
     */
    public static void saveWebClientFiles(WebClientFiles webClient) {
        List<DynamicObject> saves = new ArrayList<>();
        for (File file : webClient.getFiles()) {
            // Runs one query per file, so a list of n files costs n lookups before the single
            // save.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter[]{
                    new QFilter("tenantid", "=", webClient.getTenantId()), new QFilter("dcid", "=", webClient.getDcid()),
                    new QFilter("isv", "=", webClient.getIsv()), new QFilter("name", "=", file.getName())});
            if (Objects.isNull(record)) {
                // No match means a new record; the fields below are set the same way for new and
                // found records.
                record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            }
            record.set("tenantid", webClient.getTenantId());
            record.set("dcid", webClient.getDcid());
            record.set("isv", webClient.getIsv());
            // keys comes from the request, so every file saved in one call gets the same value.
            record.set("keys", webClient.getKeys());
            record.set("name", file.getName());
            record.set("fileserverpath", file.getFileServerPath());
            record.set("servertype", file.getServerType());
            record.set("destpath", file.getDestPath());
            record.set("modifytime", new Date());
            saves.add(record);
        }
        // With an empty file list, an empty array is saved.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /** 一次更新请求 */
    public static class WebClientFiles {
        private String isv;
        private String tenantId;
        private String dcid;
        private String keys;
        /**
         * Starts empty, so getFiles returns null only after setFiles(null).
         */
        private List<File> files = new ArrayList<>();

        public String getIsv() {
            return isv;
        }

        public void setIsv(String isv) {
            this.isv = isv;
        }

        public String getTenantId() {
            return tenantId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public String getDcid() {
            return dcid;
        }

        public void setDcid(String dcid) {
            this.dcid = dcid;
        }

        public String getKeys() {
            return keys;
        }

        public void setKeys(String keys) {
            this.keys = keys;
        }

        public List<File> getFiles() {
            return files;
        }

        public void setFiles(List<File> files) {
            this.files = files;
        }
    }

    /** 一个文件：文件服务器路径、服务器类型（FS 文件服务）与目标相对路径 */
    public static class File {
        private String name;
        private String fileServerPath;
        private String serverType;
        private String destPath;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFileServerPath() {
            return fileServerPath;
        }

        public void setFileServerPath(String fileServerPath) {
            this.fileServerPath = fileServerPath;
        }

        public String getServerType() {
            return serverType;
        }

        public void setServerType(String serverType) {
            this.serverType = serverType;
        }

        public String getDestPath() {
            return destPath;
        }

        public void setDestPath(String destPath) {
            this.destPath = destPath;
        }
    }
}
