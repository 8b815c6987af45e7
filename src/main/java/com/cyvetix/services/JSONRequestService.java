package com.cyvetix.services;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that sends a JSONObject as an application/json body (none when it is null) with
 * the headers given, and hands the reply over as a JSONObject; a reply that is not a JSON object
 * reaches the error listener as a ParseError.
 */
public class JSONRequestService extends Request<JSONObject> {

    private final JSONObject mBody;
    private final Map<String, String> mHeaders;
    private final Response.Listener<JSONObject> mListener;

    public JSONRequestService(int method, String url, JSONObject body, Map<String, String> headers,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mBody = body;
        mHeaders = headers;
        mListener = listener;
        // One try of 20 s, as for StringRequestServices: a POST is never resent by itself.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1f));
        setShouldCache(false);
    }

    /**
     * For requests sent before sign-in, such as /signup: no headers.
     */
    public JSONRequestService(int method, String url, JSONObject body,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, url, body, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders != null ? mHeaders : new HashMap<String, String>();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mBody == null ? null : mBody.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
            String text = new String(response.data, Charset.forName(charset));
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
