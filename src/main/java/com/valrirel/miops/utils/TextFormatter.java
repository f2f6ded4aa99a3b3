/*
 * Turns a numeric string into display text, with four shared instances. Echo returns the input,
 * Time and TimeMillis render clock text, and Lookup picks an entry from valuesList, which only
 * Lookup reads.
 */
package com.valrirel.miops.utils;

import android.annotation.SuppressLint;

import java.util.List;

public interface TextFormatter {

    String format(String input, List<String> valuesList);

    TextFormatter Echo = new EchoTextFormatter();
    TextFormatter Time = new TimeTextFormatter();
    TextFormatter TimeMillis = new TimeMillisTextFormatter();
    TextFormatter Lookup = new LookupTextFormatter();

    final class EchoTextFormatter implements TextFormatter {

        private EchoTextFormatter() {
            // plain input -> plain output
        }

        @Override
        public String format(final String input, final List<String> valuesList) {
            return input;
        }
    }


    final class TimeTextFormatter implements TextFormatter {

        private TimeTextFormatter() {
            // e.g. "45" -> "00:45"
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String format(final String input, final List<String> valuesList) {
            // Input is whole seconds, so 125 gives 02:05; a non-numeric string throws
            // NumberFormatException.
            Integer time = Integer.parseInt(input);
            return String.format("%02d:%02d", time / 60, time % 60);
        }
    }

    final class TimeMillisTextFormatter implements TextFormatter {

        private TimeMillisTextFormatter() {
            // input in tenths of a second, e.g. "45" -> "00:04.5"
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String format(final String input, final List<String> valuesList) {
            Integer time = Integer.parseInt(input);
            // Input is tenths of a second: 1234 becomes 123400 ms, res is 400 and deciSeconds is
            // 4, giving 02:03.4.
            time=time*100;//in Millisecond
            int res = time % 1000;
            // Because time is a multiple of 100, res % 100 is 0 here, so this is simply res / 100.
            int deciSeconds = (res - (res % 100)) / 100;

            return String.format("%02d:%02d.%d", time / 1000 / 60, (time / 1000) % 60, deciSeconds);
        }
    }

    final class LookupTextFormatter implements TextFormatter {

        private LookupTextFormatter() {
            // use values[parseInt(input)]
        }

        @Override
        public String format(final String input, final List<String> valuesList) {
            // The index must lie within valuesList, or get throws.
            return valuesList.get(Integer.parseInt(input));
        }
    }
}
