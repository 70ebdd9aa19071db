/*
 * Plays the host's part: "HANDSHAKE_KEY MENUNAME OPERATION [DOMAIN [USERDATA]]" goes to the plug-in, its JSON is
 * printed. Run it from stubs/, so that ../integration/conf/Admp.xml is the shipped file.
 */
package com.dalveno.stubs;

import com.dalveno.integration.AdmpIntegration;
import com.manageengine.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;

import org.json.JSONObject;

public class HostExample {

    public static void main(String[] args) throws Exception {
        HashMap<String, String> additionalProps = new HashMap<>();
        additionalProps.put("HANDSHAKE_KEY", args[0]);
        additionalProps.put("MENUNAME", args[1]);
        JSONObject htmlData = new JSONObject().put("OPERATION", args[2]);
        if (args.length > 3) {
            htmlData.put("DOMAIN", args[3]);
        }
        if (args.length > 4) {
            htmlData.put("USERDATA", args[4]);
        }
        System.out.println(new AdmpIntegration().execute(new ExecutorData(additionalProps, htmlData)).toString(2));
    }
}
