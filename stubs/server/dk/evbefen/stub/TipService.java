package dk.evbefen.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the tip service (part of {@link StubServer}): unique ids, device tokens, the
 * customer's version, info and features (stubs/data/customer.json), identities and employee codes,
 * tips with their attributes, log and uploaded files. Unknown unique ids and other users' tips are
 * refused with a non-zero StatusKode, as the app's callers expect.
 */
public class TipService {

	static final String ROOT = "/GIS34BorgerTipService/";
	private static final String SERVICE = ROOT + "gis34borgertipservice.svc/json/";

	/** A stored tip. */
	public static class Tip {
		public int id;
		public String uniqueId;
		public JSONObject tip;
		public String feature;
		public String status = "Registreret";
		public String timestamp;
		public JSONArray log = new JSONArray();
		public JSONArray attributes = new JSONArray();
		public Map<String, byte[]> files = new LinkedHashMap<>();
	}

	public final Map<String, String> deviceTokens = new LinkedHashMap<>();
	public final Map<String, JSONObject> identities = new LinkedHashMap<>();
	public final Map<Integer, Tip> tips = new LinkedHashMap<>();
	private final AtomicInteger nextTipId = new AtomicInteger(1000);
	private final AtomicInteger nextLogId = new AtomicInteger(1);

	TipService(StubServer server) {
		server.route(SERVICE + "GetUniqueId", c -> {
			String id = UUID.randomUUID().toString();
			synchronized (this) {
				identities.put(id, new JSONObject());
			}
			return StubServer.result("GetUniqueId", 0, "", new JSONObject().put("UniqueId", id));
		});
		server.route(SERVICE + "RegisterDeviceToken", c -> {
			JSONObject in = c.json();
			String uid = in.getString("unique_id");
			if (!known(uid)) return refused("RegisterDeviceToken");
			synchronized (this) {
				deviceTokens.put(uid, in.getString("device_token"));
			}
			return StubServer.result("RegisterDeviceToken", 0, "", new JSONObject());
		});
		server.route(SERVICE + "GetCustomerVersionNumber", c -> {
			JSONObject customer = customer(c.json());
			if (customer == null) return StubServer.result("GetCustomerVersionNumber", 1, "Ukendt kunde", new JSONObject());
			return StubServer.result("GetCustomerVersionNumber", 0, "", new JSONObject().put("VersionNumber", customer.getInt("VersionNumber")));
		});
		server.route(SERVICE + "GetCustomerInfoNoImage", c -> {
			JSONObject customer = customer(c.json());
			if (customer == null) return StubServer.result("GetCustomerInfoNoImage", 1, "Ukendt kunde", new JSONObject());
			JSONObject info = new JSONObject(customer.toString());
			info.remove("Features");
			info.remove("EmployeeCodes");
			return StubServer.result("GetCustomerInfoNoImage", 0, "", new JSONObject().put("Customer", info));
		});
		server.route(SERVICE + "GetFeatures", c -> {
			JSONObject in = c.json();
			JSONArray features = customerData().getJSONObject("Features").optJSONArray(String.valueOf(in.getInt("data_dictionary_id")));
			if (features == null) return StubServer.result("GetFeatures", 1, "Ukendt datamodel", new JSONObject());
			return StubServer.result("GetFeatures", 0, "", new JSONObject().put("Features", features));
		});
		server.route(SERVICE + "VerifyCode", c -> {
			JSONObject in = c.json();
			JSONObject customer = customer(in);
			boolean ok = customer != null && known(in.getString("unique_id"))
					&& contains(customer.getJSONArray("EmployeeCodes"), in.getString("code"));
			return StubServer.result("VerifyCode", ok ? 0 : 1, ok ? "" : "Forkert kode", new JSONObject());
		});
		for (String name : new String[] { "UpdateUserIdentity", "UpdateFvstUserIdentity" }) {
			server.route(SERVICE + name, c -> {
				JSONObject in = c.json();
				String uid = in.getString("unique_id");
				if (!known(uid)) return refused(name);
				synchronized (this) {
					identities.put(uid, in.getJSONObject("user_identity"));
				}
				return StubServer.result(name, 0, "", new JSONObject());
			});
		}
		for (String name : new String[] { "SubmitTip", "SubmitFvstTip", "SubmitTipLE34" }) {
			server.route(SERVICE + name, c -> submit(name, c.json()));
		}
		for (String name : new String[] { "GIS34BorgerTipFileUpload", "GIS34BorgerTipFvstFileUpload", "GIS34BorgerTipLE34FileUpload" }) {
			server.route(ROOT + name + ".aspx", this::upload);
		}
		for (String name : new String[] { "GetTipsNoImage", "GetFvstTips", "GetTipsLE34" }) {
			server.route(SERVICE + name, c -> listTips(name, c.json().getString("unique_id")));
		}
		for (String name : new String[] { "DeleteTip", "DeleteFvstTip", "DeleteTipLE34" }) {
			server.route(SERVICE + name, c -> {
				JSONObject in = c.json();
				synchronized (this) {
					Tip tip = tips.get(in.getInt("tip_id"));
					if (tip == null || !tip.uniqueId.equals(in.getString("unique_id"))) {
						return StubServer.result(name, 2, "Tippet findes ikke", new JSONObject());
					}
					tips.remove(tip.id);
				}
				return StubServer.result(name, 0, "", new JSONObject());
			});
		}
	}

	private synchronized boolean known(String uid) {
		return identities.containsKey(uid);
	}

	private static String refused(String name) throws Exception {
		return StubServer.result(name, 1, "Ukendt bruger", new JSONObject());
	}

	private static boolean contains(JSONArray array, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) return true;
		}
		return false;
	}

	/** The customer data file, read anew each call so that a test or a person can edit it. */
	static JSONObject customerData() throws Exception {
		return new JSONObject(StubServer.readData("customer.json"));
	}

	private static JSONObject customer(JSONObject in) throws Exception {
		JSONObject customer = customerData();
		return customer.getInt("CustomerId") == in.getInt("customer_id") ? customer : null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String submit(String name, JSONObject in) throws Exception {
		String uid = in.getString("unique_id");
		if (!known(uid)) return refused(name);
		JSONObject body = in.getJSONObject("tip");
		Tip tip = new Tip();
		tip.uniqueId = uid;
		tip.tip = body;
		tip.timestamp = now();
		tip.id = nextTipId.incrementAndGet();
		JSONObject feature = findFeature(body.getInt("FeatureId"));
		tip.feature = feature == null ? "" : feature.getJSONObject("Feature").getString("Name");
		JSONArray sent = body.getJSONArray("Attributes");
		for (int i = 0; i < sent.length(); i++) {
			JSONObject a = sent.getJSONObject(i);
			tip.attributes.put(new JSONObject()
					.put("AttributeNameMapped", a.getString("AttributeNameMapped"))
					.put("Name", attributeName(feature, a.getString("AttributeNameMapped")))
					.put("Default", "")
					.put("Value", a.get("Value").toString())
					.put("Type", a.getString("Type")));
		}
		addLog(tip, "Tip modtaget");
		synchronized (this) {
			tips.put(tip.id, tip);
		}
		return StubServer.result(name, 0, "", new JSONObject().put("TipId", tip.id));
	}

	public void addLog(Tip tip, String text) throws Exception {
		tip.log.put(new JSONObject().put("Id", nextLogId.getAndIncrement()).put("TaskId", tip.id)
				.put("Timestamp", now()).put("Log", text));
	}

	private static JSONObject findFeature(int featureId) throws Exception {
		JSONObject all = customerData().getJSONObject("Features");
		for (java.util.Iterator<String> dd = all.keys(); dd.hasNext();) {
			JSONArray list = all.getJSONArray(dd.next());
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getJSONObject("Feature").getInt("ID") == featureId) return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static String attributeName(JSONObject feature, String mapped) throws Exception {
		if (feature != null) {
			JSONArray attrs = feature.getJSONArray("Attributes");
			for (int i = 0; i < attrs.length(); i++) {
				if (attrs.getJSONObject(i).getString("AttributeNameMapped").equals(mapped)) {
					return attrs.getJSONObject(i).getString("Name");
				}
			}
		}
		return mapped;
	}

	private Object upload(StubServer.Call c) throws Exception {
		Tip tip;
		synchronized (this) {
			tip = tips.get(Integer.parseInt(c.query.get("tip_id")));
		}
		int code = 0;
		if (tip == null || !tip.uniqueId.equals(c.query.get("unique_id")) || c.body.length == 0) {
			code = 1;
		} else {
			String attr = c.query.get("attribute_mapped_name");
			synchronized (this) {
				tip.files.put(attr, c.body);
				tip.attributes.put(new JSONObject().put("AttributeNameMapped", attr)
						.put("Name", attributeName(findFeature(tip.tip.getInt("FeatureId")), attr))
						.put("Default", "").put("Value", attr + "." + c.query.get("file_type"))
						.put("Type", c.query.get("file_type")));
			}
		}
		JSONObject r = new JSONObject().put("StatusKode", code);
		return new JSONObject().put("BorgerTipFileUploadResult", r).toString();
	}

	private String listTips(String name, String uid) throws Exception {
		if (!known(uid)) return refused(name);
		JSONArray list = new JSONArray();
		List<Tip> mine = new ArrayList<>();
		synchronized (this) {
			for (Tip t : tips.values()) {
				if (t.uniqueId.equals(uid)) mine.add(t);
			}
		}
		for (Tip t : mine) {
			list.put(new JSONObject().put("TipId", t.id).put("TipLog", t.log.toString())
					.put("Address", AddressBook.nearest(t.tip.getDouble("X"), t.tip.getDouble("Y")))
					.put("Attributes", t.attributes.toString()).put("Timestamp", t.timestamp)
					.put("Feature", t.feature).put("Status", t.status));
		}
		return StubServer.result(name, 0, "", new JSONObject().put("Tips", list));
	}
}
