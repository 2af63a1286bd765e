/*
 * Shows one guide step: its description in a TextView and its drawable loaded into an image view
 * through Glide. newInstance stores the step in the arguments under "widgetGuide", onCreate reads
 * it back, and onViewCreated fills the views from it. Because the step comes from the arguments, a
 * page the framework recreates shows the same step again. The view fields are bound in
 * onCreateView and cleared in onDestroyView.
 */
package com.weather.today.forecast.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bisoft.live.weather.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    Unbinder unbinder;
    private GuideStep guideStep;

    public static PagerWidgetGuideItem newInstance(GuideStep guideStep) {
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putParcelable("widgetGuide", guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always sets arguments, so guideStep is filled before onViewCreated reads it.
        if (getArguments() != null) {
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreate runs before onViewCreated, so guideStep is already read from the arguments
        // here.
        tvStepDescription.setText(guideStep.text);
        loadImage(getContext(), guideStep.imageRes, ivStepOfGuide);
    }

    /**
     * resourceStep is passed both as the source and as the placeholder; load errors are only logged,
     * leaving the description shown.
     */
    public void loadImage(Context context, int resourceStep, ImageView imageView) {
        // Integer.valueOf makes Glide treat the value as a resource id, and fitCenter scales the
        // image to fit inside the view.
        try {
            Glide.with(context)
                    .load(Integer.valueOf(resourceStep))
                    .fitCenter()
                    .placeholder(resourceStep)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding here nulls the bound views once the view is torn down.
        unbinder.unbind();
    }


}
