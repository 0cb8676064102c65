/*
 * Wraps loading one fixed URL into the report screen's WebView as a Runnable, so the load can be
 * posted and run later.
 */
package app.activity;

import com.brariro.ezmobileandroid.Activity_Report;

public final class LoadUrlRunnable implements Runnable {
    public final Activity_Report activity;
    public final String url;

    public LoadUrlRunnable(Activity_Report activity, String url) {
        this.url = url;
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.binding.webView.loadUrl(url);
    }
}
