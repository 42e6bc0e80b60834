package dk.evbefen.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map service (part of {@link StubServer}, https port 443): the Borgertip map
 * configuration of a customer and data dictionary from stubs/data/maps.json (its layers and
 * controls as JSON text, unknown ones refused with StatusKode 1), and the licence server behind
 * the two GetMapInfo calls, which refuses every licence and token with StatusKode 808. Also the
 * stand-in for the tile renderer: a WMS GetMap answers a plain PNG tile of WIDTH x HEIGHT in one
 * colour made from its BBOX. {@link #requests} counts the calls by name.
 */
public class MapService {

	static final String ROOT = "/MobileService/";
	private static final String GISMO3 = ROOT + "Gismo3Service.svc/json/";
	private static final String GISMO2 = ROOT + "Gismo2Service.svc/json/";

	public static final Map<String, Integer> requests = new ConcurrentHashMap<>();

	static void register(StubServer server) {
		server.route(GISMO3 + "GetMapInfoBorgertip", c -> {
			count("GetMapInfoBorgertip");
			JSONObject in = c.json();
			JSONObject map = map(in.getInt("customer_id"), in.getInt("data_dictionary_id"));
			if (map == null) return StubServer.result("GetMapInfoBorgertip", 1, "Intet kort til datamodellen", new JSONObject());
			return StubServer.result("GetMapInfoBorgertip", 0, "", new JSONObject()
					.put("Layers", map.getJSONArray("Layers").toString()).put("Controls", map.getJSONArray("Controls").toString()));
		});
		server.route(GISMO3 + "GetMapInfo", c -> {
			count("Gismo3 GetMapInfo");
			return StubServer.result("GetMapInfo", 808, "Ugyldig token", new JSONObject());
		});
		server.route(GISMO2 + "GetMapInfo", c -> {
			count("Gismo2 GetMapInfo");
			return StubServer.result("GetMapInfo", 808, "Ugyldig licens", new JSONObject());
		});
		server.route(ROOT + "wms", c -> {
			count("wms");
			String[] box = c.query.get("BBOX").split(",");
			int x = (int) (Double.parseDouble(box[0]) / 1000), y = (int) (Double.parseDouble(box[1]) / 1000);
			BufferedImage tile = new BufferedImage(Integer.parseInt(c.query.get("WIDTH")), Integer.parseInt(c.query.get("HEIGHT")), BufferedImage.TYPE_INT_RGB);
			int rgb = new Color(x * 37 & 0xff, y * 53 & 0xff, (x + y) * 91 & 0xff).getRGB();
			for (int i = 0; i < tile.getWidth(); i++) {
				for (int j = 0; j < tile.getHeight(); j++) {
					tile.setRGB(i, j, rgb);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(tile, "png", png);
			return png.toByteArray();
		});
	}

	private static void count(String name) {
		requests.merge(name, 1, Integer::sum);
	}

	private static JSONObject map(int customer, int dataDictionary) throws Exception {
		JSONArray maps = new JSONArray(StubServer.readData("maps.json"));
		for (int i = 0; i < maps.length(); i++) {
			JSONObject m = maps.getJSONObject(i);
			if (m.getInt("CustomerId") == customer && m.getInt("DataDictionaryId") == dataDictionary) return m;
		}
		return null;
	}
}
