package com.tellaren.gosmartocr_pro.alchemy;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Client of the text-mining web service. Each call posts the key, the URL or the text and the
 * options to the service's /CallName and returns the XML reply; a reply whose status is not OK
 * throws. The service's address is the system property textmining.service.url.
 */
public class AlchemyAPI {

	private final String apiKey;

	private AlchemyAPI(String apiKey) {
		this.apiKey = apiKey;
	}

	public static AlchemyAPI GetInstanceFromString(String apiKey) {
		if (apiKey == null || apiKey.trim().length() < 5) {
			throw new IllegalArgumentException("Too short API key.");
		}
		return new AlchemyAPI(apiKey.trim());
	}

	public Document URLGetText(String url) throws IOException, SAXException, ParserConfigurationException {
		return call("URLGetText", "url", url, null);
	}

	public Document URLGetRankedConcepts(String url) throws IOException, SAXException, ParserConfigurationException {
		return call("URLGetRankedConcepts", "url", url, null);
	}

	public Document URLGetRankedNamedEntities(String url) throws IOException, SAXException, ParserConfigurationException {
		return call("URLGetRankedNamedEntities", "url", url, null);
	}

	public Document URLGetRankedNamedEntities(String url, AlchemyAPI_NamedEntityParams params) throws IOException, SAXException, ParserConfigurationException {
		return call("URLGetRankedNamedEntities", "url", url, params);
	}

	public Document URLGetRankedKeywords(String url) throws IOException, SAXException, ParserConfigurationException {
		return call("URLGetRankedKeywords", "url", url, null);
	}

	public Document URLGetRelations(String url) throws IOException, SAXException, ParserConfigurationException {
		return call("URLGetRelations", "url", url, null);
	}

	public Document URLGetLanguage(String url) throws IOException, SAXException, ParserConfigurationException {
		return call("URLGetLanguage", "url", url, null);
	}

	public Document TextGetRankedConcepts(String text) throws IOException, SAXException, ParserConfigurationException {
		return call("TextGetRankedConcepts", "text", text, null);
	}

	public Document TextGetRankedNamedEntities(String text) throws IOException, SAXException, ParserConfigurationException {
		return call("TextGetRankedNamedEntities", "text", text, null);
	}

	public Document TextGetRankedNamedEntities(String text, AlchemyAPI_NamedEntityParams params) throws IOException, SAXException, ParserConfigurationException {
		return call("TextGetRankedNamedEntities", "text", text, params);
	}

	public Document TextGetRankedKeywords(String text) throws IOException, SAXException, ParserConfigurationException {
		return call("TextGetRankedKeywords", "text", text, null);
	}

	public Document TextGetRelations(String text) throws IOException, SAXException, ParserConfigurationException {
		return call("TextGetRelations", "text", text, null);
	}

	public Document TextGetLanguage(String text) throws IOException, SAXException, ParserConfigurationException {
		return call("TextGetLanguage", "text", text, null);
	}

	private Document call(String callName, String inputName, String input, AlchemyAPI_NamedEntityParams params)
			throws IOException, SAXException, ParserConfigurationException {
		String form = "apikey=" + URLEncoder.encode(apiKey, "UTF-8") + "&outputMode=xml&" + inputName + "="
				+ URLEncoder.encode(input, "UTF-8");
		if (params != null && params.isSentiment()) {
			form += "&sentiment=1";
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("textmining.service.url", "http://localhost:8092/calls") + "/" + callName).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();

		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null) {
			throw new IOException("Empty reply: HTTP " + connection.getResponseCode());
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		NodeList status = doc.getElementsByTagName("status");
		if (status.getLength() == 0 || !"OK".equals(status.item(0).getTextContent())) {
			NodeList info = doc.getElementsByTagName("statusInfo");
			throw new IOException("Error making API call: "
					+ (info.getLength() > 0 ? info.item(0).getTextContent() : "no status"));
		}
		return doc;
	}
}
