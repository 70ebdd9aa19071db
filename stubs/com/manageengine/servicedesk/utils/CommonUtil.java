/*
 * Stand-in for the host's class of the same name: the help-desk host can't be had here.
 * A working replacement of the members the plug-in calls: XML settings through the JDK's DOM,
 * and form POSTs through HttpURLConnection.
 */
package com.manageengine.servicedesk.utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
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

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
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

    /**
     * Query "a>b#attr=value>c": the first name is the document element, each next one a child;
     * "#attr=value" keeps the element whose attribute matches. Null where none does.
     */
    public Node findElement(Document doc, String query) {
        String[] steps = query.split(">");
        Element element = matches(doc.getDocumentElement(), steps[0]) ? doc.getDocumentElement() : null;
        for (int i = 1; i < steps.length && element != null; i++) {
            Element next = null;
            for (Node child = element.getFirstChild(); child != null && next == null; child = child.getNextSibling()) {
                if (child instanceof Element && matches((Element) child, steps[i])) {
                    next = (Element) child;
                }
            }
            element = next;
        }
        return element;
    }

    private boolean matches(Element element, String step) {
        String[] parts = step.split("[#=]", 3);
        return element.getTagName().equals(parts[0]) && (parts.length < 3 || parts[2].equals(element.getAttribute(parts[1])));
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
        try (OutputStream out = connection.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
