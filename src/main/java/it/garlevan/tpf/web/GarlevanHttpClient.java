/*
 * Wraps HttpURLConnection in a chainable client that keeps all request settings and the last
 * response in its own fields. Callers set the URL and method, headers, form parameters, timeouts
 * and encoding, then call connect to build the request. connect either performs the request
 * through connectHttp or, when a mock is attached, hands every input to the GarlevanHttpClientMock
 * and copies its status, timing and body back. The outcome stays readable through
 * getHttpStatusCode and getHttpResult until the next connect. Parameters and headers persist
 * across calls until clearParams or reset.
 */
package it.garlevan.tpf.web;

import it.garlevan.tpf.Esc;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Client HTTP preciso e con molte funzioni utili (ma poche diciamo).
 */
public class GarlevanHttpClient {
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_AUTHORIZATION = "Authorization";


    private static final Logger logger = LoggerFactory.getLogger(GarlevanHttpClient.class);

    /**
     * When this is non-null, connect never opens a network connection and takes its results from
     * the mock.
     */
    GarlevanHttpClientMock mock = null;

    boolean verbose = false;
    String encoding;
    String url;
    Request mode;
    List<HttpParm> parameters;
    Map<String, String> httpHeaders;
    boolean abortOnErrors;
    int connectTimeout;
    int readTimeout;
    long transactiontime;
    String result;
    int status;

    public GarlevanHttpClient() {
        reset();
    }

    public void reset() {
        this.encoding = U.UTF8.name();
        this.url = "";
        this.mode = Request.GET;
        this.parameters = new ArrayList<>();
        this.httpHeaders = new HashMap<>();
        this.abortOnErrors = false;
        // Timeouts come from the JVM properties sun.net.client.defaultConnectTimeout and
        // defaultReadTimeout, falling back to 30000 and 120000 ms.
        this.connectTimeout = U.cint(System.getProperty("sun.net.client.defaultConnectTimeout", "30000"));
        this.readTimeout = U.cint(System.getProperty("sun.net.client.defaultReadTimeout", "120000"));
        transactiontime = 0;
        result = "";
        status = 0;
        setAccept("*/*");
        setUA("TPF 385p - 2025.10.22-16:52 - b5e8c233e73@master");
    }


    public GarlevanHttpClient setUrl(String url, Request mode) {
        this.url = url;
        this.mode = mode;
        return this;
    }

    /***
     * Mette il client in modalità mock. Permette di vedere la richiesta HTTP che
     * sarebbe stata generata, e di rispondere in una maniera generata.
     * Utile per i Test
     *
     * @param mock
     * @return
     */
    public GarlevanHttpClient withMock(GarlevanHttpClientMock mock) {
        this.mock = mock;
        return this;
    }

    public GarlevanHttpClient setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        return this;
    }

    public GarlevanHttpClient setUA(String ua) {
        return setHeader(HEADER_USER_AGENT, ua);
    }

    public GarlevanHttpClient setVerbose(boolean be) {
        verbose = be;
        return this;
    }

    public GarlevanHttpClient setAccept(String contentType) {
        return setHeader(HEADER_ACCEPT, contentType);
    }

    /**
     * Bearer and Basic authentication share the Authorization key, so whichever setter runs last
     * wins.
     */
    public GarlevanHttpClient setBearerToken(String bearerToken) {
        return setHeader(HEADER_AUTHORIZATION, Str.str("Bearer ", bearerToken));
    }


    public GarlevanHttpClient setBasicAuth(String user, String password) {
        return setHeader(HEADER_AUTHORIZATION, Str.str("Basic ", Str.b64encodeStr(Str.str(user, ":", password))));
    }

    /**
     * Setting a label that is already present replaces its value; keys in this map match exactly,
     * including letter case.
     */
    public GarlevanHttpClient setHeader(String label, String value) {
        httpHeaders.put(label, value);
        return this;
    }

    public GarlevanHttpClient setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * Parameters accumulate in order and duplicates are allowed. They are sent on every connect
     * until clearParams or reset.
     */
    public GarlevanHttpClient addParm(String name, String value) {
        parameters.add(new HttpParm(name, value));
        return this;
    }

    public enum Request {
        GET,
        POST
    }


    public String connect() throws TechException {
        // For POST the URL is used unchanged and the encoded parameters become the request body
        // instead.
        String payload = url;
        String encodedParms = encodedParms("");
        if (mode == Request.GET) {
            payload = url + (url.indexOf("?") > 0 ? "&" : "?") + encodedParms;
        }

        if (mock == null) {
            connectHttp(payload, encodedParms);
        } else {
            // The mock receives the client's own parameter list and header map objects, not copies
            // made here.
            mock.setInputs(url, mode, encoding, parameters, httpHeaders, abortOnErrors, connectTimeout, readTimeout, payload);
            mock.mock();
            // Set out of results
            status = mock.status;
            transactiontime = mock.transactiontime;
            result = mock.result;
        }
        if (verbose) {
            logger.error("Request " + payload + " (" + mode + ") Status:" + status + " Resp:" + result.length() + " Took:" + transactiontime + "ms");
        }
        return result;
    }

   private String connectHttp(String url, String encodedParms) throws TechException {
        long begin = System.currentTimeMillis();
        InputStream inputStream = null;
        OutputStreamWriter out = null;
        result = "";
        try {
            URL urlO = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlO.openConnection();
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setConnectTimeout(connectTimeout);
            // Accept-Charset is set before the custom headers, so a header of that name set
            // through setHeader replaces it. The POST Content-Type is set after them, so it
            // overrides any custom Content-Type.
            urlConnection.setRequestProperty(HEADER_ACCEPT_CHARSET, encoding);
            for (var entry : httpHeaders.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            if (mode == Request.POST) {
                // Set Post Method and headers
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
                // HANDLE PLAIN BODY
                out = new OutputStreamWriter(urlConnection.getOutputStream(), U.UTF8);
                out.write(encodedParms);
                out.flush();
            }
            // The body is read only for status 200. For any other status, such as 404, status
            // keeps the code while result stays empty.
            status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                // The \A delimiter makes the Scanner return the whole stream as one token; an
                // empty body has no token and yields "".
                Scanner scanner = new Scanner(inputStream, encoding).useDelimiter("\\A");
                result = scanner.hasNext() ? scanner.next() : "";
            }
        } catch (Throwable e) {
            logger.error("Error accessing " + url, e);
            throw new TechException("Error accessing HTTP URL");
        } finally {
            U.close(out);
            U.close(inputStream);
            transactiontime = System.currentTimeMillis() - begin;
        }
        return result;
    }

    /**
     * The prefix is added only when there are parameters. Names and values go through
     * Esc.urlencode and are joined with '&', so parameters a=1 and b=2 with prefix "" give
     * "a=1&b=2".
     */
    protected String encodedParms(String url) {
        if (parameters.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        int count = 0;
        for (var v : parameters) {
            if (count > 0) {
                sb.append("&");
            }
            sb.append(Esc.urlencode(v.name)).append("=").append(Esc.urlencode(v.value));
            count++;
        }
        return sb.toString();
    }

    public int getHttpStatusCode() {
        return status;
    }

    public String getHttpResult() {
        return result;
    }

    public static class HttpParm {
        public final String name;
        public final String value;

        public HttpParm(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "HttpParm{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    /**
     * Only the parameters are cleared; headers, URL, mode and the last result remain.
     */
    public void clearParams() {
        parameters.clear();
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", GarlevanHttpClient.class.getSimpleName() + "[", "]")
                .add("mock=" + mock)
                .add("verbose=" + verbose)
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
