/*
 * Stand-in for the host's class of the same name, as the host can't be had here.
 */
package com.manageengine.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

public class ExecutorData {

    private final HashMap additionalProps;
    private final JSONObject htmlDataJson;

    public ExecutorData(HashMap additionalProps, JSONObject htmlDataJson) {
        this.additionalProps = additionalProps;
        this.htmlDataJson = htmlDataJson;
    }

    public HashMap getAdditionalProps() {
        return additionalProps;
    }

    public JSONObject getHtmlDataJson() {
        return htmlDataJson;
    }
}
