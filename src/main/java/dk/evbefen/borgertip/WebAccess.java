/*
 * Wraps the tip service's JSON-over-HTTP endpoints: most public methods build a JSON body, post it
 * through execOkHttpString, parse the reply with org.json and turn the result object's status
 * field into a flag, id, object, string or exception. The AppAdaptation value picks both the
 * endpoint path and the reply key read back, so the two switches in a method must stay in step.
 * Tip submission has two phases: submitTip sends plain attributes and queues file attributes in
 * instance fields, then submitFile uploads queued files one after another by recursion, deleting
 * each local file and recording it through DataAccess once the last one succeeds. Address searches
 * go to a separate address service and return its result JSON as a string.
 */
package dk.evbefen.borgertip;

import android.content.Context;
import android.support.annotation.NonNull;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import dk.evbefen.borgertip.object.AppAdaptation;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload state lives in fields between submitTip and submitFile, so the same instance has to serve
 * both calls for one tip.
 */
public class WebAccess {

    private Context m_Context;
    /**
     * Base for every tip-service endpoint and upload page; the constructor may replace it, while
     * the address searches use their own fixed host.
     */
    private String server_url = "https://mobile.tipservice.example/GIS34BorgerTipService";
    /**
     * File attributes set aside by submitTip; submitFile walks them using m_ImageIndex.
     */
    private ArrayList<AttributeInfo> m_ImagesToSubmit = new ArrayList<AttributeInfo>();
    /**
     * Attributes whose upload returned status 0, held until the last queued file is sent and then
     * deleted locally and recorded.
     */
    private ArrayList<AttributeInfo> m_FilesToDelete = new ArrayList<AttributeInfo>();
    /**
     * Position in m_ImagesToSubmit of the file to send after the current upload succeeds; it only
     * ever grows.
     */
    private int m_ImageIndex = 0;

    public WebAccess(Context context) {
        // When the app_test string resource equals "true", ignoring case, requests go to a local
        // test server; any exception here, such as a missing resource, keeps the default URL.
        try {
            String test = context.getString(R.string.app_test);
            if(test.equalsIgnoreCase("true")){
                server_url = "http://10.0.2.2:57781";
            }
        }
        catch(Exception ex){

        }
        // Kept so submitFile can create DataAccess instances when it records uploaded pictures.
        this.m_Context = context;
    }

    /**
     * Reads the stream to its end into memory and decodes the bytes with the platform's default
     * charset.
     */
    private String getContent(InputStream in) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int nRead;

        // read returns -1 at end of stream, and each pass writes only the nRead bytes filled, e.g.
        // a 20000-byte stream gives 16384 then 3616.
        while ((nRead = in.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, nRead);
        }
        baos.flush();
        return new String(baos.toByteArray());
    }

    // *****************************************
    // UpdateUserIdentity
    // *****************************************

    public boolean updateUserIdentity(String unique_id, UserInfo user, AppAdaptation adaptation) throws Exception{
        // The body is built by string concatenation, so each field's value is placed directly
        // between quotes in the JSON text.
        String url;
        String jsonData;
        // The FVST variant adds address and CPR fields, sent under the keys VejNavn, HusNr, PostNr
        // and CprNr from StreetName, HouseNo, Postcode and CPR.
        switch (adaptation){
            case FVST:
                url = server_url + "/gis34borgertipservice.svc/json/UpdateFvstUserIdentity";
                jsonData = "{\"unique_id\":\"" + unique_id + "\",\"user_identity\":{" +
                        "\"FirstName\":\"" + user.FirstName +"\"," +
                        "\"LastName\":\"" + user.LastName +"\"," +
                        "\"Phone\":\"" + user.Phone +"\"," +
                        "\"Email\":\"" + user.Email +"\"," +
                        "\"Code\":\"" + user.Code +"\"," +
                        "\"VejNavn\":\"" + user.StreetName +"\"," +
                        "\"HusNr\":\"" + user.HouseNo +"\"," +
                        "\"PostNr\":\"" + user.Postcode +"\"," +
                        "\"City\":\"" + user.City +"\"," +
                        "\"CprNr\":\"" + user.CPR +"\"" +
                        "}}";
                break;
            default:
                url = server_url + "/gis34borgertipservice.svc/json/UpdateUserIdentity";
                jsonData = "{\"unique_id\":\"" + unique_id + "\",\"user_identity\":{" +
                        "\"FirstName\":\"" + user.FirstName +"\"," +
                        "\"LastName\":\"" + user.LastName +"\"," +
                        "\"Phone\":\"" + user.Phone +"\"," +
                        "\"Email\":\"" + user.Email +"\"," +
                        "\"Code\":\"" + user.Code +"\"" +
                        "}}";
                break;
        }

        // The reply must carry the result key that matches the endpoint chosen above, or
        // getJSONObject throws.
        String output = execOkHttpString(url, jsonData);

        Utils.log(output);

        JSONObject json = new JSONObject(output);

        JSONObject result;
        // The result key is the endpoint name with "Result" appended, so this switch mirrors the
        // first one.
        switch (adaptation){
            case FVST:
                result = json.getJSONObject("UpdateFvstUserIdentityResult");
                break;
            default:
                result = json.getJSONObject("UpdateUserIdentityResult");
                break;
        }

        // StatusKode 0 means success and any other value gives false; a missing key or malformed
        // reply throws JSONException instead.
        int code = result.getInt("StatusKode");
        return code == 0 ? true : false;
    }

    // *****************************************
    // VerifyCode
    // *****************************************

    public boolean verifyCode(String unique_id, int customer_id, String code) throws Exception {
        String url = server_url + "/gis34borgertipservice.svc/json/VerifyCode";
        // customer_id goes in as a bare JSON number, the others as strings, e.g. "u1", 7, "123"
        // gives {"unique_id":"u1","customer_id":7,"code":"123"}.
        String jsonData = "{\"unique_id\":\"" + unique_id + "\",\"customer_id\":" + customer_id + ",\"code\":\"" + code + "\"}";

        String output = execOkHttpString(url, jsonData);
        JSONObject json = new JSONObject(output);
        JSONObject verifyCode = json.getJSONObject("VerifyCodeResult");
        int scode = verifyCode.getInt("StatusKode");
        return scode == 0 ? true : false;
    }

    // *****************************************
    // SubmitTip
    // *****************************************

    public int submitTip(String unique_id, TipInfo tip, ArrayList<AttributeInfo> attributes, AppAdaptation adaptation) throws Exception {
        // submit service
        int tip_id = -1;

        // attributes
        JSONArray jsonAttrList = new JSONArray();
        // An empty Type marks a plain value sent inline with the tip; any other Type marks a file
        // whose Value is a local path, queued so it can be uploaded once the tip id is known.
        for (int i = 0; i < attributes.size(); i++) {
            AttributeInfo ai = attributes.get(i);
            if(ai.Type.equals("")) {
                JSONObject jsonAttr = new JSONObject();
                jsonAttr.accumulate("AttributeId", ai.AttributeId);
                jsonAttr.accumulate("AttributeNameMapped", ai.AttributeNameMapped);
                jsonAttr.accumulate("Value", ai.Value);
                jsonAttr.accumulate("Type", ai.Type);
                jsonAttrList.put(jsonAttr);
            }
            else{
                Utils.log("tilføjer billede til senere upload");
                m_ImagesToSubmit.add(ai);
            }
        }

        // tip object
        JSONObject jsonTip = new JSONObject();
        // Each key is set once on a fresh object, so accumulate stores a single value for these
        // scalar fields.
        jsonTip.accumulate("Accuracy",tip.Accuracy);
        jsonTip.accumulate("CustomerId", tip.CustomerId);
        jsonTip.accumulate("DataDictionaryId", tip.DataDictionaryId);
        jsonTip.accumulate("Date", tip.Date);
        jsonTip.accumulate("Timestamp", tip.Timestamp);
        jsonTip.accumulate("RegistrationSource", tip.RegistrationSource);
        // SRS is fixed at 4326, the same code getTips and the address searches send, so X and Y
        // are expected in that system.
        jsonTip.accumulate("SRS", 4326);
        jsonTip.accumulate("FeatureId", tip.FeatureId);
        jsonTip.accumulate("Y", tip.Y);
        jsonTip.accumulate("X", tip.X);
        jsonTip.accumulate("Attributes", jsonAttrList);

        JSONObject jsonBody = new JSONObject();
        jsonBody.accumulate("unique_id", unique_id);
        jsonBody.accumulate("tip", jsonTip);

        String jsonData = jsonBody.toString();
        Utils.log("Request-->" + jsonData);

        String url;
        // Unlike updateUserIdentity, LE34 has its own endpoint here, and the reply switch below
        // must list the same cases.
        switch (adaptation) {
            case FVST:
                url = server_url + "/gis34borgertipservice.svc/json/SubmitFvstTip";
                break;
            case LE34:
                url = server_url + "/gis34borgertipservice.svc/json/SubmitTipLE34";
                break;
            default:
                url = server_url + "/gis34borgertipservice.svc/json/SubmitTip";
                break;
        }

        String output = execOkHttpString(url, jsonData);
        JSONObject json = new JSONObject(output);

        JSONObject submitTip;
        switch (adaptation) {
            case FVST:
                submitTip = json.getJSONObject("SubmitFvstTipResult");
                break;
            case LE34:
                submitTip = json.getJSONObject("SubmitTipLE34Result");
                break;
            default:
                submitTip = json.getJSONObject("SubmitTipResult");
                break;
        }

        // TipId is read only on status 0; otherwise -1 is returned, which lets a caller tell that
        // no tip exists to attach files to.
        if(submitTip.getInt("StatusKode") == 0) {
            tip_id = submitTip.getInt("TipId");
        }
        // Queued file attributes stay in m_ImagesToSubmit for submitFile, which needs the tip id
        // returned here.
        return tip_id;
    }


    /**
     * Uploads attr's file and, on success, recurses onto the entry at m_ImageIndex, so a single
     * outside call sends the rest of the queue and returns the outcome of the last step.
     */
    public boolean submitFile(String unique_id, int tip_id, int data_dictionary_id, int feature_id, AttributeInfo attr, AppAdaptation adaptation) throws Exception {
        boolean ok = true;
        // submit file
        File file = new File(attr.Value);
        // A missing path or a directory skips the upload and returns true without advancing the
        // queue, so later queued files are not sent by this call.
        if(file.exists() && file.isFile())
        {
            String url;
            switch(adaptation) {
                case FVST:
                    // The query string carries the tip id, identity, attribute mapping, file type,
                    // data dictionary and feature so the server can attach the file to the tip;
                    // the three cases differ only in the page name.
                    url = server_url + "/GIS34BorgerTipFvstFileUpload.aspx" + "?tip_id=" + tip_id + "&unique_id=" + unique_id + "&attribute_mapped_name=" + attr.AttributeNameMapped + "&file_type=" + attr.Type + "&data_dictionary_id=" + data_dictionary_id + "&feature_id=" + feature_id;
                    break;
                case LE34:
                    url = server_url + "/GIS34BorgerTipLE34FileUpload.aspx" + "?tip_id=" + tip_id + "&unique_id=" + unique_id + "&attribute_mapped_name=" + attr.AttributeNameMapped + "&file_type=" + attr.Type + "&data_dictionary_id=" + data_dictionary_id + "&feature_id=" + feature_id;
                    break;
                default:
                    url = server_url + "/GIS34BorgerTipFileUpload.aspx" + "?tip_id=" + tip_id + "&unique_id=" + unique_id + "&attribute_mapped_name=" + attr.AttributeNameMapped + "&file_type=" + attr.Type + "&data_dictionary_id=" + data_dictionary_id + "&feature_id=" + feature_id;
                    break;
            }

            // A non-2xx reply makes execOkHttpFile throw IOException, which leaves the whole
            // recursive chain.
            String output = execOkHttpFile(url, file);

            Utils.log("RESPONSE " + output);

            JSONObject json = new JSONObject(output);
            JSONObject jsonFile = json.getJSONObject("BorgerTipFileUploadResult");
            int statuskode = jsonFile.getInt("StatusKode");
            Utils.log("Upload status " + statuskode);

            // Example with three queued files, starting from entry 0: success moves the index to 1
            // and recurses, then to 2 and recurses, then to 3, which is not below 3, so all three
            // are deleted and recorded.
            if(statuskode == 0) {
                m_FilesToDelete.add(attr);
                m_ImageIndex++;
                if(m_ImageIndex < m_ImagesToSubmit.size()) {
                    Utils.log("flere billeder at sende");
                    // The recursive call's result becomes this call's result, so a failure further
                    // down the chain returns false to the first caller while earlier uploads stay
                    // in m_FilesToDelete.
                    ok = submitFile(unique_id, tip_id, data_dictionary_id, feature_id, m_ImagesToSubmit.get(m_ImageIndex), adaptation);
                }
                else {
                    Utils.log("Afslut og slet filer");
                    // slet filer
                    for (AttributeInfo attr_info : m_FilesToDelete) {
                            // The local copy is removed after upload, but the path is recorded
                            // with addPicture whether or not the delete succeeded or the file was
                            // already gone.
                            File temp = new File(attr_info.Value);
                            if (temp.exists()) {
                                boolean deleted = temp.delete();
                                Utils.log("Slettede fil " + deleted + " " + attr_info.Value);
                            }
                            // A new DataAccess is created for each recorded file, using the
                            // context kept by the constructor.
                            DataAccess da = new DataAccess(m_Context);
                            String lokalPath = attr_info.Value;
                            da.addPicture(tip_id, attr_info.AttributeNameMapped, lokalPath);
                    }
                    // Emptied so a later flush does not process these files again.
                    m_FilesToDelete.clear();
                }
            }
            else{
                // A non-zero status stops the chain here, so no further queued files are sent by
                // this call.
                ok = false;
            }
        }

        return ok;
    }

    // *****************************************
    // Search HouseNumbers
    // *****************************************
    public String searchHouseNumbers(int municipality_code, int street_code) throws Exception{

        // A separate address host rather than server_url, so the app_test switch does not change
        // it.
        String url = "http://address.service.example:8181/AddressService.svc/json/SearchHouseNumbers";
        String jsonData = "{\"municipality_code\":" + municipality_code + ",\"street_code\":" + street_code + ",\"epsg\":\"4326\",\"filter_code\":0}";

        String output = execOkHttpString(url, jsonData);
        JSONObject json = new JSONObject(output);
        JSONObject searchResult = json.getJSONObject("SearchHouseNumbersResult");

        // Returns an empty string when StatusCode is non-zero; a zero count gives a one-element
        // placeholder with Type -1 and a message, so the caller can show it like a search hit.
        String addresses = "";
        int code = searchResult.getInt("StatusCode");
        if (code == 0) {
            int count = searchResult.getInt("Count");
            if (count == 0) {
                addresses = "[{Id:0,Identification:'Fandt ingen husnumre...',Type:-1,Geometry:''}]";
            } else {
                // On hits the service's Result string is returned as given, without parsing.
                addresses = searchResult.getString("Result");
            }
        }

        return addresses;
    }

    // *****************************************
    // Search Address
    // *****************************************
    public String searchAddress(String query, int filterCode) throws Exception{

        String url = "http://address.service.example:8181/addressservice.svc/json/search";
        // filterCode is passed through unchanged and limit caps the service at 30 hits.
        String jsonData = "{\"query\":\"" + query + "\",\"epsg\":\"4326\",\"filter_code\":" + filterCode + ",\"limit\":30}";

        String output = execOkHttpString(url, jsonData);

        JSONObject json = new JSONObject(output);
        JSONObject searchResult = json.getJSONObject("SearchResult");

        String addresses = "";
        int code = searchResult.getInt("StatusCode");
        if (code == 0) {
            int count = searchResult.getInt("Count");
            if (count == 0) {
                addresses = "[{Id:0,Identification:'Fandt ingen adresser...',Type:-1,Geometry:''}]";
            } else {
                addresses = searchResult.getString("Result");
            }
        } else if (code == 101) {
            addresses = "[{Id:0,Identification:'Indtast en adresse (Eksempelvej 1, 1234 Eksempelby)...',Type:-1,Geometry:''}]";
        }

        return addresses;
    }

    // *****************************************
    // Search Address sv
    // *****************************************
    public String searchAddressSV(String query, int dataDictionaryId) throws Exception{

        String url = "http://address.service.example:8181/addressservice.svc/json/searchsv";
        // Same flow as searchAddress, but filtered by data dictionary id, with Swedish placeholder
        // texts and the SearchSVResult reply key.
        String jsonData = "{\"query\":\"" + query + "\",\"epsg\":\"4326\",\"dataDictionaryId\":" + dataDictionaryId + ",\"limit\":30}";

        String output = execOkHttpString(url, jsonData);

        JSONObject json = new JSONObject(output);
        JSONObject searchResult = json.getJSONObject("SearchSVResult");

        String addresses = "";
        int code = searchResult.getInt("StatusCode");
        if (code == 0) {
            int count = searchResult.getInt("Count");
            if (count == 0) {
                addresses = "[{Id:0,Identification:'Funnet inga adresser...',Type:-1,Geometry:''}]";
            } else {
                addresses = searchResult.getString("Result");
            }
        } else if (code == 101) {
            addresses = "[{Id:0,Identification:'Ange en adress (Exempelgatan 1, 12345 Exempelstad)...',Type:-1,Geometry:''}]";
        }

        return addresses;
    }

    // *****************************************
    // GetUniqueId
    // *****************************************
    public String getUniqueId(String imei) throws Exception {

        String url = server_url + "/gis34borgertipservice.svc/json/GetUniqueId";
        // The ip field is always sent empty; only the imei identifies the device.
        String jsonData = "{\"ip\":\"\",\"imei\":\"" + imei + "\"}";

        String output = execOkHttpString(url, jsonData);
        Utils.log(output);

        JSONObject json = new JSONObject(output);
        JSONObject result = json.getJSONObject("GetUniqueIdResult");

        String uniqueId = null;
        int statusKode = result.getInt("StatusKode");
        if(statusKode == 0)
        {
            uniqueId = result.getString("UniqueId");
        }
        // null when StatusKode is non-zero, so callers must check before storing the id.
        return uniqueId;
    }

    public void registerDeviceToken(String unique_id, String device_token) throws Exception {

        String url = server_url + "/gis34borgertipservice.svc/json/RegisterDeviceToken";
        // device_os is always "android".
        String jsonData = "{\"unique_id\":\"" + unique_id + "\",\"device_token\":\"" + device_token + "\",\"device_os\":\"" + "android" + "\"}";

        String output = execOkHttpString(url, jsonData);
        Utils.log(output);
        int statusKode = new JSONObject(output).getJSONObject("RegisterDeviceTokenResult").getInt("StatusKode");
        // Failure is reported by throwing rather than by a return value, so callers need a try
        // block.
        if(statusKode != 0)
        {
            throw new Exception("Failed to register device");
        }
    }

    public int getCustomerVersionNumber(String unique_id, int customer_id) throws Exception {

        String url = server_url + "/gis34borgertipservice.svc/json/GetCustomerVersionNumber";
        String jsonData = "{\"unique_id\":\"" + unique_id + "\",\"customer_id\":" + customer_id + "}";

        String output = execOkHttpString(url, jsonData);
        Utils.log(output);

        JSONObject json = new JSONObject(output);
        JSONObject customer = json.getJSONObject("GetCustomerVersionNumberResult");
        int version = -1;
        int statusKode = customer.getInt("StatusKode");
        if(statusKode == 0)
        {
            version = customer.getInt("VersionNumber");
        }
        // -1 when StatusKode is non-zero.
        return version;
    }

    public CustomerInfo getCustomerInfoNoImage(String unique_id, int customer_id) throws Exception {

        String url = server_url + "/gis34borgertipservice.svc/json/GetCustomerInfoNoImage";
        String jsonData = "{\"unique_id\":\"" + unique_id + "\",\"customer_id\":" + customer_id + "}";

        String output = execOkHttpString(url, jsonData);

        JSONObject json = new JSONObject(output);
        JSONObject customer = json.getJSONObject("GetCustomerInfoNoImageResult");
        CustomerInfo ci = null;
        int statusKode = customer.getInt("StatusKode");
        // The status is checked on the result object, but ObjectParser receives the whole raw
        // reply.
        if(statusKode == 0) {
            ci = ObjectParser.parseCustomerInfo(output);
        }
        return ci;
    }

    public ArrayList<FeatureInfo> getFeatures(String unique_id, int data_dictionary_id) throws Exception {

        String url = server_url + "/gis34borgertipservice.svc/json/GetFeatures";
        String jsonData = "{\"unique_id\":\"" + unique_id + "\",\"data_dictionary_id\":" + data_dictionary_id + "}";

        String output = execOkHttpString(url, jsonData);
        JSONObject json = new JSONObject(output);
        JSONObject features_customer = json.getJSONObject("GetFeaturesResult");
        ArrayList<FeatureInfo> features = null;
        int statusKode = features_customer.getInt("StatusKode");
        if(statusKode == 0) {
            // As with customer info, the raw reply goes to ObjectParser along with the data
            // dictionary id.
            features = ObjectParser.parseFeatures(data_dictionary_id, output);
        }
        return features;
    }

    // *****************************************
    // GetTips
    // *****************************************

    public ArrayList<TipInfo> getTips(String unique_id, AppAdaptation adaptation) throws Exception {

        String url;
        switch (adaptation) {
            case FVST:
                url = server_url + "/gis34borgertipservice.svc/json/GetFvstTips";
                break;
            case LE34:
                url = server_url + "/gis34borgertipservice.svc/json/GetTipsLE34";
                break;
            default:
                // Adaptations other than FVST and LE34 use the NoImage listing.
                url = server_url + "/gis34borgertipservice.svc/json/GetTipsNoImage";
                break;
        }

        String jsonData = "{\"unique_id\":\"" + unique_id + "\",\"srs\":\"4326\"}";

        String output = execOkHttpString(url, jsonData);

        JSONObject json = new JSONObject(output);
        JSONObject result;
        switch (adaptation){
            case FVST:
                result = json.getJSONObject("GetFvstTipsResult");
                break;
            case LE34:
                result = json.getJSONObject("GetTipsLE34Result");
                break;
            default:
                result = json.getJSONObject("GetTipsNoImageResult");
                break;
        }

        int statusKode = result.getInt("StatusKode");
        // StatusTekst is read before the branch, so the reply must contain it even on success.
        String statusTekst = result.getString("StatusTekst");

        // Status 0 parses the result object itself, unlike getFeatures, which passes the raw
        // reply; any other status throws with code and text, e.g. "5 some text".
        if(statusKode == 0 && result != null)
        {
            return ObjectParser.parseTips(result);
        }
        else {
            throw new Exception(statusKode + " " + statusTekst);
        }
    }

    // *****************************************
    // DeleteTip
    // *****************************************
    public void deleteTip(String unique_id, int tip_id, AppAdaptation adaptation) throws Exception {

        String url;
        switch (adaptation){
            case FVST:
                url = server_url + "/gis34borgertipservice.svc/json/DeleteFvstTip";
                break;
            case LE34:
                url = server_url + "/gis34borgertipservice.svc/json/DeleteTipLE34";
                break;
            default:
                url = server_url + "/gis34borgertipservice.svc/json/DeleteTip";
                break;
        }

        // Success returns silently; only a non-zero status, a malformed reply or a network error
        // is signalled, each by an exception.
        String jsonData = "{\"unique_id\":\"" + unique_id + "\",\"tip_id\":" + tip_id + "}";

        String output = execOkHttpString(url, jsonData);

        JSONObject json = new JSONObject(output);

        JSONObject result;
        switch (adaptation) {
            case FVST:
                result = json.getJSONObject("DeleteFvstTipResult");
                break;
            case LE34:
                result = json.getJSONObject("DeleteTipLE34Result");
                break;
            default:
                result = json.getJSONObject("DeleteTipResult");
                break;
        }

        int statusKode = result.getInt("StatusKode");
        String statusTekst = result.getString("StatusTekst");

        if(statusKode != 0)
        {
            throw new Exception(statusKode + " " + statusTekst);
        }
    }

    /**
     * Creates a new client per call and blocks until the reply arrives, so it must run off
     * Android's main thread, where network access throws.
     */
    @NonNull
    private String execOkHttpString(String url, String jsonData) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(JSON, jsonData);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        // The body is returned whatever the HTTP status, so an error page reaches the JSON parser
        // in the caller and surfaces there as a JSONException; string() reads the whole body and
        // closes it.
        return response.body().string();

    }

    @NonNull
    private String execOkHttpFile(String url, File file) throws Exception {
        // Every file is sent as a raw body typed image/png, whatever the attribute's Type says.
        final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE_PNG, file))
                .build();

        Response response = client.newCall(request).execute();
        // On a non-2xx status the body is closed before throwing, and the message includes the
        // response's string form.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        return response.body().string();
    }

}
