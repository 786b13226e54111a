/*
 * Stand-in for the Duktape JavaScript library (com.squareup.duktape), which no registry here serves
 * and whose native part only loads on Android. It keeps the members the SDK calls and hands the
 * scripts on to Rhino (org.mozilla:rhino).
 */
package com.squareup.duktape;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.Closeable;

public final class Duktape implements Closeable {

    private static final ContextFactory FACTORY = new ContextFactory();

    private final ScriptableObject scope;

    private Duktape() {
        Context context = enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static Duktape create() {
        return new Duktape();
    }

    /** Binds {@code object} under {@code name}; the script calls it through the methods of {@code type}. */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        if (!type.isInterface()) {
            throw new UnsupportedOperationException("Only interfaces can be bound. Received: " + type);
        }
        Context context = enter();
        try {
            ScriptableObject.putProperty(scope, name, new NativeJavaObject(scope, object, type));
        } finally {
            Context.exit();
        }
    }

    public Object evaluate(String script) {
        return evaluate(script, "?");
    }

    /** Runs {@code script} and returns its value as a String, Double, Boolean or null. */
    public synchronized Object evaluate(String script, String fileName) {
        Context context = enter();
        try {
            return toJava(context.evaluateString(scope, script, fileName, 1, null));
        } catch (RhinoException e) {
            throw new DuktapeException(e.details() + " (" + fileName + ":" + e.lineNumber() + ")");
        } finally {
            Context.exit();
        }
    }

    /**
     * Empty in this stub, so the scope stays usable after close. The Duktape library frees its
     * native context here, and later calls on it fail.
     */
    @Override
    public void close() {
    }

    private static Context enter() {
        Context context = FACTORY.enterContext();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        return context;
    }

    private static Object toJava(Object value) {
        if (value instanceof NativeJavaObject) {
            value = ((NativeJavaObject) value).unwrap();
        }
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return value instanceof Scriptable ? null : value.toString();
    }

    /** Thrown by {@link #evaluate} when the script fails. */
    public static final class DuktapeException extends RuntimeException {
        DuktapeException(String message) {
            super(message);
        }
    }
}
