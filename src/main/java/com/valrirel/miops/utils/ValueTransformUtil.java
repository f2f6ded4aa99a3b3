/*
 * Splits a value into its quotient and remainder by 255 as two bytes, so 600 gives 2 and 90. A
 * boolean becomes 0 followed by 1 or 0.
 */
package com.valrirel.miops.utils;

public class ValueTransformUtil {

    public static Base255 toBase255(int value) {
        Base255 base255 = new Base255();

        base255.primo = (byte) (value / 255);
        base255.secundo = (byte) (value % 255);

        return base255;
    }

    public static Base255 toBase255(boolean value) {
        Base255 base255 = new Base255();

        base255.primo = 0;
        base255.secundo = (byte) (value ? 1 : 0);

        return base255;
    }

    public static class Base255 {
        public byte primo;
        public byte secundo;
    }
}
