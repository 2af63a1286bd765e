/*
 * Base FrameLayout that, when created with a BaseActivity context, keeps that activity and
 * notifies it through onReady.
 */
package com.weather.today.forecast.channel.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseLayout extends FrameLayout implements ViewContract {
	
	protected abstract void setup();
	private BaseActivity baseActivity;
	
	public BaseLayout(Context context) {
		super(context);
		attachActivity(context);
	}
	
	/**
	 * For any other context type the activity stays null, so getBaseActivity can return null.
	 */
	private void attachActivity(Context context){
		if(context instanceof BaseActivity){
			baseActivity = (BaseActivity) context;
			baseActivity.onReady();
		}
	}
	
	public BaseActivity getBaseActivity() {
		return baseActivity;
	}
	
}
