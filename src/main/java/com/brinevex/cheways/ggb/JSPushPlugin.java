package com.brinevex.cheways.ggb;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

/**
 * Holds the page's callback that LockActivity reports a dismissed alert to.
 */
public class JSPushPlugin extends StandardFeature {
    public static IWebview receiveWebview;
    public static String receiveCallBackID;

    public void init(IWebview pWebview, JSONArray array) {
        receiveCallBackID = array.optString(0);
        receiveWebview = pWebview;
    }
}
