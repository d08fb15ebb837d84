/*
 * A typed view of one tenant record that extends DynamicObject; its getters and setters read and
 * write named properties of that record. getCluster loads the cluster by id when only an id is
 * stored. setCluster stores a trimmed reference. setLanguage rebuilds the language entries, so
 * call setLanguageID first to choose a particular default.
 */
package kd.bos.mc.mode;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 租户：租户实体(mc_tenants)的一条记录
 */
public class Tenant extends DynamicObject {

    public static final String ENTITY = "mc_tenants";

    public Tenant() {
        super(ENTITY);
    }

    /**
     * 由已加载的租户记录构建
     */
    public Tenant(DynamicObject source) {
        super(ENTITY);
        // Fills this record by putting every entry of the source's value map into this record's
        // value map.
        getValues().putAll(source.getValues());
    }

    public long getId() {
        return getLong("id");
    }

    public String getBillNo() {
        return getString("billno");
    }

    public void setBillNo(String billNo) {
        set("billno", billNo);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        set("name", name);
    }

    /**
     * 所属集群；只记有集群id时按id加载，集群记录不存在时只含id
     */
    public DynamicObject getCluster() {
        // A stored reference object is returned as is. Otherwise the property holds only an id,
        // and that id is used to load the cluster.
        DynamicObject cluster = getDynamicObject("cluster");
        if (cluster != null) {
            return cluster;
        }
        cluster = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(getLong("cluster"), "mc_environment_entity");
        // When no cluster with that id exists, a stub holding only the id is returned instead, so
        // this method never returns null.
        if (cluster == null) {
            cluster = new DynamicObject("mc_environment_entity");
            cluster.set("id", getLong("cluster"));
        }
        return cluster;
    }

    /**
     * 所属集群，只保留引用所需的id、编码、名称
     */
    public void setCluster(DynamicObject cluster) {
        // Builds a fresh reference of the same entity type that keeps only id, number and name,
        // not the caller's whole record.
        DynamicObject ref = new DynamicObject(cluster.getEntityName());
        ref.set("id", cluster.get("id"));
        ref.set("number", cluster.get("number"));
        ref.set("name", cluster.get("name"));
        set("cluster", ref);
    }

    public void setTimeZone(long timeZoneId) {
        set("timezone", timeZoneId);
    }

    public void setCreateDate(Date date) {
        set("createtime", date);
    }

    public void setModifyDate(Date date) {
        set("modifytime", date);
    }

    public String getSignature() {
        return getString("signature");
    }

    public void setSignature(String signature) {
        set("signature", signature);
    }

    /**
     * 默认语言id
     */
    public void setLanguageID(long languageId) {
        set("language", languageId);
    }

    /**
     * 替换语言分录；默认语言为已设置的语言id，未设置或不在列表中时取第一种语言
     */
    public void setLanguage(List<Language> languages) {
        DynamicObjectCollection rows = new DynamicObjectCollection("languageentry");
        set("languageentry", rows);
        // With an empty list the entries are cleared and the default language id stays as it was.
        if (languages.isEmpty()) {
            return;
        }
        // Keeps the default only if it is in the list. For example, with a default of 0 and
        // languages with ids 5 and 7, the default becomes 5 and only the row for 5 is marked
        // isdefault.
        long defaultId = getLong("language");
        if (languages.stream().noneMatch(l -> l.getId() == defaultId)) {
            setLanguageID(languages.get(0).getId());
        }
        int seq = 1;
        for (Language language : languages) {
            DynamicObject row = rows.addNew();
            row.set("seq", seq++);
            row.set("langid", language.getId());
            row.set("langnumber", language.getNumber());
            row.set("langname", language.getName());
            row.set("isdefault", language.getId() == getLong("language"));
        }
    }

    public void setDomainName(String domainName) {
        set("domainname", domainName);
    }

    public void setProdInstCode(String prodInstCode) {
        set("prodinstcode", prodInstCode);
    }

    public kd.bos.mc.license.LicenseSource getLicenseSource() {
        return kd.bos.mc.license.LicenseSource.of(getString("licensesource"));
    }

    /** 是否加入用户体验改进计划 */
    public boolean isJoinImprovement() {
        return getBoolean("joinimprovement");
    }
}
