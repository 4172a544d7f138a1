// Stand-in for the hybrid app runtime's SDK (no registry serves it): the page a plug-in answers.
package io.dcloud.common.DHInterface;

import android.app.Activity;

import org.json.JSONArray;

public interface IWebview {
    Activity getActivity();

    /** Delivers a plug-in's result to the page's callback with this id. */
    void onCallback(String callbackId, JSONArray message, int status, boolean keepCallback);
}
