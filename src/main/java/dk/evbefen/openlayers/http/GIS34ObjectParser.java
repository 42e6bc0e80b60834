/*
 * Parses a reply containing a GetMapInfoResult JSON object into a MapInfo. When StatusKode is not
 * 0 it throws an Exception whose message is that status code, and missing keys throw
 * JSONException.
 */
package dk.evbefen.openlayers.http;

import dk.evbefen.gismo.data.MapInfo;

import org.json.JSONObject;

public class GIS34ObjectParser {

    public static MapInfo parseMapInfo(String output) throws Exception {
        MapInfo mapInfo = new MapInfo();
        JSONObject result = new JSONObject(output)
                .getJSONObject("GetMapInfoResult");
        int statusKode = result.getInt("StatusKode");
        if (statusKode != 0) {
            throw new Exception(statusKode + "");
        }
        mapInfo.Layers = result.getString("Layers");
        mapInfo.Controls = result.getString("Controls");
        return mapInfo;
    }
}
