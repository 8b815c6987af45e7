package com.cyvetix.services;

import android.net.Uri;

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
 * Volley request whose reply is handed over as text (the callers parse it with Gson). POST and
 * PUT send the params as a form body (application/x-www-form-urlencoded); GET and DELETE, which
 * have no body, append them to the address as a query. The headers are sent as given.
 */
public class StringRequestServices extends Request<String> {

    private final Map<String, String> mParams;
    private final Map<String, String> mHeaders;
    private final Response.Listener<String> mListener;

    /**
     * @param params  form fields, or null for none
     * @param headers request headers, such as Utils.getHeader(), or null for none
     */
    public StringRequestServices(int method, String url, Map<String, String> params, Map<String, String> headers,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, withQuery(method, url, params), errorListener);
        mParams = params;
        mHeaders = headers;
        mListener = listener;
        // One try of 20 s: a repeated POST would repeat its effect (a second sign-up, a second
        // review), so nothing is resent by itself.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1f));
        setShouldCache(false);
    }

    /**
     * For the requests sent before sign-in (login, codes, password mail): params only, no headers.
     */
    public StringRequestServices(int method, String url, Map<String, String> params,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(method, url, params, null, listener, errorListener);
    }

    /**
     * A GET or DELETE has no body, so its params travel in the address.
     */
    private static String withQuery(int method, String url, Map<String, String> params) {
        if ((method != Method.GET && method != Method.DELETE) || params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders != null ? mHeaders : new HashMap<String, String>();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
        String text = new String(response.data, Charset.forName(charset));
        // A reply that is not a JSON object, such as an error page, goes to the error listener, as
        // with Volley's JSON requests; an empty reply is still handed over.
        if (!text.trim().isEmpty()) {
            try {
                new JSONObject(text);
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
