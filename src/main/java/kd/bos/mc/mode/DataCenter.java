/*
 * A mutable bean for one data center's settings and its list of sub-databases.
 * DataCenterService.getDataCenterById fills it from the stored data center record and its
 * sub-database rows. DataCenterService.saveDataCenter writes it back and replaces every stored
 * sub-database row with the entries in dataBaseList.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据中心（mc_datacenter_entity 及其分库）
 */
public class DataCenter {
    /** 数据中心id */
    private long centerId;
    /** 编码 */
    private String code;
    /** 名称 */
    private String dcName;
    /**
     * Overwritten by the tenantId argument of DataCenterService.saveDataCenter, so the value set
     * here is not the one that gets saved.
     */
    private long tenantId;
    /**
     * Zero means the data center has no cluster of its own. In that case
     * DataCenterService.getCluster uses the tenant's cluster, and saveDataCenter leaves the stored
     * value unchanged.
     */
    private long clusterId;
    private String adminPhone;
    /** 是否默认数据中心 */
    private boolean isDefault;
    private boolean enable;
    private boolean dbReadOnly;
    /** 登录方式 */
    private String loginType;
    /** ES集群 */
    private Long esCluster;
    /** 是否已同步 */
    private boolean synchronize;
    private YzjCompany yzjCompany;
    /**
     * Starts as an empty list. getDataCenterById replaces it with one entry per stored
     * sub-database row, and saveDataCenter rewrites all stored rows from it.
     */
    private List<DataBase> dataBaseList = new ArrayList<>();

    public long getCenterId() {
        return centerId;
    }

    public void setCenterId(long centerId) {
        this.centerId = centerId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public void setAdminPhone(String adminPhone) {
        this.adminPhone = adminPhone;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isDbReadOnly() {
        return dbReadOnly;
    }

    public void setDbReadOnly(boolean dbReadOnly) {
        this.dbReadOnly = dbReadOnly;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public Long getEsCluster() {
        return esCluster;
    }

    public void setEsCluster(Long esCluster) {
        this.esCluster = esCluster;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public YzjCompany getYzjCompany() {
        return yzjCompany;
    }

    public void setYzjCompany(YzjCompany yzjCompany) {
        this.yzjCompany = yzjCompany;
    }

    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }

    /**
     * Keeps the passed list itself rather than a copy. It must not be null when the bean reaches
     * saveDataCenter, because that method loops over it.
     */
    public void setDataBaseList(List<DataBase> dataBaseList) {
        this.dataBaseList = dataBaseList;
    }
}
