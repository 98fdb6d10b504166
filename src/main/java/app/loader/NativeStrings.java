/*
 * Declares one JNI method mapping an input string to another string.
 */
package app.loader;

/**
 * Gives back the strings that the code hides. The native library that holds them is not part of
 * this source.
 */
public final class NativeStrings {

    public static native String decode(String s);
}
