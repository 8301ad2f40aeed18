/*
 * Static logging entry points at verbose, debug, warning and error levels, each taking a tag and a
 * message.
 */
package com.melnetra.flashlightCommon;

// logging is disabled; all methods are no-ops
final public class FlashlightLog {

    public static void logVerbose(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }

}
