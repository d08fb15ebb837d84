/*
 * One service-downgrade rule. The form, entry key, method name and arguments identify the call,
 * and the other fields describe it and schedule it. Equality and hashing use only those four
 * identifying values, so duplicate rules collapse in sets and maps whatever their id, schedule or
 * notes.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 服务降级规则；同一规则指表单、入口标识、方法名及参数均相同
 */
public class ServiceForbiddenInfo {

    private long id;
    private String formId;
    private String key;
    private String methodName;
    private List<Object> args = new ArrayList<>();
    private String appName;
    private String formName;
    private String functionName;
    private Integer entryMethod;
    private Integer type;
    private Boolean enable;
    private String startTime;
    private String endTime;
    private String notes;

    public ServiceForbiddenInfo() {
    }

    @SuppressWarnings("unchecked")
    public ServiceForbiddenInfo(String formId, String key, String methodName, List args) {
        this.formId = formId;
        this.key = key;
        this.methodName = methodName;
        // Copies args into a new list, so later changes to the caller's list do not alter this
        // rule's identity. A null args becomes an empty list, as it does in setArgs.
        this.args = args == null ? new ArrayList<>() : new ArrayList<Object>(args);
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
    public List<Object> getArgs() { return args; }
    public void setArgs(List<Object> args) { this.args = args == null ? new ArrayList<>() : args; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getFunctionName() { return functionName; }
    public void setFunctionName(String functionName) { this.functionName = functionName; }
    public Integer getEntryMethod() { return entryMethod; }
    public void setEntryMethod(Integer entryMethod) { this.entryMethod = entryMethod; }
    public Integer getType() { return type; }
    public void setType(Integer type) { this.type = type; }
    public Boolean getEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = enable; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceForbiddenInfo)) {
            return false;
        }
        ServiceForbiddenInfo that = (ServiceForbiddenInfo) o;
        // Compares arguments by their String.valueOf text rather than element by element. For
        // example, a list holding the Integer 1 and a list holding the String "1" both print as
        // [1] and count as equal.
        return Objects.equals(formId, that.formId) && Objects.equals(key, that.key)
                && Objects.equals(methodName, that.methodName) && Objects.equals(String.valueOf(args), String.valueOf(that.args));
    }

    @Override
    public int hashCode() {
        // Hashes the same text form of args that equals compares, so rules that are equal always
        // get the same hash.
        return Objects.hash(formId, key, methodName, String.valueOf(args));
    }
}
