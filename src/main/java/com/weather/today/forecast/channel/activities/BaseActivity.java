/*
 * Hides the soft keyboard when a touch is released outside the focused text field. Forwards
 * activity results to every attached fragment and keeps a static reference to the activity last
 * created or resumed. The back key finishes through finishOnce, whose flag allows one superclass
 * finish until onStop clears it. The network and Volley callbacks are empty defaults for
 * subclasses to override.
 */
package com.weather.today.forecast.channel.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherListener;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherListener {
    /**
     * Set by finishOnce and cleared in onStop; while it is set, further finishOnce calls do
     * nothing.
     */
    private boolean finishing = false;
    /**
     * Shared by every subclass; holds whichever activity last ran onCreate or onResume.
     */
    private static BaseActivity current;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        // Hide the keyboard when a touch ends outside the focused text field
        if (v instanceof EditText && getCurrentFocus() != null) {
            // Focus is read again after dispatch because the touch itself may have moved it or
            // cleared it.
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinate space of the view's left and top
            // values. Example: a view with left 20 whose screen x is 50, touched at rawX 100,
            // gives x = 100 + 20 - 50 = 70, which is then compared with left and right.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP &&
                    (x < w.getLeft() || x >= w.getRight()
                            || y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Any failure here is swallowed, including focus having gone null.
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignore) {
                }
            }
        }
        return ret;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed up, so the superclass restores nothing from it.
        super.onCreate(null);
        current = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }


    /**
     * Empty defaults; SettingActivity overrides onSuccess.
     */
    @Override
    public void onError(RequestType requestType, int errorType, String reason) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each non-null fragment gets the result before the superclass does. An exception
            // stops forwarding to the remaining fragments, but the super call still runs.
            for (Fragment frag : getSupportFragmentManager().getFragments()
                    ) {
                if (frag != null)
                    frag.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignore) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Clears the guard so a later finishOnce can finish again.
        finishing = false;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning false reports the key as unhandled after finish has been requested.
                finishOnce();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public static BaseActivity getCurrent() {
        return current;
    }

    protected synchronized void finishOnce() {
        if (finishing) {
            return;
        }
        finishing = true;
        super.finish();
    }

    public Context getContext() {
        return this;
    }
}
