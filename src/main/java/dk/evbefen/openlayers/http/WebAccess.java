/*
 * Wraps HTTP calls to the map web service and to tile servers using OkHttp. The three map-info
 * methods build a JSON object from their arguments, post it through postHttp and return the raw
 * response text for the caller to parse. downloadData posts to a tile URL and returns the whole
 * response as bytes. The seeding thread in GIS34WebViewClient uses it.
 */
package dk.evbefen.openlayers.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebAccess {

    private Context m_Context;

    public WebAccess(Context context) {
        this.m_Context = context;
    }

    public String getMapInfoBorgertip(String unique_id, int customer_id, int data_dictionary_id) throws Exception {
        String url = "https://mobile.mapservice.example/MobileService/Gismo3Service.svc/json/GetMapInfoBorgertip";
        JSONObject json = new JSONObject();
        json.put("unique_id", unique_id);
        json.put("customer_id", customer_id);
        json.put("data_dictionary_id", data_dictionary_id);
        String jsonData = json.toString();
        String output = postHttp(url, jsonData).string();
        return output;
    }

    /**
     * This variant is token-based and posts to the Gismo3 endpoint. The overload below sends a
     * license and an email to the Gismo2 endpoint instead.
     */
    public String getMapInfo(String token, int data_dictionary_id) throws Exception {
        String url = "https://mobile.mapservice.example/MobileService/Gismo3Service.svc/json/GetMapInfo";
        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("data_dictionary_id", data_dictionary_id);
        String jsonData = json.toString();
        String output = postHttp(url, jsonData).string();
        return output;
    }

    public String getMapInfo(String license, int data_dictionary_id, String email) throws Exception {
        String url = "https://mobile.mapservice.example/MobileService/Gismo2Service.svc/json/GetMapInfo";
        JSONObject json = new JSONObject();
        json.put("license", license);
        json.put("data_dictionary_id", data_dictionary_id);
        json.put("email", email);
        String jsonData = json.toString();
        String output = postHttp(url, jsonData).string();
        return output;
    }

    public byte[] downloadData(String url) throws Exception {
        // Tiles are fetched with a POST whose body is an empty JSON string, not with a GET.
        InputStream stream = postHttp(url, "").byteStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Fully read the data into a buffer
        final int BUF_SIZE = 16 * 1024;
        byte[] data = new byte[BUF_SIZE];
        int nRead;
        try {
            // read returns -1 at the end of the stream, and with a 16 KiB buffer it does not
            // return 0, so the loop ends only at the end of the data. The finally block closes the
            // stream even when a read fails.
            while ((nRead = stream.read(data, 0, data.length)) > 0) {
                buffer.write(data, 0, nRead);
            }
        } finally {
            stream.close();
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    @NonNull
    private ResponseBody postHttp(String url, String jsonData) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, jsonData);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // execute runs the call synchronously, so callers must be off the main thread, where
        // Android forbids network access.
        Response response = client.newCall(request).execute();
        // A non-2xx status closes the body to release the connection and becomes an IOException
        // naming the response. On success the open body is returned, and the caller must consume
        // it.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        return response.body();
    }

}
