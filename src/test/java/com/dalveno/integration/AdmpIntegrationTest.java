/*
 * Runs the plug-in end to end against the stub ADMP server. Before each test, a fresh stub server
 * starts on a free loopback port, and the shipped Admp.xml is copied into a temporary
 * integration/conf folder with its url pointed at that server. Each test then calls
 * AdmpIntegration.execute with the handshake key, menu name and form data a host would pass. The
 * tests compare the returned JSON by content and read the copied settings file to see whether an
 * authToken element was written.
 */
package com.dalveno.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalveno.stubs.AdmpServer;
import com.manageengine.servicedesk.actionplugin.executor.ExecutorData;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdmpIntegrationTest {

    private static final String LOAD = "{OPERATION:loadDomains}";
    private HttpServer server;
    private Path settings;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back below. The stub accepts only the
        // handshake key "key", gives example.local the templates Default and Staff, and gives
        // corp.local only Manager.
        server = AdmpServer.start(0, "key", "example.local=Default,Staff", "corp.local=Manager");
        Path folder = Files.createTempDirectory("admp");
        settings = Files.createDirectories(folder.resolve("integration/conf")).resolve("Admp.xml");
        String url = "<url>http://localhost:" + server.getAddress().getPort() + "/api</url>";
        // The regex replaces each url element held on one line with the stub's address and leaves
        // the rest of the shipped settings unchanged.
        Files.writeString(settings, Files.readString(Paths.get("integration/conf/Admp.xml")).replaceAll("<url>.*</url>", url));
        // The working directory becomes a host folder beside integration, the layout HostExample's
        // note expects. The tests that read the copy back rely on the plug-in writing its token
        // there.
        System.setProperty("user.dir", Files.createDirectory(folder.resolve("host")).toString());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONObject execute(String key, String menuName, String htmlData) throws Exception {
        HashMap<String, String> additionalProps = new HashMap<>();
        additionalProps.put("HANDSHAKE_KEY", key);
        // Leaving MENUNAME out lets a test exercise the plug-in's default menu.
        if (menuName != null) {
            additionalProps.put("MENUNAME", menuName);
        }
        return new AdmpIntegration().execute(new ExecutorData(additionalProps, new JSONObject(htmlData)));
    }

    private static void assertJson(String expected, JSONObject actual) {
        // similar compares content regardless of key order, and the actual JSON becomes the
        // failure message.
        assertTrue(actual.toString(), new JSONObject(expected).similar(actual));
    }

    @Test
    public void loadDomainsGivesDefaultsFieldsDomainsTemplatesAndCachesToken() throws Exception {
        assertJson("{defaultDomain:example.local,defaultTemplate:Default,domains:{domains:[example.local,corp.local]},"
                + "htmlFields:[{name:firstName},{name:lastName},{name:logonName}],result:[{templateName:Default},{templateName:Staff}],"
                + "mappingFields:[{name:givenName,value:firstName},{name:sn,value:lastName}]}", execute("key", "ADMPLogin", LOAD));
        assertTrue(Files.readString(settings).contains("<authToken>"));
    }

    @Test
    public void getTemplatesTakesTheCachedTokenAndDefaultMenu() throws Exception {
        String htmlData = "{OPERATION:getTemplates,DOMAIN:corp.local}";
        // This first call fetches a token and caches it in the settings copy. The stub answers a
        // wrong key with the ticket 1 and then rejects that ticket, so the next call can pass only
        // by reusing the cached token.
        assertJson("{result:[{templateName:Manager}]}", execute("key", "ADMPLogin", htmlData));
        assertJson("{result:[{templateName:Manager}]}", execute("wrong", "ADMPLogin", htmlData));
        assertJson("{result:[{templateName:Manager}]}", execute("key", null, htmlData));
    }

    @Test
    public void createUserCreatesUsersThenReportsThemExisting() throws Exception {
        // USERDATA carries the user list as a single-quoted JSON string. The stub keeps created
        // users for the server's lifetime, so ann's second request in this test reports exists.
        String htmlData = "{OPERATION:createUser,DOMAIN:example.local,USERDATA:'[{logonName:ann,templateName:Default}";
        JSONObject created = execute("key", "ADMPLogin", htmlData + ",{logonName:bob,templateName:Staff}]'}");
        assertJson("{result:[{logonName:ann,status:created},{logonName:bob,status:created}]}", created);
        assertJson("{result:[{logonName:ann,status:exists}]}", execute("key", "ADMPLogin", htmlData + "]'}"));
    }

    @Test
    public void wrongKeyCachesNothingAndUnknownMenuFails() throws Exception {
        // With a wrong key the stub hands out the ticket 1, so the call fails before any token is
        // stored, as the next line checks.
        assertTrue(execute("wrong", "ADMPLogin", LOAD).has("failure"));
        assertFalse(Files.readString(settings).contains("<authToken>"));
        assertTrue(execute("key", "NoSuchMenu", LOAD).has("failure"));
    }
}
