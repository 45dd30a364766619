/*
 * Test double for GarlevanHttpClient. connect calls setInputs with the request as built, then runs
 * the subclass's mock(), then copies status, result and transactiontime back into the client. A
 * subclass inspects fields such as realUrl, or calls getParmValue, and answers through
 * setHttpResult.
 */
package it.garlevan.tpf.web;

import it.garlevan.tpf.common.exceptions.TechException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public abstract class GarlevanHttpClientMock {
    public String encoding;
    public String url;
    /**
     * url is the configured base URL; realUrl is what would actually be requested, with the query
     * string appended for GET.
     */
    public String realUrl;
    public GarlevanHttpClient.Request mode;
    public List<GarlevanHttpClient.HttpParm> parameters;
    public Map<String, String> httpHeaders;
    public boolean abortOnErrors;
    public int connectTimeout;
    public int readTimeout;
    public long transactiontime = 0;
    public String result = "";
    public int status = 0;

    /**
     * Server headers stored by setHttpResult; GarlevanHttpClient.connect does not copy them back.
     */
    public Map<String, String> serverHttpHeaders;

    public void setInputs(String url, GarlevanHttpClient.Request mode, String encoding, List<GarlevanHttpClient.HttpParm> parameters, Map<String, String> httpHeaders, boolean abortOnErrors, int connectTimeout, int readTimeout, String reallyCompoundedUrlToCall) {
        this.url = url;
        this.realUrl = reallyCompoundedUrlToCall;
        this.mode = mode;
        this.encoding = encoding;
        this.parameters = parameters;
        this.httpHeaders = httpHeaders;
        this.abortOnErrors = abortOnErrors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // The outputs are reset on each call, so a mock() that never calls setHttpResult leaves
        // status 0 and an empty result.
        transactiontime = 0;
        result = "";
        serverHttpHeaders = new HashMap<>();
        status = 0;
    }

    public void setHttpResult(int httpStatusCode, String result) {
        // Short form: no server headers and a fixed transaction time of 10 ms.
        setHttpResult(httpStatusCode, result, Collections.emptyMap(), 10);
    }

    public void setHttpResult(int httpStatusCode, String result, Map<String, String> serverHttpHeaders, int transactiontime) {
        this.transactiontime = transactiontime;
        this.status = httpStatusCode;
        this.result = result;
        this.serverHttpHeaders = serverHttpHeaders;
    }

    public abstract void mock() throws TechException;

    /**
     * When names repeat, the first parameter with an exactly equal name wins. The parameters must
     * already have been set through setInputs.
     */
    public String getParmValue(String parmName, String defaultValue) {
        for (var v : parameters) {
            if (v.name.equals(parmName)) {
                return v.value;
            }
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", GarlevanHttpClientMock.class.getSimpleName() + "[", "]")
                .add("encoding='" + encoding + "'")
                .add("url='" + url + "'")
                .add("mode=" + mode)
                .add("parameters=" + parameters)
                .add("httpHeaders=" + httpHeaders)
                .add("abortOnErrors=" + abortOnErrors)
                .add("connectTimeout=" + connectTimeout)
                .add("readTimeout=" + readTimeout)
                .add("transactiontime=" + transactiontime)
                .add("result='" + result + "'")
                .add("status=" + status)
                .toString();
    }
}
