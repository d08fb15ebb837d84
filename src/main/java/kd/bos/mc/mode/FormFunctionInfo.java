/*
 * Describes one form's functions that can be turned off, split into those reached from its list
 * view and those reached from its bill view. Each function is a nested Params entry with an entry
 * key, a method name, arguments and a display name.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单功能入口：列表界面与单据视图的可降级功能
 */
public class FormFunctionInfo {

    private String formId;
    private String appName;
    private String formName;
    /**
     * Entries for the list view. Both lists start empty, and their setters store the given list
     * itself.
     */
    private List<Params> functionLists = new ArrayList<>();
    private List<Params> functionForms = new ArrayList<>();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public List<Params> getFunctionLists() { return functionLists; }
    public void setFunctionLists(List<Params> functionLists) { this.functionLists = functionLists; }
    public List<Params> getFunctionForms() { return functionForms; }
    public void setFunctionForms(List<Params> functionForms) { this.functionForms = functionForms; }

    /** 单个功能：入口标识、方法名、参数及功能名称 */
    public static class Params {
        private String key;
        private String methodName;
        /**
         * Arguments in call order. Key, method name and arguments are three of the four values
         * ServiceForbiddenInfo.equals compares; the fourth, the form id, comes from the enclosing
         * info.
         */
        private List<Object> args = new ArrayList<>();
        private String name;

        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }
        public String getMethodName() { return methodName; }
        public void setMethodName(String methodName) { this.methodName = methodName; }
        public List<Object> getArgs() { return args; }
        public void setArgs(List<Object> args) { this.args = args; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
}
