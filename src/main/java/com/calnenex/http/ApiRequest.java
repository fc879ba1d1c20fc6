/*
 * Abstract request whose subclasses supply a URL and an insertion-ordered parameter map, with an
 * optional file that can travel alongside them.
 */
package com.calnenex.http;

import com.calnenex.http.escape.EscapeHelper;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class ApiRequest {
    public File file;

    public abstract LinkedHashMap getParams();

    public abstract String getUrl();

    private static boolean decodeText(String text) {
        return EscapeHelper.check(text);
    }

    public String toString() {
        LinkedHashMap params = getParams();
        Iterator keys = params.keySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String val = (String) params.get(key);
            // Each entry renders as " key,value;", so {a=1,b=2} gives " a,1; b,2;", and an empty
            // map gives an empty string.
            sb.append(" " + key + "," + val + ";");
        }
        return sb.toString();
    }
}
