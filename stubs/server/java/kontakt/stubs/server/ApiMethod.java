// Stand-in for one method of the social network's API: the handler type of the method table in
// ApiServer, with its parameters (Params) and its error answer (ApiMethod.Error).
package kontakt.stubs.server;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface ApiMethod {
    /** Runs with the data locked; returns the value of "response". */
    JsonElement call(ApiData d, Params p) throws Error;

    /** An API error: {"error":{"error_code":code,"error_msg":msg,...}}. */
    final class Error extends Exception {
        public final int code;

        public Error(int code, String msg) {
            super(msg);
            this.code = code;
        }

        static Error param(String name) { return new Error(100, "One of the parameters specified was missing or invalid: " + name + " is undefined"); }
    }

    /** The request's parameters, all strings as they came in the form body. */
    final class Params {
        public final Map<String, String> map;

        public Params(Map<String, String> map) { this.map = map; }

        public String str(String k) { return map.get(k); }

        public String str(String k, String def) {
            String v = map.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        public boolean has(String k) { return map.get(k) != null && !map.get(k).isEmpty(); }

        public long num(String k, long def) {
            String v = map.get(k);
            if (v == null || v.isEmpty()) return def;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return (long) Double.parseDouble(v.trim());
            }
        }

        public int i(String k, int def) { return (int) num(k, def); }

        public long need(String k) throws Error {
            if (!has(k)) throw Error.param(k);
            try {
                return num(k, 0);
            } catch (NumberFormatException e) {
                throw Error.param(k);
            }
        }

        public boolean flag(String k) { return num(k, 0) != 0; }

        /** A comma separated list. */
        public List<String> list(String k) {
            List<String> r = new ArrayList<>();
            String v = map.get(k);
            if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) r.add(s.trim());
            return r;
        }

        public List<Long> ids(String k) {
            List<Long> r = new ArrayList<>();
            for (String s : list(k)) r.add(Long.parseLong(s));
            return r;
        }
    }
}
