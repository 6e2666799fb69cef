package com.milenor.www.mysafe.commonUtils;

// One queued POST request of HttpUtils. Equality is identity, so removing one of two identical
// queued requests removes exactly that one.
class HttpRequestBean {

    private HttpUtils.ResponseInterface httpCallback;
    private String postRequestTag;
    private String bodyStr;
    private String commandStr;

    public HttpUtils.ResponseInterface getHttpCallback() {
        return httpCallback;
    }

    public void setHttpCallback(HttpUtils.ResponseInterface httpCallback) {
        this.httpCallback = httpCallback;
    }

    public String getPostRequestTag() {
        return postRequestTag;
    }

    public void setPostRequestTag(String postRequestTag) {
        this.postRequestTag = postRequestTag;
    }

    public String getBodyStr() {
        return bodyStr;
    }

    public void setBodyStr(String bodyStr) {
        this.bodyStr = bodyStr;
    }

    public String getCommandStr() {
        return commandStr;
    }

    public void setCommandStr(String commandStr) {
        this.commandStr = commandStr;
    }
}
