package com.elrobex.wardamusic;

/** SKELETON */
final class TimeFormatter {
    static String format(int milliseconds) { return "0:00"; }
}
