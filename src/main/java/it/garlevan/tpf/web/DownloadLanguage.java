/*
 * Downloads a text resource over HTTP and turns it into a sorted Java properties file written in
 * UTF-8. main takes a URL and a destination path and treats the language as master when the URL
 * contains "en_us" in any letter case. downloadFile fetches the URL with a GET through
 * GarlevanHttpClient and rejects any status other than 200. It then passes the body to
 * createPropertiesFile, which runs each line through lineToTuple and joins the kept pairs as
 * escaped name=value lines.
 */
package it.garlevan.tpf.web;

import it.garlevan.tpf.Esc;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.tuples.TupS;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Tira giù un file da un URL,
 * e lo modifica in modo che sia un file correttamente
 * splittabile secondo le regole di .properties File
 *
 */
public class DownloadLanguage {

    Logger logger = LoggerFactory.getLogger(DownloadLanguage.class);

    public static void main(String[] args) {
        // Exactly two arguments are required; otherwise the process exits with status 1 before
        // anything is downloaded.
        if (args.length != 2) {
            System.err.println("Usage: java DownloadLanguage <url> <destFile>");
            System.exit(1);
        }
        String url = args[0];
        String destFile = args[1];
        boolean masterLanguage = url.toLowerCase(Locale.ROOT).contains("en_us");

        DownloadLanguage ext = new DownloadLanguage();

        try {
            ext.downloadFile(url, destFile, masterLanguage);
        } catch (TechException e) {
            System.err.println("Exception:" + U.stringifyException(e));
            System.exit(1);
        }
    }


    /**
     * An HTTP error status, a connection failure or a write error all surface as a TechException.
     * The destination file is created or overwritten only after the download and conversion
     * succeed.
     */
    protected void downloadFile(String url, String destfile, boolean masterLanguage) throws TechException {
        logger.error("Downloading URL: " + url + " as " + (masterLanguage ? "master language" : "slave language"));
        var client = new GarlevanHttpClient();
        client.setUrl(url, GarlevanHttpClient.Request.GET);
        String raw = client.connect();
        if (client.getHttpStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new TechException("HTTP status " + client.getHttpStatusCode() + " downloading " + url);
        }

        String props = createPropertiesFile(raw, masterLanguage);
        logger.error(" - Src: {} bytes - Dest {} bytes - {} translations", raw.length(), props.length(), Str.split(props, "\n").size());
        try (var fos = new OutputStreamWriter(new FileOutputStream(destfile), StandardCharsets.UTF_8)) {
            fos.write(props);
        } catch (Exception e) {
            throw new TechException(U.stringifyException(e));
        }
    }

    /***
     * Gets as input a JSON list
     *
     [ {
         "name" : "fattureAutofatturaDocumentoDueSottoscrittoDichiaraSottoLaPropriaPersonalResponsabilita",
         "messages" : [ {
             "lang" : "it-IT",
             "translation" : "Il fornitore, a termine di legge, dichiara sotto la propria personale
             responsabilita'"
         }, {
             "lang" : "en-US",
             "translation" : "##fattureAutofatturaDocumentoDueSottoscrittoDichiaraSottoLaPropriaPersonalResponsabilita=Il fornitore, a termine di legge, dichiara sotto la propria personale responsabilita'

     */
    protected String createPropertiesFile(String raw, boolean masterLanguage) {
        // The split happens on every single CR or LF, so a CRLF ending leaves an empty string
        // between the two. lineToTuple drops that empty string because it matches none of its
        // patterns.
        String[] lines = raw.split("[\\r\\n]");
        List<TupS> ls = new ArrayList<>();
        for (var line : lines) {
            TupS v = lineToTuple(line, masterLanguage);
            if (v != null) {
                ls.add(v);
            }
        }

        // Sorting is on the full name=value text, so output order follows the names. Duplicate
        // names stay as separate lines, and an input with no usable line still yields a single
        // newline.
        return ls.stream().map(t -> {
            String name = t.first;
            String value = t.last;
            return Str.str(name, "=", Esc.encodeAsJavaProperty(value));
        }).sorted().collect(Collectors.joining("\n")) + "\n";
    }

    /**
     * Group 1 is a non-blank run that follows some whitespace and stops at the first '=', so the
     * value may contain '=': "x a=b=c" gives name "a" and value "b=c". One '?' right after '=' is
     * dropped: "x key=?Hi" gives value "Hi". A line such as "key=v", with no whitespace, never
     * matches.
     */
    final Pattern reLine = Pattern.compile("^.*?\\s(\\S+?)=\\??(.*)$");
    final Pattern reLineAuth = Pattern.compile("^.*?\\s(\\S+?):=(.*)$");
    final Pattern reCommentedLine = Pattern.compile("^\\s+#.*$");

    protected TupS lineToTuple(String line, boolean masterLanguage) {
        if (reCommentedLine.matcher(line).matches()) {
            return null;
        }
        // Il language dice se la riga contiene il valore autentico
        Matcher m = reLineAuth.matcher(line);
        // The ":=" form must be tried first, because reLine alone would also match "x key:=v" but
        // would capture the name as "key:".
        if (m.matches() == false) {
            // Forse è una riga di traduzione
            m = reLine.matcher(line);
        }
        if (m.matches()) {
            String name = m.group(1);
            String value = m.group(2);
            // Empty values are kept only for the master language, so its file lists every key
            // while other languages leave out untranslated ones.
            if (value.isEmpty() && masterLanguage == false) {
                // Non abbiamo validi
                return null;
            }
            return new TupS(name, value);
        }
        return null;
    }

}
