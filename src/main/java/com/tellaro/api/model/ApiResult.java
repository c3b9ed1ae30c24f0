package com.tellaro.api.model;

/**
 * The result object every API reply carries: {"error_code": 0, "message": "...", "data": ...}.
 * error_code 0 is success; data is read as T (String: the data's JSON text).
 */
public class ApiResult<T> {

    private int error_code;
    private String message;
    private T data;
    private String debug_info;

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setDebug_info(String debug_info) {
        this.debug_info = debug_info;
    }

    @Override
    public String toString() {
        return "ApiResult{error_code=" + error_code + ", message='" + message + "', data=" + data
                + (debug_info == null ? "" : ", debug_info='" + debug_info + "'") + "}";
    }
}
