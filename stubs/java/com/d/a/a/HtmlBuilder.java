// Stand-in for the HTML builder library the code calls in this package: writes HTML text for Html.fromHtml.
package com.d.a.a;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();

    /** Opens a font tag; set its attributes and text on the returned font, then close it. */
    public Font font() {
        return new Font(this);
    }

    /** Opens a bold tag; toString() closes it if nothing else did. */
    public HtmlBuilder bold() {
        html.append("<b>");
        openTags.push("b");
        return this;
    }

    /** Appends text, escaped for HTML. */
    public HtmlBuilder text(String text) {
        html.append(TextUtils.htmlEncode(text == null ? "" : text));
        return this;
    }

    /** The HTML written so far, with every tag still open closed. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(html);
        for (String tag : openTags) {
            out.append("</").append(tag).append('>');
        }
        return out.toString();
    }

    /** A font element: its attributes are written once text or the closing tag follows. */
    public static class Font {
        private final HtmlBuilder builder;
        private final StringBuilder body = new StringBuilder();
        private String color;

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        /** Sets the colour, as #RRGGBB. */
        public Font color(int color) {
            this.color = String.format(Locale.US, "#%06X", color & 0xFFFFFF);
            return this;
        }

        /** Appends text inside the font, escaped for HTML. */
        public Font text(String text) {
            body.append(TextUtils.htmlEncode(text == null ? "" : text));
            return this;
        }

        /** Writes the font element into its builder and returns the builder. */
        public HtmlBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(" color=\"").append(color).append('"');
            }
            builder.html.append('>').append(body).append("</font>");
            return builder;
        }
    }
}
