/*
 * Binds a RadarActivity to its layout. The constructor looks up each required view in the source
 * hierarchy, casts it, and stores it in the activity's fields. It also attaches click listeners
 * that forward taps to the activity's handler methods. unbind reverses this: it nulls every bound
 * activity field and removes the six click listeners. The constructor must run first, and unbind
 * may run only once per binding.
 */
package com.weather.today.forecast.channel.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bisoft.live.weather.R;

public class RadarActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind. A null value means the bindings were already
     * released.
     */
    private RadarActivity target;

    /**
     * The clickable views are kept here, apart from the activity's fields, so unbind can still
     * reach them to remove listeners after it has nulled the activity fields.
     */
    private View viewBtnBackRadar;
    private View viewBtnRadarGift;
    private View viewIvDropMenu;
    private View viewIvCloseRadar;
    private View viewBtnDropMenuRadar;
    private View viewBtnRadarReload;

    public RadarActivity_ViewBinding(final RadarActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent from the layout, and the message includes
        // this description. A layout that drops one of these views therefore fails as soon as
        // binding starts.
        view = Utils.findRequiredView(source, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
        // castView checks that the found view is a LinearLayout and fails with the field
        // description if the type does not match.
        target.btnBackRadar = Utils.castView(view, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
        viewBtnBackRadar = view;
        // The debouncing listener ignores taps that arrive in quick succession, so one burst of
        // taps triggers onBack once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBack();
            }
        });
        // Views with no click handler are found and cast in one call, and no reference is kept
        // here for unbind.
        target.tvAddressRadar = Utils.findRequiredViewAsType(source, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        viewIvDropMenu = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowMenuRadarOverlayType();
            }
        });
        // btnDropMenuRadar, ivDropMenu and ivCloseRadar all call onShowMenuRadarOverlayType.
        view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        viewIvCloseRadar = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowMenuRadarOverlayType();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar' and method 'onShowMenuRadarOverlayType'");
        target.btnDropMenuRadar = Utils.castView(view, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
        viewBtnDropMenuRadar = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowMenuRadarOverlayType();
            }
        });
        target.viewTitleRadar = Utils.findRequiredViewAsType(source, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
        // The web view, progress bar and progress label are bound only as fields. Any loading
        // behaviour belongs to the activity.
        target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
        // Reload and gift get their own handlers, separate from the three views that open the
        // overlay menu.
        view = Utils.findRequiredView(source, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
        target.btnRadarReload = Utils.castView(view, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
        viewBtnRadarReload = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReload();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
        target.btnRadarGift = Utils.castView(view, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
        viewBtnRadarGift = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowGift();
            }
        });
        // The last three containers are plain fields with no listeners, so unbind only nulls them.
        target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        target.rlContentRadar = Utils.findRequiredViewAsType(source, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
        target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        RadarActivity target = this.target;
        // Calling unbind a second time throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The field is cleared before any other work, so a later call hits the check above.
        this.target = null;

        target.btnBackRadar = null;
        target.tvAddressRadar = null;
        target.tvTypeRadar = null;
        target.ivDropMenu = null;
        target.ivCloseRadar = null;
        target.btnDropMenuRadar = null;
        target.viewTitleRadar = null;
        target.webViewRadar = null;
        target.progressBar = null;
        target.tvProgress = null;
        target.rlProgress = null;
        target.btnRadarReload = null;
        target.btnRadarGift = null;
        target.frDropMenuRadar = null;
        target.rlContentRadar = null;
        target.llAdsRadar = null;

        // The anonymous listeners capture the activity. Removing them stops these views from
        // keeping the activity reachable after unbind.
        viewBtnBackRadar.setOnClickListener(null);
        viewBtnBackRadar = null;
        viewIvDropMenu.setOnClickListener(null);
        viewIvDropMenu = null;
        viewIvCloseRadar.setOnClickListener(null);
        viewIvCloseRadar = null;
        viewBtnDropMenuRadar.setOnClickListener(null);
        viewBtnDropMenuRadar = null;
        viewBtnRadarReload.setOnClickListener(null);
        viewBtnRadarReload = null;
        viewBtnRadarGift.setOnClickListener(null);
        viewBtnRadarGift = null;
    }
}
