// Stand-in for the hybrid app runtime's SDK (no registry serves it): results handed to the page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keepCallback) {
        webview.onCallback(callbackId, message, status, keepCallback);
    }

    /** The JavaScript literal of a method's return value: quoted when it is a string. */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }
}
