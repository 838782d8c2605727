/*
 * Callback pair for HBDownloadFont, keyed by the given font type.
 */
package com.zenmevio.app.operations;

import android.graphics.Typeface;

public interface HBDownloadFontDelegate {
    void onSuccessDownloadFont(Typeface font, int type);

    void onFailureDownloadFont(int type);
}
