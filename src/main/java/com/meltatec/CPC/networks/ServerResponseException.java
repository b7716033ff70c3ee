package com.meltatec.CPC.networks;

/**
 * A failure the server reported, carrying its message.
 */
public class ServerResponseException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from a lambda without a throws clause.
     */
    public ServerResponseException(String message) {
        super(message);
    }
}
