/*
 * Stand-in for the host's class of the same name, as the host can't be had here.
 */
package com.manageengine.servicedesk.actionplugin.executor;

import org.json.JSONObject;

public abstract class DefaultActionInterface {

    public abstract JSONObject execute(ExecutorData data) throws Exception;
}
