/*
 * Runs a console check of the device-statistics parser. It turns a fixed hex string into bytes and
 * passes them to MainActivity.calculateDeviceStatistics. The returned count and duration are
 * stored in the table row chosen by the function number, and the table is printed.
 */
package com.valrirel.miops.dev;

import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.utils.UtilsNumber;

import java.util.Arrays;

public class Main {

    /**
     * Row index is the function number; column 0 holds the count and column 1 the duration.
     */
    private static final int[][] arrDeviceStatistics = new int[7][2];


    public static void main(String[] args) {


        final byte[] data = UtilsNumber.hexStringToByteArray("445501000000020000096B");
        fillDeviceStatistic(data);

        System.out.println(Arrays.deepToString(arrDeviceStatistics));


    }

    private static void fillDeviceStatistic(final byte[] characteristicBytes){
        final int[] statistics = MainActivity.calculateDeviceStatistics(characteristicBytes);
        // A null result leaves the table unchanged.
        if(statistics == null){
            return;
        }

        final int fn =  statistics[0];
        final int count = statistics[1];
        final int duration = statistics[2];
        // fn must lie in 0..6, the table's row range, or this write throws
        // ArrayIndexOutOfBoundsException.
        arrDeviceStatistics[fn][0] = count;
        arrDeviceStatistics[fn][1] = duration;

        System.out.println("GGG fn: " + fn + ", count: " + count + ", duration: " + duration);
    }
}
