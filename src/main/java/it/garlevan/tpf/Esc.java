package it.garlevan.tpf;

import java.net.URLEncoder;

public class Esc {

    /***
     * Codifica per parametri di query e form (UTF-8).
     */
    public static String urlencode(String s) {
        return URLEncoder.encode(s, U.UTF8);
    }

    /***
     * Rende il valore scrivibile come "name=valore" in un .properties,
     * così che java.util.Properties lo rilegga identico.
     */
    public static String encodeAsJavaProperty(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '\t' -> sb.append("\\t");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\f' -> sb.append("\\f");
                // I blank iniziali verrebbero saltati in lettura
                case ' ' -> sb.append(i == 0 ? "\\ " : " ");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
