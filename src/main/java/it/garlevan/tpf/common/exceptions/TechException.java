package it.garlevan.tpf.common.exceptions;

/***
 * Eccezione tecnica: qualcosa è andato storto fuori dalla logica applicativa
 * (rete, file, configurazione).
 */
public class TechException extends Exception {

    public TechException(String message) {
        super(message);
    }
}
