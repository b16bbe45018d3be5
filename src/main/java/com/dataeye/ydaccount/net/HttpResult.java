/*
 * Carries one request's outcome from the network thread to the Handler: the request type and
 * caller tag, the parsed request JSON, the server status code, and either the content data or an
 * error message.
 */
package com.dataeye.ydaccount.net;

import org.json.JSONObject;

public class HttpResult<T>{
    private int requestType;
    private int statusCode;
    /**
     * Holds the server's content string on success; getData hands it back typed as Object.
     */
    private T data;
    private String errorMsg;
    private String caller;
    private JSONObject requestJson;

    public String getCaller() {
        return caller;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    public JSONObject getRequestJson() {
        return requestJson;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Object getData() {
        return data;
    }

    /**
     * Only status 200 counts as success, so the default 0 of an unset status code counts as
     * failure.
     */
    public boolean isSuccess(){
        return statusCode == 200;
    }
}
