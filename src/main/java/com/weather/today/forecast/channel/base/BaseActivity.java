/*
 * Base activity for screens. On creation it builds a loading dialog and registers itself with the
 * refresh and unit listener managers. On destruction it dismisses its dialogs and unregisters from
 * both managers. In between, it forwards activity results to its fragments and hides the soft
 * keyboard when a touch ends outside a focused text field.
 */
package com.weather.today.forecast.channel.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.weather.listeners.refresh.WeatherRefreshListener;
import com.weather.today.forecast.channel.weather.listeners.unit.WeatherUnitListener;
import com.weather.today.forecast.channel.weather.manager.RefreshListenerManager;
import com.weather.today.forecast.channel.weather.manager.UnitListenerManager;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements
		BaseView, WeatherRefreshListener,
		WeatherUnitListener {
	
	// Hides the soft keyboard when a touch ends outside the focused EditText
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Focus is read before dispatching because the dispatch itself can move focus; the bounds
	    // test below then uses the focus as it stands after dispatch.
	    View v = getCurrentFocus();
	    boolean ret = super.dispatchTouchEvent(ev);
	    if (v instanceof EditText) {
	        View w = getCurrentFocus();
	        int scrcoords[] = new int[2];
	        w.getLocationOnScreen(scrcoords);
	        // Converts the raw screen coordinate into the focused view's parent frame so it can be
	        // compared with getLeft and getRight. Example: view left 20, drawn at screen x 120,
	        // touch at raw x 50 gives 50 + 20 - 120 = -50, which is left of 20 and so outside.
	        float x = ev.getRawX() + w.getLeft() - scrcoords[0];
	        float y = ev.getRawY() + w.getTop() - scrcoords[1];
	        if (ev.getAction() == MotionEvent.ACTION_UP
	                && (x < w.getLeft() || x >= w.getRight()
	                || y < w.getTop() || y > w.getBottom())) {
	            try{
	                InputMethodManager imm = (InputMethodManager) this
	                        .getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(
	                        this.getWindow().getCurrentFocus().getWindowToken(),
	                        0);
	            }catch (Exception e){
	            }
	        }
	    }
	    return ret;
	}	
	
	private MaterialDialog materialDialog;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createMaterialDialog();
		RefreshListenerManager.register(this);
		UnitListenerManager.register(this);
	}
	
	// for fragment on activity result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Each non-null fragment gets the result before the activity's own handling, so results
	    // for requests started from a fragment still reach it.
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    List<Fragment> fragmentList = fragmentManager.getFragments();
	 
	    for (Fragment fragment : fragmentList)
	    {
	        if (fragment != null)
	            fragment.onActivityResult(requestCode, resultCode, data);
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void createMaterialDialog(){
		materialDialog=WeatherUtils.createLoadingDialog(this);
	}
	
	/**
	 * Empty hook; BaseLayout calls it from its constructor when its context is this activity.
	 */
	public void onReady() {
	}
	
	public void dismissProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	public void dismissMaterialDialog(){
		if(materialDialog != null && materialDialog.isShowing()){
			try {
				materialDialog.dismiss();
			} catch (Exception e) {}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dialogs are dismissed before their references are cleared, and both unregistrations
		// mirror the registrations made in onCreate.
		dismissProgressDialog();
		dismissMaterialDialog();
		materialDialog = null;
		progressDialog = null;
		RefreshListenerManager.unregister(this);
		UnitListenerManager.unregister(this);
		super.onDestroy();
	}
	
}
