/*
 * Handles a ServiceDesk action-plugin call by reading connection settings for one menu from an XML
 * file, getting an auth token, and forwarding one of three operations to a remote service by HTTP
 * POST. execute loads the menu's request element through getADMPConfigurations, then either reuses
 * the authToken stored there or fetches a new one and writes it back into the XML. It then builds
 * a form body from the OPERATION field of the HTML data. The XML file is state shared across
 * calls, since a token written on one call is read on later ones.
 */
package com.dalveno.integration;

import com.manageengine.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.manageengine.servicedesk.actionplugin.executor.ExecutorData;
import com.manageengine.servicedesk.utils.CommonUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AdmpIntegration extends DefaultActionInterface {
    
    /**
     * Every error in the body is caught, so the returned object holds either "result" (plus
     * defaults, field lists and domains for loadDomains) or a "failure" message.
     */
    @Override
    public JSONObject execute(ExecutorData data) throws Exception {
        
        JSONObject resultJson = new JSONObject();
        String result = null;
        
        try{
            
            String menuName = "ADMPLogin";
            // The path is resolved from the parent of the process's working directory, so it
            // depends on where the server was started.
            String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "conf"
                        + File.separator + "Admp.xml";
            
            HashMap additionalProps = data.getAdditionalProps();
            String handShakeKey = (String) additionalProps.get("HANDSHAKE_KEY");
            // A map without a MENUNAME entry keeps the default menu name.
            if(additionalProps != null && additionalProps.get("MENUNAME") != null){
                    menuName = (String) additionalProps.get("MENUNAME");
            }        
            
            // With MENUNAME "X" this becomes "menus>menu#name=X>request", which selects the
            // request element of the menu named X. deleteQuery names that element's authToken
            // child and is passed to the token rewrite.
            String findQuery = "menus>menu#name="+menuName+">request";
            String deleteQuery = findQuery+">authToken";    
            Document admpDoc = CommonUtil.getInstance().getXmlDocument(xmlPath);
            JSONObject configurationJson = getADMPConfigurations(admpDoc,findQuery);
            // getADMPConfigurations returns an empty object when the lookup fails, so this call
            // throws and the outer catch reports the failure.
            configurationJson = configurationJson.getJSONObject("request");
            
            String url = (String) configurationJson.get("url");
            String userName = (String) configurationJson.get("username");
            String domainName = (String) configurationJson.get("domainName");
            String templateName = (String) configurationJson.get("templateName");
            String productName = (String) configurationJson.get("productName");
            String authenticationToken = "";
        
            // This prefix starts every request body. Its values are concatenated without URL
            // encoding.
            String defaultContent = "PRODUCT_NAME="+productName+"&HANDSHAKE_KEY="+handShakeKey;
            
            // No cached token in the XML yet: request one and store it for later calls
            if(!configurationJson.has("authToken")) {
                String authContent = defaultContent +"&loginName="+userName+"&domainName="+domainName;
                result = CommonUtil.getInstance().getResponseObjectFromURL(url+"/GetAuthToken", "POST", authContent);
                JSONObject tokenReply = new JSONObject(result);
                authenticationToken = tokenReply.getString("AuthTicket");
                // A reply of "1" or a blank token is still used for this call but is not cached,
                // so the next call asks for a token again.
                if(!"1".equals(authenticationToken.trim()) && !"".equals(authenticationToken.trim())) {
                    String tokenElement = "<authToken>"+authenticationToken+"</authToken>";
                    CommonUtil.getInstance().modifyXMLContent(xmlPath, admpDoc, findQuery, deleteQuery, tokenElement);
                }
            }
            else {
                authenticationToken = (String) configurationJson.get("authToken") ;
            }  
            
            JSONObject dataJson = data.getHtmlDataJson();
            String action = dataJson.getString("OPERATION");
            // The body ends with "&domainName=" so each branch can append its own domain. An
            // unrecognised OPERATION appends nothing and posts to the base url itself.
            String content = defaultContent+"&AuthToken="+authenticationToken+"&domainName=";
            if(action.equals("loadDomains")) {
                resultJson.put("defaultDomain", domainName);
                resultJson.put("defaultTemplate", templateName);
                if(configurationJson.has("html_fields")){
                    // html_fields is stored as a string of converted XML. Its "field" entry must
                    // be an array, or getJSONArray throws and the call fails.
                    JSONObject htmlFieldsJSON  = new JSONObject(configurationJson.getString("html_fields"));
                    if (htmlFieldsJSON.has("field")) {
                        resultJson.put("htmlFields", htmlFieldsJSON.getJSONArray("field"));
                    } else {
                        resultJson.put("htmlFields",new JSONArray());
                    }
                }else {
                    resultJson.put("htmlFields",new JSONArray());
                }
                if(configurationJson.has("mapping_fields")){
                    JSONObject mappingFieldsJSON  = new JSONObject();
                    if (!"".equals(configurationJson.getString("mapping_fields"))) {
                        mappingFieldsJSON =  new JSONObject(configurationJson.getString("mapping_fields"));
                        if (mappingFieldsJSON.has("field")) {
                            resultJson.put("mappingFields", mappingFieldsJSON.getJSONArray("field"));
                        } else {
                            resultJson.put("mappingFields", new JSONArray());
                        }    
                    }
                }else {
                    resultJson.put("mappingFields",new JSONObject());
                }    
                String domainContent = defaultContent+"&AuthToken="+authenticationToken;
                String domains = CommonUtil.getInstance().getResponseObjectFromURL(url+"/GetAuthInfo", "POST", domainContent);
                JSONObject domainsObj = new JSONObject(domains);
                // AdmpAuthObject is JSON held as a string inside the reply, so it is parsed a
                // second time.
                String domainsJSON = domainsObj.getString("AdmpAuthObject");
                resultJson.put("domains", new JSONObject(domainsJSON));
                // loadDomains also fetches templates for the configured default domain. That
                // domain is appended unencoded, unlike the user-supplied domains in the other
                // branches.
                content = content+domainName;
                url = url+"/UserTemplates";
            }
            else if(action.equals("getTemplates")) {
                domainName = dataJson.getString("DOMAIN");
                // The domain comes from the form, so it is URL-encoded before it joins the body.
                content = content+URLEncoder.encode(domainName, "UTF-8");
                url = url+"/UserTemplates";
            }
            else if(action.equals("createUser")) {
                domainName = dataJson.getString("DOMAIN");
                String userData = dataJson.getString("USERDATA");
                content = content+URLEncoder.encode(domainName, "UTF-8")+"&templateCategoryId=5&inputFormat="+URLEncoder.encode(userData, "UTF-8");
                url = url+"/CreateBulkUser";
            }
            
            result = CommonUtil.getInstance().getResponseObjectFromURL(url, "POST", content);
            // The response may be either a JSON object or a JSON array
            try{
                resultJson.put("result", new JSONObject(result));
            }
            catch(Exception e){
                // If the reply parses as neither form, the outer handler reports a failure.
                resultJson.put("result", new JSONArray(result));
            }    
        }
        catch(Exception e){
            e.printStackTrace();
            resultJson.put("failure","Unable to fetch data check XML configurations and AD server connectivity") ;
        }
        
        return resultJson;
    }
    
    
    /**
     * Finds the node through CommonUtil and converts it to JSON. Any failure is printed and an
     * empty object is returned, so callers must expect missing keys.
     */
    public JSONObject getADMPConfigurations(Document admpDoc,String xmlQuery) throws JSONException{
        JSONObject configurationJson = new JSONObject();
        try{
            Node node = CommonUtil.getInstance().findElement(admpDoc, xmlQuery);
            configurationJson = CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
        
        }catch(Exception e){
            e.printStackTrace();
        }
        return configurationJson;
    }

   
}
