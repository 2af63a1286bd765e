/*
 * Base RecyclerView holder that stores its adapter position and then lets subclasses refresh.
 */
package com.weather.today.forecast.channel.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
	
	private int position;

	public BaseViewHolder(View itemView) {
		super(itemView);
	}
	
	protected abstract void update();
	
	/**
	 * The position is stored before update runs, so update can read the new value.
	 */
	public void bind(int position) {
		this.position = position;
		update();
	}

}
