/*
 * Sends GET and POST JSON requests to the web service through one Volley queue per application.
 * Each request gets an error listener that logs the url and error and does nothing more.
 */
package com.lormerex.museumsiam.Handler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON calls to the museum web service through one Volley queue. Failed calls are logged; their
 * listeners are not called.
 */
public class WebServiceHandler {
    public enum StatType {
        DOWNLOAD_MUSEUM, VIEW_EVENT, VIEW_ROOM, VIEW_OBJECT
    }

    private static WebServiceHandler sharedInstance;
    private final Context application;
    private final RequestQueue queue;

    private WebServiceHandler(Context context) {
        application = context.getApplicationContext();
        // The queue is built from the application context and lives as long as this instance.
        queue = Volley.newRequestQueue(application);
    }

    /**
     * One instance per application.
     */
    public static synchronized WebServiceHandler sharedInstance(Context context) {
        // Rebuilt, with a new queue, on first use or when a different application context asks.
        if (sharedInstance == null || sharedInstance.application != context.getApplicationContext()) {
            sharedInstance = new WebServiceHandler(context);
        }
        return sharedInstance;
    }

    /**
     * GET with the parameters in the query string; a parameter whose value is null is left out.
     */
    public void getRequestJSON(String url, HashMap<String, String> params, Response.Listener<JSONObject> listener) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // A null map sends the url without a query string.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        // A GET sends no body, hence the null JSON argument.
        queue.add(new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, listener, errorListener(url)));
    }

    public void postRequestJSON(String url, JSONObject json, Response.Listener<JSONObject> listener) {
        // The JSON object is sent as the request body; null parameters are not filtered as they
        // are for GET.
        queue.add(new JsonObjectRequest(Request.Method.POST, url, json, listener, errorListener(url)));
    }

    private Response.ErrorListener errorListener(final String url) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The logged url is the one passed in, without the query parameters appended for
                // GET.
                Log.d("WebServiceHandler", "Request failed: " + url + " " + error);
            }
        };
    }
}
