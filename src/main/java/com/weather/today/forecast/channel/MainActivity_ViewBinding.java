/*
 * Links MainActivity's mProgressLoading to the progress_loading view found under the given root,
 * and keeps the activity only until unbind releases it.
 */
package com.weather.today.forecast.channel;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bisoft.live.weather.R;

/**
 * Binds the loading overlay of activity_home to MainActivity; unbind nulls it and throws if called
 * twice.
 */
public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The activity was copied to a local first, so its field can still be cleared after this
        // reference is dropped.
        this.target = null;

        target.mProgressLoading = null;
    }
}
