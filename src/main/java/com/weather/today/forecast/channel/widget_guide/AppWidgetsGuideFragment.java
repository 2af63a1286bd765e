/*
 * Shows four guide steps, each a text string with a drawable, as pages in a ViewPager with a
 * circle indicator under them, plus a next button whose label and icon change on the last page.
 * onCreateView inflates the layout and binds its views, and onViewCreated then builds the step
 * list, gives that same list object to GuideStepAdapter and links the indicator to the pager. A
 * page listener keeps the button in step with the current page. The button moves forward one page,
 * or on the last page sends a back press to the activity.
 */
package com.weather.today.forecast.channel.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    /**
     * These view fields are filled by the binding in onCreateView and set back to null by unbind
     * in onDestroyView, so they are valid only between those two calls.
     */
    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;
    /**
     * The adapter keeps this same list object, so its getCount and getItem read these entries
     * directly.
     */
    private List<GuideStep> guideSteps = new ArrayList<>();
    private GuideStepAdapter adapter;
    private Unbinder unbinder;
    private Context context;

    /**
     * The arguments bundle is empty; the fragment needs no input to build its steps.
     */
    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // The Unbinder is kept so onDestroyView can clear the view fields and the click listeners.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        // The list is filled before the adapter is created, so the pager's first count is four
        // pages.
        addGuideSteps();
        adapter = new GuideStepAdapter(getChildFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(adapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // The page listener is only added below, so the label for the first page (index 0) is set
        // here directly.
        updateNextButton(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                updateNextButton(i);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void addGuideSteps() {
        // Clearing first stops a second onViewCreated, after the view is rebuilt, from appending
        // duplicates: without it the list would grow from four steps to eight.
        guideSteps.clear();
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    private void updateNextButton(int pos) {
        // With four steps the last index is 3, so page 3 shows the "got it" text with a check
        // icon, and pages 0 to 2 show the next text with an arrow.
        if (pos == guideSteps.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick({R.id.ll_next_page})
    void onNextGuide() {
        // On the last page the click closes through getActivity().onBackPressed(), so the index never moves
        // past size() - 1.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        } else {
            // For example, from page 1 the click selects page 2, and the page listener then
            // updates the button.
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    @OnClick({R.id.rl_container})
    void fakeClick() {
        // Intentionally empty.
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the bound views; a second unbind on the same binding throws
        // IllegalStateException.
        unbinder.unbind();
    }
}
