/*
 * Stand-in for the host's class of the same name: the help-desk host can't be had here.
 * An action plug-in extends it and the host calls execute.
 */
package com.manageengine.servicedesk.actionplugin.executor;

import org.json.JSONObject;

public abstract class DefaultActionInterface {

    public abstract JSONObject execute(ExecutorData data) throws Exception;
}
