/*
 * Mutable holder for one database of a data center: connection id, instance name, display name,
 * the key numbers and key ids it covers, and a created flag. Setters store the given list itself
 * and getters return the live list, so changes made through either reach this object.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据中心下的一个分库（mc_datacenter_db_entity）
 */
public class DataBase {
    private long id;
    private long dcId;
    /** 数据库连接id */
    private long dbId;
    /**
     * Set by DefaultDataCenterBuilder.createDataBase in the form mc_<code>_<first key>.
     */
    private String dbinstance;
    private String dbName;
    /** 分库标识编码 */
    private List<String> ids = new ArrayList<>();
    /** 分库标识id */
    private List<Long> splitList = new ArrayList<>();
    /** 是否已完成创库 */
    private boolean created;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDcId() {
        return dcId;
    }

    public void setDcId(long dcId) {
        this.dcId = dcId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * Returns the live list. When the lists are filled by DefaultDataCenterBuilder, index i here
     * and in getSplitList refers to the same key.
     */
    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public List<Long> getSplitList() {
        return splitList;
    }

    public void setSplitList(List<Long> splitList) {
        this.splitList = splitList;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }
}
