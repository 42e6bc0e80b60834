package dk.evbefen.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the customer's news feed (part of {@link StubServer}, port 80): an RSS 2.0 document
 * built anew on each call from stubs/data/news.json, one item per entry with title, link,
 * description and pubDate.
 */
public class RssFeed {

	static void register(StubServer server) {
		server.route("/rss/news.xml", c -> {
			JSONObject news = new JSONObject(StubServer.readData("news.json"));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
			element(xml, "title", news.getString("Title"));
			element(xml, "link", news.getString("Link"));
			element(xml, "description", news.getString("Description"));
			JSONArray items = news.getJSONArray("Items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				xml.append("<item>");
				element(xml, "title", item.getString("Title"));
				element(xml, "link", item.getString("Link"));
				element(xml, "description", item.getString("Description"));
				element(xml, "pubDate", item.getString("PubDate"));
				xml.append("</item>");
			}
			return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
		});
	}

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}
}
