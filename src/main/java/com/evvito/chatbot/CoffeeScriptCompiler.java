/*
 * Loads the CoffeeScript compiler script from assets into a shared Rhino scope once, then turns
 * CoffeeScript source into JavaScript on request. init must succeed before compile is called;
 * isReady reports whether it has. Each compile call runs in a fresh child scope of the shared one
 * and trims the wrapper lines off the compiler output.
 */
package com.evvito.chatbot;

import android.app.Activity;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class CoffeeScriptCompiler {

    private static Scriptable scope;

    public static void init(Activity ctx) {
        try {
            if (scope != null) return;
            InputStream is = ctx.getAssets().open("coffee-script.js");
            InputStreamReader coffeeReader = new InputStreamReader(is, "UTF-8");
            Context context = Context.enter();
            try {
                // Level -1 runs Rhino in interpreted mode, which Android needs because Rhino
                // cannot load the JVM bytecode it would otherwise generate.
                context.setOptimizationLevel(-1);
                Scriptable compilerScope = context.initStandardObjects();
                // scope is set only once the compiler has loaded, so a failed init leaves it unset.
                context.evaluateReader(compilerScope, coffeeReader, "coffee-script.js", 0, null);
                scope = compilerScope;
            } finally {
                Context.exit();
                is.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to init Coffee Script Compiler\n" + e.toString());
        }
    }

    public static boolean isReady() {
        return scope != null;
    }

    public static String compile(String source) {
        try {
            Context context = Context.enter();
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_1_8);
            // Putting "code" on a fresh child whose parent is the shared scope keeps each source
            // off the compiler scope while CoffeeScript stays reachable through the parent.
            Scriptable cpScope = context.newObject(scope);
            cpScope.setParentScope(scope);
            cpScope.put("code", cpScope, source);
            // Formatting true gives the literal text "CoffeeScript.compile(code, true);".
            String script = String.format("CoffeeScript.compile(code, %s);", true);
            String res = Context.toString(context.evaluateString(cpScope, script, "CoffeeScriptCompiler", 0, null));

            return takeOut(res);

        } catch (Exception e) {
            throw new RuntimeException("Failed to compile\n" + e.toString());
        } finally {
            Context.exit();
        }
    }

    // Drops the first and last line of the compiled output
    private static String takeOut(String script) {
        script = script.trim();
        String firstLine = script.substring(0, script.indexOf("\n"));
        String allButLastLine = script.substring(0, script.lastIndexOf("\n"));
        return script.substring(firstLine.length(), allButLastLine.length()).trim();
    }
}
