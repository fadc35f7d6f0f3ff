/*
 * Contract for accepting or rejecting an input string.
 */
package app.host;

public interface Validator {
    boolean isValid(String input);
}
