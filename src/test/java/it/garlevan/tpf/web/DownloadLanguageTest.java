/*
 * Tests DownloadLanguage against a local HTTP server that serves sample files from the stubs
 * directory. They check the properties files it writes, its error handling, and how
 * createPropertiesFile escapes values so that java.util.Properties reads them back unchanged.
 */
package it.garlevan.tpf.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.garlevan.tpf.common.exceptions.TechException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadLanguageTest {

    @TempDir
    Path dir;

    // Serve i campioni di stubs/ come farebbe il server di traduzioni
    @Test
    void downloadsMasterAndSlaveLanguageAsSortedProperties() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path, e.g. "/en_US.txt", is resolved under stubs relative to the working
            // directory.
            Path file = Path.of("stubs", ex.getRequestURI().getPath());
            if (!Files.exists(file)) {
                // A length of -1 means no response body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Path en = dir.resolve("en.properties");
            new DownloadLanguage().downloadFile(base + "en_US.txt", en.toString(), true);
            // The expected map includes an empty value and backslashes, so both must survive the
            // download and the escaping.
            assertEquals(Map.of("app.title", "Garlevan Translations", "empty.label", "", "farewell", "Goodbye",
                    "greeting", "Hello, world", "path.example", "C:\\temp\\new"), read(en));
            List<String> lines = Files.readAllLines(en);
            // The written lines must already be in sorted order.
            assertEquals(lines.stream().sorted().toList(), lines);

            Path it = dir.resolve("it.properties");
            // This call passes false, and its expected map has no empty.label key.
            new DownloadLanguage().downloadFile(base + "it_IT.txt", it.toString(), false);
            assertEquals(Map.of("app.title", "Traduzioni Garlevan", "farewell", "Arrivederci",
                    "greeting", "Ciao, mondo", "path.example", "C:\\temp\\città"), read(it));

            // Un 404 non deve sovrascrivere il file già scaricato
            assertThrows(TechException.class,
                    () -> new DownloadLanguage().downloadFile(base + "missing.txt", it.toString(), false));
            // The 404 above must leave the earlier it.properties content intact.
            assertEquals("Arrivederci", read(it).get("farewell"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
        // With the server stopped, the download fails to connect and must surface as
        // TechException.
        assertThrows(TechException.class,
                () -> new DownloadLanguage().downloadFile(base + "en_US.txt", dir.resolve("x").toString(), true));
    }

    @Test
    void keepsLeadingBlanksAndBackslashesOfValues() throws IOException {
        String props = new DownloadLanguage().createPropertiesFile("x b=  due\nx a=\\u", false);
        assertEquals(Map.of("a", "\\u", "b", "  due"), load(new StringReader(props)));
    }

    private static Map<Object, Object> read(Path file) throws IOException {
        return load(Files.newBufferedReader(file));
    }

    private static Map<Object, Object> load(Reader r) throws IOException {
        Properties p = new Properties();
        p.load(r);
        return p;
    }
}
