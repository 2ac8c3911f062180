package com.evvito.library;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Hands Java strings, numbers and booleans to scripts as JavaScript primitives instead of wrapped
 * Java objects, so that "a" == javaString and typeof work as scripts expect.
 */
public class PrimitiveWrapFactory extends WrapFactory {

    @Override
    public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType) {
        // Returned unwrapped so Rhino treats them as JS primitives.
        if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) return obj;
        // JS has no character type, so a Character becomes a one-character string.
        if (obj instanceof Character) return String.valueOf(obj);
        return super.wrap(cx, scope, obj, staticType);
    }
}
