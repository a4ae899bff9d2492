/*
 * Callback contract that takes two strings in a single store call.
 */
package app.callbacks;

public interface StringPairConsumer {
    void store(String first, String second);
}
