package dk.evbefen.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Stand-in for the address service (part of {@link StubServer}, port 8181): searches the streets
 * and house numbers of stubs/data/addresses.json. A street answers Type 1 with Id
 * "municipality_street", an address Type 0 with a GeoJSON point; an empty query gives StatusCode
 * 101.
 */
public class AddressBook {

	private static final String[][] SEARCHES = { { "/addressservice.svc/json/search", "Search" },
			{ "/addressservice.svc/json/searchsv", "SearchSV" } };

	static void register(StubServer server) {
		for (String[] s : SEARCHES) {
			server.route(s[0], c -> {
				JSONObject in = c.json();
				return answer(s[1], search(in.getString("query"), in.optInt("filter_code"), in.getInt("limit")));
			});
		}
		server.route("/AddressService.svc/json/SearchHouseNumbers", c -> {
			JSONObject in = c.json();
			JSONArray found = new JSONArray();
			JSONObject street = street(in.getInt("municipality_code"), in.getInt("street_code"));
			if (street != null) {
				JSONArray numbers = street.getJSONArray("HouseNumbers");
				for (int i = 0; i < numbers.length(); i++) {
					found.put(address(street, numbers.getJSONObject(i)));
				}
			}
			return answer("SearchHouseNumbers", found);
		});
	}

	private static JSONArray streets() throws Exception {
		return new JSONArray(StubServer.readData("addresses.json"));
	}

	private static JSONObject street(int municipality, int code) throws Exception {
		JSONArray streets = streets();
		for (int i = 0; i < streets.length(); i++) {
			JSONObject s = streets.getJSONObject(i);
			if (s.getInt("MunicipalityCode") == municipality && s.getInt("StreetCode") == code) return s;
		}
		return null;
	}

	/** Status 101 asks for a query; otherwise the count and the hits as JSON text in Result. */
	private static String answer(String name, JSONArray found) throws Exception {
		JSONObject r = new JSONObject();
		if (found == null) {
			r.put("StatusCode", 101);
		} else {
			r.put("StatusCode", 0).put("Count", found.length()).put("Result", found.toString());
		}
		return new JSONObject().put(name + "Result", r).toString();
	}

	/**
	 * Streets whose text starts with the query, and addresses whose text starts with it; a whole
	 * street text (as the app puts it in the field when a street is picked) gives its house numbers.
	 */
	private static JSONArray search(String query, int filterCode, int limit) throws Exception {
		String q = query.trim().toLowerCase(Locale.ROOT);
		if (q.isEmpty()) return null;
		JSONArray found = new JSONArray();
		JSONArray streets = streets();
		for (int i = 0; i < streets.length() && found.length() < limit; i++) {
			JSONObject s = streets.getJSONObject(i);
			if (filterCode != 0 && s.getInt("MunicipalityCode") != filterCode) continue;
			String name = s.getString("Name") + ", " + s.getString("PostCode") + " " + s.getString("City");
			String lower = name.toLowerCase(Locale.ROOT);
			boolean whole = lower.equals(q);
			if (!whole && lower.startsWith(q)) {
				found.put(new JSONObject().put("Id", s.getInt("MunicipalityCode") + "_" + s.getInt("StreetCode"))
						.put("Identification", name).put("Type", 1).put("Geometry", ""));
			}
			JSONArray numbers = s.getJSONArray("HouseNumbers");
			for (int j = 0; j < numbers.length() && found.length() < limit; j++) {
				JSONObject a = address(s, numbers.getJSONObject(j));
				if (whole || q.length() > s.getString("Name").length() && a.getString("Identification").toLowerCase(Locale.ROOT).startsWith(q)) {
					found.put(a);
				}
			}
		}
		return found;
	}

	private static JSONObject address(JSONObject street, JSONObject number) throws Exception {
		String text = street.getString("Name") + " " + number.getString("No") + ", " + street.getString("PostCode") + " " + street.getString("City");
		JSONObject point = new JSONObject().put("type", "Point")
				.put("coordinates", new JSONArray().put(number.getDouble("Lon")).put(number.getDouble("Lat")));
		return new JSONObject().put("Id", street.getInt("MunicipalityCode") + "_" + street.getInt("StreetCode") + "_" + number.getString("No"))
				.put("Identification", text).put("Type", 0).put("Geometry", point.toString());
	}

	/** The text of the address nearest to a position, for the tips' Address field. */
	static String nearest(double lon, double lat) throws Exception {
		String best = String.format(Locale.ROOT, "%.5f, %.5f", lat, lon);
		double bestDistance = 0.01;
		JSONArray streets = streets();
		for (int i = 0; i < streets.length(); i++) {
			JSONArray numbers = streets.getJSONObject(i).getJSONArray("HouseNumbers");
			for (int j = 0; j < numbers.length(); j++) {
				JSONObject n = numbers.getJSONObject(j);
				double d = Math.hypot(n.getDouble("Lon") - lon, n.getDouble("Lat") - lat);
				if (d < bestDistance) {
					bestDistance = d;
					best = address(streets.getJSONObject(i), n).getString("Identification");
				}
			}
		}
		return best;
	}
}
