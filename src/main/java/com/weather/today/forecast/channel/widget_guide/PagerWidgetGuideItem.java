package com.weather.today.forecast.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.e.a.d;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bisoft.live.weather.R;
import com.c.a.e_2;
import com.c.a.g_2;
import com.utility.DebugLog;

/**
 * One pager page; its step arrives as a Parcelable argument under the key "widgetGuide".
 */
public class PagerWidgetGuideItem extends d {
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    Unbinder unbinder;
    private GuideStep guideStep;

    public static PagerWidgetGuideItem newInstance(GuideStep guideStep) {
        Bundle args = new Bundle();
        args.putParcelable("widgetGuide", guideStep);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // guideStep stays null without arguments, and the view setup dereferences it, so pages
        // must come from newInstance.
        if (j() != null) {
            guideStep = j().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        tvStepDescription.setText(guideStep.text);
        loadImage(l(), guideStep.imageRes, ivStepOfGuide);
    }

    /**
     * resourceStep is passed both as the source and to a(int); load errors are only logged,
     * leaving the description shown.
     */
    public void loadImage(Context context, int resourceStep, ImageView imageView) {
        try {
            e_2.b(context)
                    .a(Integer.valueOf(resourceStep))
                    .d()
                    .a(resourceStep)
                    .a(g_2.IMMEDIATE)
                    .a(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void f() {
        super.f();
        unbinder.unbind();
    }


}
