/*
 * Holds the comma used as a shared separator constant.
 */
package app.common;

public abstract class Separators {

    public static final CharSequence SEPARATOR = ",";
}
