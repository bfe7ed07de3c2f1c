/*
 * Builds one text from the message and its args and hands it to every planted Tree; d, w and e
 * differ only in the Android priority they pass.
 */
package com.selsaren.library.util;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's log. Nothing is written until a Tree is planted (PinchManager.setDebug plants a
 * DebugTree). A Throwable among the args is logged with its stack trace.
 */
public final class Timber {

    /**
     * Copy-on-write lets plant add a tree while log is iterating on another thread.
     */
    private static final List<Tree> FOREST = new CopyOnWriteArrayList<>();

    public static void plant(Tree tree) {
        // Trees aren't checked for duplicates, so a tree planted twice writes each message twice.
        FOREST.add(tree);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private static void log(int priority, String message, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            // Each arg takes its own line: e("Failed", ex) gives "Failed", a newline, then ex's
            // stack trace.
            text.append('\n').append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : arg);
        }
        for (Tree tree : FOREST) {
            tree.log(priority, text.toString());
        }
    }

    public static abstract class Tree {
        protected abstract void log(int priority, String message);
    }

    public static class DebugTree extends Tree {
        @Override
        protected void log(int priority, String message) {
            Log.println(priority, "Pinch", message);
        }
    }
}
