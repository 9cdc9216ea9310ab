/*
 * Single-method contract that turns one string into another.
 */
package app.download;

public interface StringTransformer {
    String transform(String source);
}
