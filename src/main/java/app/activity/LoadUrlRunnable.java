package app.activity;

import android.webkit.WebView;

import com.brariro.ezmobileandroid.Activity_Report;

import app.databinding.ActivityReportBinding;

/**
 * Loads a URL into the report screen's WebView when run, e.g. when posted to a handler.
 */
public final class LoadUrlRunnable implements Runnable {
    public final Activity_Report activity;
    public final String url;

    public LoadUrlRunnable(Activity_Report activity, String url) {
        this.url = url;
        this.activity = activity;
    }
    @Override
    public final void run() {
        Activity_Report reportActivity = activity;
        String str = url;
        // The binding is read at run time, not at construction, so it must be set by the time this
        // runs.
        ActivityReportBinding binding = reportActivity.binding;
        WebView webView = binding.webView;
        webView.loadUrl(str);
    }
}
