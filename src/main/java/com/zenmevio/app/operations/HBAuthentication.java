/*
 * The constructor points the base request at the token path as a POST and adds the three form
 * fields. HBOperation.getResponse then sends them and passes the JSON answer to the handler built
 * here. On success, the token and an absolute expiry in milliseconds go into the same preferences
 * that isRevokAccessToken reads, so callers can check that before asking again.
 */
package com.zenmevio.app.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenmevio.app.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an OAuth access token with the client credentials and stores it, with its expiry, in the
 * USER_PREFERENCES preferences.
 */
public class HBAuthentication extends HBOperation {
    private static String TAG = "HBAuthentication";

    public HBAuthentication(Context context, String host) {
        super(
                context,
                host,
                context.getResources().getString(R.string.hb_oauth_token_path),
                "POST",
                new RequestParams()
        );
        // params is the RequestParams object given to super. Fields added after the super call are
        // still sent, because the request is only built when getResponse runs.
        this.params.put("grant_type", "client_credentials");
        this.params.put("client_id", context.getResources().getString(R.string.hb_oauth_client_id));
        this.params.put("client_secret", context.getResources().getString(R.string.hb_oauth_client_secret));
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * True when no access token is stored, or its expiry (milliseconds) is not in the future.
     */
    public boolean isRevokAccessToken() {
        SharedPreferences prefs = getPreferences();
        // A token whose expiry equals the current time already counts as revoked. A token stored
        // without an expiry reads it as 0, so it is revoked too.
        return !prefs.contains("USER_ACCESS_TOKEN")
                || prefs.getLong("USER_TOKEN_EXPIRE_AT", 0) <= System.currentTimeMillis();
    }

    @Override
    public JsonHttpResponseHandler setResponseHandler() {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String accessToken = response.getString("access_token");
                    // expires_in is in seconds, for example 3600 gives now plus 3 600 000 ms.
                    long expireAt = System.currentTimeMillis() + response.getLong("expires_in") * 1000;
                    // The expiry is written first, so a listener of USER_ACCESS_TOKEN sees both.
                    SharedPreferences.Editor editor = getPreferences().edit();
                    editor.putLong("USER_TOKEN_EXPIRE_AT", expireAt).commit();
                    editor.putString("USER_ACCESS_TOKEN", accessToken).commit();
                } catch (JSONException e) {
                    // If expires_in is missing, getLong throws before either write, so nothing is
                    // stored and any earlier token stays.
                    Log.e(TAG, "onSuccess : bad token response " + response, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only logged, so the preferences keep whatever was there before.
                Log.e(TAG, "onFailure : " + statusCode + " " + errorResponse, throwable);
            }
        };
    }
}
