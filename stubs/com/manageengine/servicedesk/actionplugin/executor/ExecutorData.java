/*
 * Stand-in for the host's class of the same name: the help-desk host can't be had here.
 * It carries the menu's settings and what the menu's page sends.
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
