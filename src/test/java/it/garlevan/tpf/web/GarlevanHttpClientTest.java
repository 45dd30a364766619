/*
 * Tests GarlevanHttpClient against an in-process HTTP server whose /echo handler returns what it
 * received, joined with "|": method, raw query, body, Content-Type, Accept, User-Agent,
 * Authorization and X-Trace. A trailing è checks that the response is decoded as UTF-8. The tests
 * cover query and form encoding, default and custom headers, 404 and connection failures, reuse
 * after clearParams and reset, and a mock that answers without any network.
 */
package it.garlevan.tpf.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.web.GarlevanHttpClient.Request;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GarlevanHttpClientTest {

    /**
     * Shared by all tests; it is started once in startServer and stopped once in stopServer.
     */
    static HttpServer server;
    static String base;

    // Risponde con quello che ha ricevuto: metodo, query, body e alcuni header
    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            Headers h = ex.getRequestHeaders();
            // A missing header or query is concatenated as the text "null", so absent values show
            // up literally in the echo.
            String echo = String.join("|", ex.getRequestMethod(), "" + ex.getRequestURI().getRawQuery(),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    h.getFirst("Content-Type"), h.getFirst("Accept"), h.getFirst("User-Agent"),
                    h.getFirst("Authorization"), h.getFirst("X-Trace")) + "|è";
            byte[] body = echo.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/missing", ex -> {
            // Only a status, with no body, so the client's handling of a plain 404 can be checked.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getSendsQueryAndHeaders() throws Exception {
        var client = new GarlevanHttpClient().setUrl(base + "/echo?x=1", Request.GET)
                .addParm("q", "a b&è").setHeader("X-Trace", "t1").setAccept("text/plain")
                .setUA("test-ua").setBearerToken("tok");
        String body = client.connect();
        // The x=1 already in the URL is kept, and q is appended after &. The space becomes +, &
        // becomes %26 and è becomes %C3%A8. A GET sends no body and no Content-Type, so those
        // fields are empty and null.
        assertEquals("GET|x=1&q=a+b%26%C3%A8||null|text/plain|test-ua|Bearer tok|t1|è", body);
        assertEquals(200, client.getHttpStatusCode());
        assertEquals(body, client.getHttpResult());
    }

    @Test
    void postSendsFormBody() throws Exception {
        var client = new GarlevanHttpClient().setUrl(base + "/echo", Request.POST)
                .addParm("a", "1").addParm("b", "è=").setBasicAuth("mario", "segreto");
        assertEquals("POST|null|a=1&b=%C3%A8%3D|application/x-www-form-urlencoded;charset=UTF-8|*/*|"
                + client.httpHeaders.get("User-Agent") + "|Basic bWFyaW86c2VncmV0bw==|null|è", client.connect());
    }

    // Caricare il client non deve spegnere i controlli HTTPS della JVM
    @Test
    void loadingTheClientKeepsHostnameChecks() {
        new GarlevanHttpClient();
        // The JVM default hostname verifier must still reject a host when no SSL session is given.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", null));
    }

    @Test
    void errorsLeaveStatusOrThrow() throws Exception {
        var client = new GarlevanHttpClient().setUrl(base + "/echo", Request.GET);
        client.connect();
        // A 404 does not throw: connect returns an empty string and the status stays readable.
        assertEquals("", client.setUrl(base + "/missing", Request.GET).connect());
        assertEquals(404, client.getHttpStatusCode());

        // Binding to port 0 and closing at once yields a port where nothing listens, so the
        // connection is refused and must raise TechException.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        assertThrows(TechException.class,
                () -> new GarlevanHttpClient().setUrl("http://127.0.0.1:" + port + "/", Request.GET).connect());
    }

    @Test
    void clientIsReusedAfterClearParamsAndReset() throws Exception {
        var client = new GarlevanHttpClient().setUrl(base + "/echo", Request.GET).addParm("a", "1");
        client.connect();
        client.clearParams();
        // Index 1 of the echo is the raw query, so after clearParams only b=2 may remain.
        assertEquals("b=2", client.addParm("b", "2").connect().split("\\|")[1]);

        client.setHeader("X-Trace", "old");
        client.reset();
        String body = client.setUrl(base + "/echo", Request.POST).addParm("c", "3").connect();
        // The first 13 characters are exactly "POST|null|c=3": method, no query, and a form body
        // holding only the new parameter.
        assertEquals("POST|null|c=3", body.substring(0, 13));
        // Index 7 is X-Trace, which must be gone after reset.
        assertEquals("null", body.split("\\|")[7]);
    }

    @Test
    void mockAnswersWithoutConnecting() throws Exception {
        // The anonymous subclass overrides mock to build the result from the client's state: url,
        // realUrl, mode, parameters read with a default, and the Accept header. It sets status 201
        // through setHttpResult.
        GarlevanHttpClientMock mock = new GarlevanHttpClientMock() {
            @Override
            public void mock() {
                setHttpResult(201, String.join(" ", url, realUrl, mode.name(), getParmValue("q", "-"),
                        getParmValue("none", "-"), httpHeaders.get("Accept")));
            }
        };
        // A .invalid host cannot resolve, so a successful answer shows that the mock replaced the
        // network call.
        var client = new GarlevanHttpClient().withMock(mock).setUrl("http://nowhere.invalid/api", Request.GET)
                .addParm("q", "x y").setAccept("application/json");
        // realUrl is url with the encoded query appended, and "none" falls back to the default
        // "-".
        assertEquals("http://nowhere.invalid/api http://nowhere.invalid/api?q=x+y GET x y - application/json",
                client.connect());
        assertEquals(201, client.getHttpStatusCode());
    }
}
