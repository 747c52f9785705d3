/*
 * An unchecked exception that carries only a message; the tests expect it from getInstance()
 * before any library has been configured.
 */
package com.smaato.soma;

public class RegistrationException extends RuntimeException {

    public RegistrationException(String message) {
        super(message);
    }
}
