/*
 * Inflates layout activity_report and binds its single WebView, through which Activity_Report sets
 * up and loads its page.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.brariro.ezmobileandroid.R;

/**
 * View binding of layout activity_report, written by hand.
 */
public final class ActivityReportBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final WebView webView;

    public ActivityReportBinding(LinearLayout root, WebView webView) {
        this.rootView = root;
        this.webView = webView;
    }

    public static ActivityReportBinding inflate(LayoutInflater inflater) {
        // The layout's root must be a LinearLayout or this cast throws.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.activity_report, null, false);
        // A layout without report_webview leaves webView null, and Activity_Report's first
        // settings access then throws.
        return new ActivityReportBinding(root, root.findViewById(R.id.report_webview));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
