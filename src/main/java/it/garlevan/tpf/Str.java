package it.garlevan.tpf;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

public class Str {

    /***
     * Concatena tutti gli argomenti in una stringa.
     */
    public static String str(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (var p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }

    /***
     * Spezza il testo sul separatore letterale; i pezzi vuoti in coda non contano
     * (come String.split), quindi "a\nb\n" dà due righe.
     */
    public static List<String> split(String text, String separator) {
        return Arrays.asList(text.split(Pattern.quote(separator)));
    }

    /***
     * Base64 dei byte UTF-8 della stringa.
     */
    public static String b64encodeStr(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(U.UTF8));
    }
}
