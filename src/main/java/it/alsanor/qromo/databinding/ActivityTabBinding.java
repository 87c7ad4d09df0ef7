/*
 * Wraps the views of the activity_tab layout so callers get typed references instead of repeated
 * lookups. inflate creates the layout, attaches it to the parent if asked, then hands the root to
 * bind. bind looks up each required child by id and fails with the name of the first one that is
 * absent. The root itself doubles as the container field, so it must be a ConstraintLayout.
 */
package it.alsanor.qromo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.alsanor.qromo.R;

public final class ActivityTabBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final TextView batteryIndicator;

    public final TextView clockIndicator;

    public final ConstraintLayout container;

    public final FragmentContainerView fragmentContainerView;

    public final FrameLayout statusBarOverlay;

    private ActivityTabBinding(ConstraintLayout rootView, TextView batteryIndicator,
                               TextView clockIndicator, ConstraintLayout container,
                               FragmentContainerView fragmentContainerView,
                               FrameLayout statusBarOverlay) {
        this.rootView = rootView;
        this.batteryIndicator = batteryIndicator;
        this.clockIndicator = clockIndicator;
        this.container = container;
        this.fragmentContainerView = fragmentContainerView;
        this.statusBarOverlay = statusBarOverlay;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityTabBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityTabBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                             boolean attachToParent) {
        // Inflating with attachToParent false and adding the view afterwards means bind always
        // receives the layout root rather than the parent; parent may be null only when
        // attachToParent is false.
        View root = inflater.inflate(R.layout.activity_tab, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityTabBinding bind(View rootView) {
        int id;
        // The labelled block lets each failed lookup break out with id still holding the id it
        // searched for, which the message below turns into a resource name.
        missingId:
        {
            id = R.id.batteryIndicator;
            TextView batteryIndicator = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (batteryIndicator == null) {
                break missingId;
            }

            id = R.id.clockIndicator;
            TextView clockIndicator = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (clockIndicator == null) {
                break missingId;
            }

            // container is not looked up: the root view is cast and stored as both rootView and
            // container, so a root that is not a ConstraintLayout throws ClassCastException here.
            ConstraintLayout container = (ConstraintLayout) rootView;

            id = R.id.fragment_container_view;
            FragmentContainerView fragmentContainerView = (FragmentContainerView)ViewBindings.findChildViewById(rootView, id);
            if (fragmentContainerView == null) {
                break missingId;
            }

            id = R.id.statusBarOverlay;
            FrameLayout statusBarOverlay = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
            if (statusBarOverlay == null) {
                break missingId;
            }

            return new ActivityTabBinding((ConstraintLayout) rootView, batteryIndicator,
                    clockIndicator, container, fragmentContainerView, statusBarOverlay);
        }
        // Reached only through a break, after a required child came back null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
