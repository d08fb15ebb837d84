// Stand-in for the host platform: the result of a web-API call.
package kd.bos.entity.api;

public class ApiResult {

    private String errorCode;
    private Object data;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
