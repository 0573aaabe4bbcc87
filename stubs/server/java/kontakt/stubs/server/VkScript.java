// Stand-in for the API's "execute" method: runs the VKScript in the code parameter with Rhino,
// API.ns.method({...}) calling the same handlers as /method/, and Args holding the request's
// other parameters.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.LinkedHashMap;
import java.util.Map;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

final class VkScript {
    private VkScript() {}

    /** Returns {"__execute": whole answer}, so execute_errors can sit beside response. */
    static JsonElement run(ApiServer server, ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        String code = p.str("code");
        if (code == null) throw ApiMethod.Error.param("code");
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            ScriptableObject scope = cx.initSafeStandardObjects();
            JsonArray errors = new JsonArray();
            NativeObject args = new NativeObject();
            for (Map.Entry<String, String> e : p.map.entrySet()) ScriptableObject.putProperty(args, e.getKey(), e.getValue());
            scope.put("Args", scope, args);
            scope.put("API", scope, new Namespaces(server, scope, errors));
            Object result;
            try {
                cx.evaluateString(scope, MERGE, "execute", 1, null);
                // This stub runs the code as full JavaScript in Rhino and does not count its API
                // calls. VK's execute accepts only VKScript, a restricted subset of JavaScript,
                // and allows at most 25 API calls in one code.
                result = cx.evaluateString(scope, "(function(){" + merges(code) + "\n})()", "execute", 1, null);
            } catch (org.mozilla.javascript.RhinoException e) {
                throw new ApiMethod.Error(12, "Unable to compile code: " + e.getMessage());
            }
            JsonObject out = new JsonObject();
            out.add("response", toJson(cx, scope, result));
            if (errors.size() > 0) out.add("execute_errors", errors);
            JsonObject wrap = new JsonObject();
            wrap.add("__execute", out);
            return wrap;
        } finally {
            Context.exit();
        }
    }

    /** VKScript's object sum: a + {k: v} is a copy of a with the object's keys added. */
    private static final String MERGE = "function __merge(a, b) { var r = {}; for (var k in a) r[k] = a[k]; for (var k in b) r[k] = b[k]; return r; }";

    /** Rewrites each "name + {...}" of the code into "__merge(name, {...})". */
    static String merges(String code) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Za-z_$][\\w$.]*)\\s*\\+\\s*\\{").matcher(code);
        StringBuilder out = new StringBuilder();
        int at = 0;
        while (m.find(at)) {
            int open = m.end() - 1, depth = 0, close = open;
            for (; close < code.length(); close++) {
                char c = code.charAt(close);
                if (c == '{') depth++;
                else if (c == '}' && --depth == 0) break;
            }
            if (close >= code.length()) break;
            out.append(code, at, m.start()).append("__merge(").append(m.group(1)).append(", ")
                .append(merges(code.substring(open, close + 1))).append(")");
            at = close + 1;
        }
        return out.append(code.substring(at)).toString();
    }

    static JsonElement toJson(Context cx, Scriptable scope, Object v) {
        if (v == null || v instanceof Undefined) return JsonNull.INSTANCE;
        Object s = NativeJSON.stringify(cx, scope, v, null, null);
        return s instanceof String ? JsonParser.parseString((String) s) : JsonNull.INSTANCE;
    }

    /** A VKScript argument object as form parameters: arrays joined by commas, true as 1. */
    static Map<String, String> params(Object arg) {
        Map<String, String> m = new LinkedHashMap<>();
        if (!(arg instanceof Scriptable)) return m;
        Scriptable o = (Scriptable) arg;
        for (Object id : o.getIds()) {
            Object v = id instanceof Integer ? o.get((Integer) id, o) : o.get((String) id, o);
            m.put(String.valueOf(id), text(v));
        }
        return m;
    }

    private static String text(Object v) {
        if (v instanceof NativeArray) {
            StringBuilder b = new StringBuilder();
            for (Object x : (NativeArray) v) b.append(b.length() > 0 ? "," : "").append(text(x));
            return b.toString();
        }
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Number) {
            double x = ((Number) v).doubleValue();
            return x == Math.rint(x) && !Double.isInfinite(x) ? String.valueOf((long) x) : String.valueOf(x);
        }
        return v == null || v instanceof Undefined ? "" : Context.toString(v);
    }

    /** API: API.users gives a namespace, API.users.get a function. */
    private static final class Namespaces extends ScriptableObject {
        private final ApiServer server;
        private final Scriptable scope;
        private final JsonArray errors;

        Namespaces(ApiServer server, Scriptable scope, JsonArray errors) {
            this.server = server;
            this.scope = scope;
            this.errors = errors;
        }

        @Override public String getClassName() { return "API"; }

        @Override public Object get(String ns, Scriptable start) {
            return new ScriptableObject() {
                @Override public String getClassName() { return "APINamespace"; }

                @Override public Object get(String method, Scriptable start) { return new Method(ns + "." + method); }
            };
        }

        private final class Method extends BaseFunction {
            private final String name;

            Method(String name) { this.name = name; }

            @Override public Object call(Context cx, Scriptable sc, Scriptable thisObj, Object[] args) {
                Map<String, String> p = params(args.length > 0 ? args[0] : null);
                try {
                    JsonElement r = server.call(name, p);
                    return NativeJSON.parse(cx, scope, StubHttp.GSON.toJson(r), (c, s, t, a) -> a[1]);
                } catch (ApiMethod.Error e) {
                    JsonObject err = new JsonObject();
                    err.addProperty("method", name);
                    err.addProperty("error_code", e.code);
                    err.addProperty("error_msg", e.getMessage());
                    errors.add(err);
                    return Boolean.FALSE;
                }
            }
        }
    }
}
