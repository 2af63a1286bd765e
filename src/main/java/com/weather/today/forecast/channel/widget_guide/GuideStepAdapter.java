/*
 * Gives the ViewPager one PagerWidgetGuideItem page per GuideStep. The page count is the size of
 * the shared list, and each page fragment is built from its step.
 */
package com.weather.today.forecast.channel.widget_guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuideStepAdapter extends FragmentStatePagerAdapter {
    List<GuideStep> steps;

    public GuideStepAdapter(FragmentManager fm, List<GuideStep> guideSteps) {
        super(fm);
        steps = guideSteps;
    }

    @Override
    public Fragment getItem(int position) {
        // A new page fragment is made each time the pager asks for one at this index.
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int getCount() {
        return steps.size();
    }
}
