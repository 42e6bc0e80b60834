/*
 * Converts server JSON into the app's info objects: tips, tip log entries, tip attributes, map
 * features with their attributes, and customer settings. Each method walks a JSON array and copies
 * named keys into fresh objects, keeping array order. A missing key or a wrong value type makes
 * org.json throw, and an array element that is not an object fails the cast, so one bad entry
 * aborts the whole call and no partial list is returned. parseTips takes an already parsed object,
 * while the others parse the string themselves.
 */
package dk.evbefen.borgertip;

import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.TipLogInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectParser {

    public static ArrayList<TipInfo> parseTips(JSONObject result) throws Exception {
        ArrayList<TipInfo> tips = new ArrayList<>();

        JSONArray tip_infos = result.getJSONArray("Tips");
        for (int i = 0; i < tip_infos.length(); i++) {
            JSONObject temp = (JSONObject) tip_infos.get(i);

            TipInfo tip = new TipInfo();
            tip.TipId = temp.getInt("TipId");
            // TipLog and Attributes are kept as raw strings; parseTipLog and parseAttributes
            // accept strings holding a JSON array.
            tip.TipLog = temp.getString("TipLog");
            tip.Address = temp.getString("Address");
            tip.Attributes = temp.getString("Attributes");
            tip.Timestamp = temp.getString("Timestamp");
            tip.Feature = temp.getString("Feature");
            tip.Status = temp.getString("Status");
            tips.add(tip);
        }

        return tips;
    }

    public static ArrayList<TipLogInfo> parseTipLog(String tipLogJson) throws Exception {
        ArrayList<TipLogInfo> logs = new ArrayList<>();

        // The input must be a top-level JSON array; an empty array "[]" yields an empty list.
        JSONArray entries = new JSONArray(tipLogJson);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject temp = (JSONObject) entries.get(i);
            TipLogInfo ti = new TipLogInfo();
            ti.Timestamp = temp.getString("Timestamp");
            ti.Id = temp.getInt("Id");
            // The server key is "TaskId", stored as the tip id.
            ti.TipId = temp.getInt("TaskId");
            ti.Log = temp.getString("Log");
            logs.add(ti);
        }

       return logs;
    }

    public static ArrayList<AttributeInfo> parseAttributes(String attributesJson) throws Exception {
        ArrayList<AttributeInfo> attributes = new ArrayList<>();

        // Reads Default, which parseFeatures does not, and skips AttributeId, Required and
        // ListValues.
        JSONArray attrs = new JSONArray(attributesJson);
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject temp = (JSONObject) attrs.get(i);
            AttributeInfo ai = new AttributeInfo();
            ai.AttributeNameMapped = temp.getString("AttributeNameMapped");
            ai.Default = temp.getString("Default");
            ai.Name = temp.getString("Name");
            ai.Value = temp.getString("Value");
            ai.Type = temp.getString("Type");
            attributes.add(ai);
        }

        return attributes;
    }

    public static ArrayList<FeatureInfo> parseFeatures(int data_dictionary_id, String featureJson) throws Exception {
        ArrayList<FeatureInfo> features = new ArrayList<>();

        JSONObject fea = new JSONObject(featureJson);
        JSONArray feature_infos = fea
                .getJSONObject("GetFeaturesResult")
                .getJSONArray("Features");
        for (int i = 0; i < feature_infos.length(); i++) {
            JSONObject item = (JSONObject) feature_infos.get(i);

            FeatureInfo f = new FeatureInfo();
            JSONObject feature = item.getJSONObject("Feature");
            JSONArray attributes = item.getJSONArray("Attributes");
            for (int j = 0; j < attributes.length(); j++) {
                JSONObject attr = (JSONObject) attributes.get(j);
                AttributeInfo ai = new AttributeInfo();
                ai.AttributeId = attr.getInt("AttributeId");
                // Each attribute takes the id of the feature it is nested under, so a feature with
                // ID 7 and three attributes gives three AttributeInfo objects with FeatureId 7.
                ai.FeatureId = feature.getInt("ID");
                ai.AttributeNameMapped = attr.getString("AttributeNameMapped");
                ai.ListValues = attr.getString("ListValues");
                ai.Name = attr.getString("Name");
                ai.Type = attr.getString("Type");
                ai.Value = attr.getString("Value");
                ai.Required = attr.getString("Required");
                f.Attributes.add(ai);
            }
            // The caller's data dictionary id is stamped on every feature, since none is read from
            // the JSON.
            f.DataDictionaryId = data_dictionary_id;
            f.FeatureId = feature.getInt("ID");
            f.Name = feature.getString("Name");
            features.add(f);
        }

        return features;
    }

    public static CustomerInfo parseCustomerInfo(String customerJson) throws Exception {
        CustomerInfo ci = new CustomerInfo();

        JSONObject cu = new JSONObject(customerJson);
        JSONObject customer =
                cu.getJSONObject("GetCustomerInfoNoImageResult")
                        .getJSONObject("Customer");
        JSONArray datadictionaries = customer.getJSONArray("DataDictionaries");
        ci.Image = customer.getString("CustomerImageUrl");
        ci.ImageSmall = customer.getString("CustomerImageSmallUrl");
        ci.Link = customer.getString("CustomerLink");
        for (int i = 0; i < datadictionaries.length(); i++) {
            JSONObject item = (JSONObject) datadictionaries.get(i);
            // Type 0 sets the standard id and any other type the Adm one; entries Type 0 id 5,
            // Type 1 id 9, then Type 2 id 11 give Std 5 and Adm 11, because later entries
            // overwrite earlier ones.
            if (item.getInt("Type") == 0)
                ci.DataDictionaryStd = item.getInt("DataDictionaryId");
            else
                ci.DataDictionaryAdm = item.getInt("DataDictionaryId");
        }
        // VersionNumber is read after the loop, so a bad dictionary entry throws before it is
        // reached.
        ci.Version = customer.getInt("VersionNumber");
        return ci;
    }


}
