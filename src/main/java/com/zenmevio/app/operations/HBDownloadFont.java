/*
 * Downloads one font file through the shared HBOperation client and reports back to its delegate.
 * On success, the file the handler saved is loaded as a Typeface; on failure, only the type is
 * passed on. The type is how the delegate tells apart several downloads running at once.
 */
package com.zenmevio.app.operations;

import android.content.Context;
import android.graphics.Typeface;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Downloads one font file into the cache and hands the Typeface, or the failure, to the delegate
 * with the font's type.
 */
public class HBDownloadFont {
    private Context context;
    private String url;
    /**
     * Never read here; it is only echoed back to the delegate to identify the download.
     */
    private int type;
    private HBDownloadFontDelegate delegate;

    public HBDownloadFont(Context context, String url, int type, HBDownloadFontDelegate delegate) {
        this.context = context;
        this.url = url;
        this.type = type;
        this.delegate = delegate;
    }

    public void download() {
        HBOperation.client.get(context, url, new FileAsyncHttpResponseHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                delegate.onSuccessDownloadFont(Typeface.createFromFile(file), type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                delegate.onFailureDownloadFont(type);
            }
        });
    }
}
