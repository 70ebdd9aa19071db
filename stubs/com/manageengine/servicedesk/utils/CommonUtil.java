/*
 * Stand-in for the host's class of the same name, as the host can't be had here: a working replacement of the
 * members the plug-in calls.
 */
package com.manageengine.servicedesk.utils;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    public Document getXmlDocument(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    // "a>b#attr=value>c": the document element a, its child b whose attr matches, and b's child c; else null.
    public Node findElement(Document doc, String query) throws Exception {
        String path = "/" + query.replace(">", "/").replaceAll("#([^=/]+)=([^/]*)", "[@$1='$2']");
        return (Node) XPathFactory.newInstance().newXPath().evaluate(path, doc, XPathConstants.NODE);
    }

    public JSONObject convertXmlNodeToJsonObject(Node node) throws Exception {
        StringWriter text = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(text));
        return XML.toJSONObject(text.toString(), true);
    }

    public void modifyXMLContent(String path, Document doc, String findQuery, String deleteQuery, String xml) throws Exception {
        Node old = findElement(doc, deleteQuery);
        if (old != null) {
            old.getParentNode().removeChild(old);
        }
        Document fragment = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        findElement(doc, findQuery).appendChild(doc.importNode(fragment.getDocumentElement(), true));
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
    }

    public String getResponseObjectFromURL(String url, String method, String content) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
