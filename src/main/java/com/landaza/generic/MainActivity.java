/*
 * Shows a single text view and asks DnsManager for the URL stored under SERVER_URL, writing either
 * the URL or the failure message into that view.
 */
package com.landaza.generic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView textView = new TextView(this);
        setContentView(textView);
        // textView is final so the anonymous callback can capture it and write to it.
        DnsManager.getInstance().findUrlFromDns(this, DnsManager.SERVER_URL, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                textView.setText(url);
            }

            @Override
            public void onError(String message, int code) {
                textView.setText(message);
            }
        });
    }
}
