/*
 * Static helpers used across the package: a UTF-8 constant, integer parsing, quiet closing of
 * resources, literal replacement and turning a stack trace into text.
 */
package it.garlevan.tpf;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class U {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public static int cint(String s) {
        // Surrounding blanks are trimmed, so " 42 " gives 42; null or non-numeric text still
        // throws.
        return Integer.parseInt(s.trim());
    }

    /***
     * Chiude senza lamentarsi; accetta null.
     */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // ignorata
        }
    }

    /***
     * Sostituisce ogni occorrenza letterale di what con with.
     */
    public static String subst(String text, String what, String with) {
        return text.replace(what, with);
    }

    public static String stringifyException(Throwable t) {
        StringWriter sw = new StringWriter();
        // The whole trace, including causes, goes into the buffer instead of standard error.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
