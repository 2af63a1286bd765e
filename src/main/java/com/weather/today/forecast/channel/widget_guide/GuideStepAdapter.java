package com.weather.today.forecast.channel.widget_guide;

import androidx.e.a.d;
import androidx.e.a.i;
import androidx.e.a.n;

import java.util.List;

public class GuideStepAdapter extends n {
    List<GuideStep> steps;

    /**
     * Keeps the caller's list, not a copy, so the page count follows later changes to it.
     */
    public GuideStepAdapter(i fm, List<GuideStep> guideSteps) {
        super(fm);
        steps = guideSteps;
    }

    @Override
    public d a(int position) {
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int b() {
        return steps.size();
    }
}
