/*
 * Holds a resource id, a label and an order number, all set by the constructor.
 */
package com.weather.today.forecast.channel.widget_guide;

public class GuideStepResource {
    public int resId;
    public int order;
    public String label;

    public GuideStepResource(int resId, String label, int order) {
        this.resId = resId;
        this.order = order;
        this.label = label;
    }
}
