/*
 * Binds the presentation_second_screen layout, giving typed fields for its progress bar and
 * WebView. inflate builds the layout without attaching, optionally adds it to parent, and
 * delegates to bind. bind resolves both children and throws with the resource name of the first
 * missing one.
 */
package it.alsanor.qromo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.alsanor.qromo.R;

public final class PresentationSecondScreenBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final ProgressBar progressBarSecondScreen;

    public final WebView webViewSecondScreen;

    private PresentationSecondScreenBinding(ConstraintLayout rootView,
                                            ProgressBar progressBarSecondScreen,
                                            WebView webViewSecondScreen) {
        this.rootView = rootView;
        this.progressBarSecondScreen = progressBarSecondScreen;
        this.webViewSecondScreen = webViewSecondScreen;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static PresentationSecondScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PresentationSecondScreenBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                          boolean attachToParent) {
        // Passing false here and adding the view afterwards means root is always the layout root
        // that bind expects, whatever parent is.
        View root = inflater.inflate(R.layout.presentation_second_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PresentationSecondScreenBinding bind(View rootView) {
        int id;
        // id is set before each lookup so that, on a break, it names the view that was not found;
        // when both are present the block ends in a return instead.
        missingId:
        {
            id = R.id.progressBarSecondScreen;
            ProgressBar progressBarSecondScreen = (ProgressBar)ViewBindings.findChildViewById(rootView, id);
            if (progressBarSecondScreen == null) {
                break missingId;
            }

            id = R.id.webViewSecondScreen;
            WebView webViewSecondScreen = (WebView)ViewBindings.findChildViewById(rootView, id);
            if (webViewSecondScreen == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout only here, after both children are found.
            return new PresentationSecondScreenBinding((ConstraintLayout) rootView,
                    progressBarSecondScreen, webViewSecondScreen);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException signals the missing view and carries its full resource name, such
        // as one ending in id/webViewSecondScreen.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
