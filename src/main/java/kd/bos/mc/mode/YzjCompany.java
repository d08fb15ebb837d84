/*
 * A plain holder for the eid and keyFile values linked to a data center through
 * DataCenter.yzjCompany.
 */
package kd.bos.mc.mode;

/**
 * 数据中心关联的云之家企业
 */
public class YzjCompany {
    private String eid;
    private String keyFile;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }
}
