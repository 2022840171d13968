/*
 * Wraps a Volley JSON-object request so that every HTTP response is also posted on the default
 * EventBus as an HttpResponse before Volley gets a result. The constructor sets a 60-second
 * timeout with no retries and tags the request with its URL. getHeaders supplies the caller's JSON
 * headers when the request is sent. parseNetworkResponse runs on Volley's worker thread, decodes
 * the body, and chooses between success and error.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private static final String TAG = HttpResponse.getHeaders(HttpResponse._access$000(""));

    /**
     * Request headers as a JSON object; they must be non-null because getHeaders iterates them
     * whenever Volley sends the request.
     */
    private JSONObject _headers;

    public HttpRequest (int method, String url, JSONObject requestBody, JSONObject headers, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        super(method, url, requestBody, listener, errorListener);

        // Default to 0 retries.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000, 0, 1);
        this.setRetryPolicy(retryPolicy);

        // HttpService replaces this URL tag with the service instance after construction.
        this.setTag(url);

        _headers = headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse.getHeaders(HttpResponse._access$000("")) + response.statusCode));
        String jsonString;

        // The body is decoded with the platform default charset, and a null body becomes the empty
        // string.
        if (response.data != null) {
            jsonString = new String(response.data);
        } else {
            jsonString = "";
        }

        HttpResponse event = new HttpResponse(response.statusCode, jsonString);
        // The event is posted for every status code, so subscribers see the response even when
        // Volley then reports an error.
        EventBus.getDefault().post(event);

        // A non-success status other than 401 becomes a VolleyError, while a 401 falls through and
        // is returned as a success.
        if (!event.isSuccess() && (response.statusCode != 401)) {
            if (event.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse.getHeaders(HttpResponse._access$000("")) + event.responseText));
                return Response.error(new VolleyError(HttpResponse.getHeaders(HttpResponse._access$000("")) + response.statusCode));
            } else {
                return Response.error(new VolleyError(HttpResponse.getHeaders(HttpResponse._access$000(""))));
            }
        }
        // An empty or non-JSON body still gives success with an empty JSONObject; a parse failure
        // is only logged.
        JSONObject jsonObject = new JSONObject();
        if ((event.responseText != null) && (event.responseText.length() > 0)) {
            try {
                jsonObject = new JSONObject(event.responseText);
            } catch (JSONException e) {
                TSLog.logger.debug(TSLog.info(HttpResponse.getHeaders(HttpResponse._access$000(""))));
            }
        }
        return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Passing some request headers
     * */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Each value is read with getString, and a JSONException ends the copy and returns the
        // headers gathered so far.
        Iterator<String> iterator = _headers.keys();
        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    headers.put(key, _headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }
}
