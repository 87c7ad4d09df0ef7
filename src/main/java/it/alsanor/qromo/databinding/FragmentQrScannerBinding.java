/*
 * Binds the fragment_qr_scanner layout, whose FrameLayout root holds a camera PreviewView, a
 * QrScannerOverlayView, an instruction text and a close button. inflate creates the layout
 * detached, attaches it if asked, and passes it to bind. bind resolves each child by id and either
 * returns a binding holding all four or throws naming the first missing id.
 */
package it.alsanor.qromo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.alsanor.qromo.R;
import it.alsanor.qromo.ui.QrScannerOverlayView;

public final class FragmentQrScannerBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final ImageButton btnClose;

    public final QrScannerOverlayView overlayView;

    public final PreviewView previewView;

    public final TextView txtInstruction;

    private FragmentQrScannerBinding(FrameLayout rootView, ImageButton btnClose,
                                     QrScannerOverlayView overlayView, PreviewView previewView,
                                     TextView txtInstruction) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.overlayView = overlayView;
        this.previewView = previewView;
        this.txtInstruction = txtInstruction;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentQrScannerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentQrScannerBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent) {
        // parent is dereferenced only when attachToParent is true; the one-argument inflate passes
        // null with false, leaving the view unattached for the caller to place.
        View root = inflater.inflate(R.layout.fragment_qr_scanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentQrScannerBinding bind(View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id left set to the view being sought,
        // so one error path serves all four checks; the order btnClose, overlayView, previewView,
        // txtInstruction decides which id is reported.
        missingId:
        {
            id = R.id.btnClose;
            ImageButton btnClose = (ImageButton)ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.overlayView;
            // The cast to the app's own overlay class throws ClassCastException if a view with
            // this id has another type, a case the null check does not cover.
            QrScannerOverlayView overlayView = (QrScannerOverlayView)ViewBindings.findChildViewById(rootView, id);
            if (overlayView == null) {
                break missingId;
            }

            id = R.id.previewView;
            PreviewView previewView = (PreviewView)ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.txtInstruction;
            TextView txtInstruction = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (txtInstruction == null) {
                break missingId;
            }

            // The root must be a FrameLayout, matching the type getRoot returns.
            return new FragmentQrScannerBinding((FrameLayout) rootView, btnClose, overlayView,
                    previewView, txtInstruction);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
