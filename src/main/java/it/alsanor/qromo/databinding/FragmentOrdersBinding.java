/*
 * Gives typed access to the fragment_orders layout: a progress bar, a frame for the QR scanner and
 * a WebView. inflate builds the layout detached and then calls bind, which resolves the three
 * children in order and stops at the first one missing.
 */
package it.alsanor.qromo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.alsanor.qromo.R;

public final class FragmentOrdersBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final ProgressBar progressBarWebView;

    public final FrameLayout qrScannerContainer;

    public final WebView webViewOrders;

    private FragmentOrdersBinding(ConstraintLayout rootView, ProgressBar progressBarWebView,
                                  FrameLayout qrScannerContainer, WebView webViewOrders) {
        this.rootView = rootView;
        this.progressBarWebView = progressBarWebView;
        this.qrScannerContainer = qrScannerContainer;
        this.webViewOrders = webViewOrders;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FragmentOrdersBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentOrdersBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                boolean attachToParent) {
        // Inflating without attaching keeps root as the layout's own root, which bind casts to
        // ConstraintLayout; the view is added to parent by hand only when asked, so parent may be
        // null only when attachToParent is false.
        View root = inflater.inflate(R.layout.fragment_orders, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentOrdersBinding bind(View rootView) {
        int id;
        // Lookups run in a fixed order, so when several views are absent the error names the first
        // of progressBarWebView, qrScannerContainer and webViewOrders.
        missingId:
        {
            id = R.id.progressBarWebView;
            ProgressBar progressBarWebView = (ProgressBar)ViewBindings.findChildViewById(rootView, id);
            if (progressBarWebView == null) {
                break missingId;
            }

            id = R.id.qrScannerContainer;
            FrameLayout qrScannerContainer = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
            if (qrScannerContainer == null) {
                break missingId;
            }

            id = R.id.webViewOrders;
            WebView webViewOrders = (WebView)ViewBindings.findChildViewById(rootView, id);
            if (webViewOrders == null) {
                break missingId;
            }

            // The root cast happens only after every child is found, so a wrong root type surfaces
            // as ClassCastException, not as a missing id.
            return new FragmentOrdersBinding((ConstraintLayout) rootView, progressBarWebView,
                    qrScannerContainer, webViewOrders);
        }
        // getResourceName turns the numeric id into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
