/*
 * Conversions between numbers, strings and byte arrays. Byte layouts are big-endian, as ByteBuffer
 * defaults, and the shorter int forms keep only the low-order bytes of the 4-byte encoding.
 */
package com.valrirel.miops.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class UtilsNumber {

    public static float stringNumberToFloat(String text) {
        // A fraction such as 1/4 is split at the slash and divided, giving 0.25; any other text is
        // parsed directly.
        if (text.contains("/")) {
            String[] arr = text.split("/");

            return Float.parseFloat(arr[0]) / Float.parseFloat(arr[1]);
        } else {
            return Float.parseFloat(text);
        }
    }

    public static byte[] intToByteArr(int intValue) {
        return ByteBuffer.allocate(4).putInt(intValue).array();
    }

    public static byte[] shortToByteArr(short shortValue) {
        return ByteBuffer.allocate(2).putShort(shortValue).array();
    }

    public static byte[] intTo1ByteArr(int intValue) {
        // Keeps the lowest byte: 300 is 00 00 01 2C, so this gives 2C, and intTo2ByteArr gives 01
        // 2C.
        return new byte[]{intToByteArr(intValue)[3]};
    }

    public static byte[] intTo2ByteArr(int intValue) {
        byte[] intToByteArr = intToByteArr(intValue);
        return new byte[]{intToByteArr[2], intToByteArr[3]};
    }

    public static byte[] intTo3ByteArr(int intValue) {
        byte[] intToByteArr = intToByteArr(intValue);
        return new byte[]{intToByteArr[1], intToByteArr[2], intToByteArr[3]};
    }

    public static byte[] binaryStringToByteArr(String binaryStringValue) {
        BigInteger b = new BigInteger(binaryStringValue, 2);
        // toByteArray gives two's complement with a sign byte, so 10000000 yields the two bytes 00
        // 80.
        return b.toByteArray();
    }

    public static float getAngle(double x1, double x2, double y1, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        // atan2 gives -180 to 180 degrees, and negatives are shifted up: dx 0 with dy -1 gives
        // -90, then 270.
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        // FIT TO [0-360]
        if (angle < 0) {
            angle = 360 + angle;
        }
        return angle;
    }

    public static int[] byteArray2intArray(byte[] bytesArray) {
        int[] intArray = new int[bytesArray.length];
        int i = 0;
        for (byte b : bytesArray) {
            // Masking with 0xFF reads each byte as unsigned, so -1 becomes 255.
            intArray[i++] = b & 0xFF;
        }
        return intArray;
    }

    public static Integer byteArray2int(byte[] bytesArray) {
        StringBuilder s = new StringBuilder();

        int[] intArray = byteArray2intArray(bytesArray);
        // Digits are joined, not weighted by position: {1, 23} gives 123 and {255, 255} gives
        // 255255. An empty array, or a result past the int range, makes the parse fail, and null
        // is returned.
        for (int digit : intArray) {
            s.append(digit);
        }
        try {
            return Integer.parseInt(s.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] byteArrCombine(byte[] bytesArray1, byte[] bytesArray2) {
        byte[] retByteArr = new byte[bytesArray1.length + bytesArray2.length];
        for (int i = 0; i < retByteArr.length; i++) {
            if (i < bytesArray1.length) retByteArr[i] = bytesArray1[i];
            else retByteArr[i] = bytesArray2[i - bytesArray1.length];
        }

        return retByteArr;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex characters forms one byte, high digit first, so 0A1F gives 0A 1F;
            // input of odd length throws when the last pair is read.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteArrToBinaryString(byte[] intValueByteArr) {
        // The bytes are read as a signed two's complement number, so 80 gives -10000000.
        return new BigInteger(intValueByteArr).toString(2);
    }

    public static int byteArrToDecimal(byte[] byteArr) {
        // Reads the first four bytes big-endian; a shorter array throws BufferUnderflowException.
        return ByteBuffer.wrap(byteArr).getInt();
    }

    public static String byteToHexString(byte val) {
        return byteArrToHexString(new byte[]{val});
    }

    public static String byteArrToHexString(byte[] byteArray) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static int convert360to100(int value) {
        // Integer division truncates, so 180 gives 50 and 359 gives 99.
        return value * 100 / 360;
    }

    public static int convert6000to100(int value) {
        return value * 100 / 6000;
    }

    public static int hexToDecimal(String s) {
        return Integer.parseInt(s, 16);
    }

    public static String hexToChar(String hexString) {
        StringBuilder strValue = new StringBuilder();
        // Stopping at length - 1 skips a trailing odd character; each pair becomes one char, so
        // 4142 gives AB.
        for (int i = 0; i < hexString.length() - 1; i = i + 2) {
            int charAsInt = Integer.parseInt(hexString.substring(i, i + 2), 16);
            char valueChar = (char) charAsInt;
            strValue.append(valueChar);
        }
        return strValue.toString();
    }

    public static int charToInt(char ch) {
        return ch;
    }

    public static long toMillisecond(int hour, int min, int second, int millisecond) {
        return millisecond + second * 1000 + min * 60 * 1000 + hour * 60 * 60 * 1000;
    }
}
