package com.pili.pldroid.playerdemo.media.ext;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Chained view lookups: id(int) selects a view of the activity, or of the given layout, and the
 * other calls act on it. A view the layout does not hold is skipped.
 */
public class LayoutQuery {
    private final Activity activity;
    private final View root;
    private View view;

    public LayoutQuery(Activity activity) {
        this(activity, null);
    }

    public LayoutQuery(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    public LayoutQuery id(int id) {
        view = root != null ? root.findViewById(id) : activity.findViewById(id);
        return this;
    }

    public LayoutQuery image(int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
        return this;
    }

    public LayoutQuery text(String text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        return this;
    }

    public LayoutQuery visible() {
        return visibility(View.VISIBLE);
    }

    public LayoutQuery gone() {
        return visibility(View.GONE);
    }

    private LayoutQuery visibility(int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
        return this;
    }
}
