/*
 * Uploads stored locations to the configured URL one request at a time, deleting each uploaded
 * record from the SQLite store and scheduling the next until the store yields nothing. flush
 * starts a run unless one is active and chooses single or batch mode from Settings. Each success
 * appends to syncedRecords and reschedules; when no record remains, finish hands the synced JSON
 * to the callback and clears the busy flag. A failed request resets state, posts an HttpResponse
 * on EventBus, reports the error to the callback and unlocks the records, which ends the run.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.TSLocation;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse.getHeaders(HttpResponse._access$000(""));
    /**
     * The single shared instance is built from the application context rather than the caller's
     * context.
     */
    private static HttpService mInstance = null;

    private Context context;
    /**
     * The callback is set by flush(callback) and cleared after one success or error notification,
     * so each callback is invoked at most once.
     */
    private TSCallback callback;
    private RequestQueue queue;
    /**
     * Holds the locations uploaded during the current run; both finish and onRequestError empty
     * it.
     */
    private List<TSLocation> syncedRecords = new ArrayList<>();
    /**
     * True from flush until finish or onRequestError; a flush during that time only logs and
     * returns.
     */
    private Boolean isBusy = false;

    public static HttpService getInstance(Context context){
        if (mInstance== null)  {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    private HttpService(Context context) {
        this.context    = context;
        this.queue      = Volley.newRequestQueue(this.context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                // With redirects off, a 3xx response is handed to HttpRequest.parseNetworkResponse
                // as is instead of being followed.
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });
    }

    /**
     * Queues a request to send all unsent locations from database
     * @param callback provide a callback to receive the synced locations.
     */
    public void flush(TSCallback callback) {
        // The stored callback is replaced even while a run is active, so only the latest caller is
        // notified for that run.
        this.callback = callback;
        flush();
    }

    public void flush() {
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.getHeaders(HttpResponse._access$000(""))));
            return;
        }
        TSLog.logger.debug(TSLog.header(HttpResponse.getHeaders(HttpResponse._access$000(""))));
        isBusy = true;

        // The mode is read on each flush, so a settings change takes effect at the next run.
        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    private void schedulePost() {
        // When the store has no record, the run ends through finish with whatever was synced so
        // far.
        final TSLocation location = BackgroundGeolocation.getLocationDAO(context).first();
        if (location != null) {
            HttpRequest request = createRequest(location);
            queue.add(request);
        } else {
            finish();
        }
    }
    private void scheduleBatchPost() {
        // The number of records fetched is capped by getMaxBatchSize; records that fail are passed
        // to unlock in onRequestComplete.
        final List<TSLocation> locations = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (locations.size() > 0) {
            HttpRequest request = createBatchRequest(locations);
            queue.add(request);
        } else {
            finish();
        }
    }

    private HttpRequest createRequest(final TSLocation location) {
        HttpRequest request    = null;
        TSLog.logger.info(TSLog.notice(HttpResponse.getHeaders(HttpResponse._access$000("")) + location.uuid));
        try {
            JSONObject params = Settings.getParams();
            // The location JSON is put into the configured params under a key from HttpResponse,
            // and these params form the request body.
            params.put(HttpResponse.getHeaders(HttpResponse._access$000("")), location.json);

            request = new HttpRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    params,
                    Settings.getHeaders(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onRequestComplete(true, location);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // onRequestError runs first, so the callback gets the error and isBusy
                            // is false before the location is unlocked.
                            onRequestError(error);
                            onRequestComplete(false, location);
                        }
                    });

            // Replaces the URL tag set in HttpRequest's constructor with this service.
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private HttpRequest createBatchRequest(final List<TSLocation> locations) {
        HttpRequest request    = null;
        TSLog.logger.info(TSLog.notice(HttpResponse.getHeaders(HttpResponse._access$000(""))));

        JSONArray json = new JSONArray();
        for (TSLocation location : locations) {
            // The records' JSON is added in the order the DAO returned them and sent as one array
            // under a key from HttpResponse.
            json.put(location.json);
        }
        try {
            JSONObject params = Settings.getParams();
            params.put(HttpResponse.getHeaders(HttpResponse._access$000("")), json);

            request = new HttpRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    params,
                    Settings.getHeaders(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onRequestComplete(true, locations);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onRequestError(error);
                            onRequestComplete(false, locations);
                        }
                    });

            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private void finish() {
        JSONArray json = new JSONArray();
        // If nothing was synced, for example because the store was empty at flush, the callback
        // receives an empty array.
        for (TSLocation l : syncedRecords) {
            json.put(l.json);
        }
        isBusy = false;
        syncedRecords.clear();

        if (callback != null) {
            callback.success(json);
            callback = null;
        }
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(HttpResponse.getHeaders(HttpResponse._access$000("")));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports connected; the upload path here does
        // not consult it.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    private void onRequestComplete(Boolean success, List<TSLocation> locations) {
        // On success, process the next batch (if there is one)
        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            for (TSLocation l : locations) {
                syncedRecords.add(l);
            }
            // Records are destroyed before the next batch is fetched, and the loop stops only when
            // scheduleBatchPost gets an empty list and calls finish.
            dao.destroyAll(locations);
            scheduleBatchPost();
        } else {
            // On failure no further batch is scheduled, so the run ends with these records
            // unlocked.
            dao.unlock(locations);
        }
    }

    private void onRequestComplete(Boolean success, TSLocation location) {
        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            syncedRecords.add(location);
            dao.destroy(location);
            schedulePost();
        } else {
            dao.unlock(location);
        }
    }

    private void onRequestError(VolleyError error) {
        isBusy = false;
        syncedRecords.clear();
        int statusCode = 0;
        String errorMessage = error.getMessage();
        byte[] data = null;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }
        // The response body is preferred over Volley's message; a timeout or connection error has
        // no networkResponse and keeps status 0.
        String str = (data != null) ? new String(data) : errorMessage;
        HttpResponse event = new HttpResponse(statusCode, str);

        if (errorMessage == null) {
            errorMessage = event.responseText;
            // Only a message taken from the body is cut to 500 characters: a 1200-character body
            // yields its first 500, while Volley's own message is kept whole.
            if (errorMessage.length() > 500) {
                errorMessage = errorMessage.substring(0, 500);
            }
        }

        // Signal error to application
        EventBus.getDefault().post(event);
        if (callback != null) {
            callback.error(errorMessage);
            callback = null;
        }
        // Logs the status code and the message that the callback received.
        TSLog.logger.debug(TSLog.warn(HttpResponse.getHeaders(HttpResponse._access$000("")) + statusCode + HttpResponse.getHeaders(HttpResponse._access$000("")) + errorMessage));
    }


}
