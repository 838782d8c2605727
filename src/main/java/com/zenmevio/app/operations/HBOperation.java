package com.zenmevio.app.operations;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * A request to the site's API: host + path, sent as GET or POST with params, answered through the
 * handler that the subclass supplies.
 */
public abstract class HBOperation {
    static AsyncHttpClient client = new AsyncHttpClient();

    protected Context mContext;
    protected String host;
    protected RequestParams params;
    private String path;
    private String method;

    public HBOperation(Context context, String host, String path, String method, RequestParams params) {
        this.mContext = context;
        this.host = host;
        this.path = path;
        this.method = method;
        this.params = params;
    }

    public void getResponse() {
        if (method.equals("POST")) {
            client.post(mContext, host + path, params, setResponseHandler());
        } else {
            client.get(mContext, host + path, params, setResponseHandler());
        }
    }

    public abstract JsonHttpResponseHandler setResponseHandler();
}
