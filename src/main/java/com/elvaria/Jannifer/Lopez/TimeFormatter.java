package com.elvaria.Jannifer.Lopez;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up. */
final class TimeFormatter {
    static String format(int ms) {
        int s = Math.max(ms, 0) / 1000;
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
