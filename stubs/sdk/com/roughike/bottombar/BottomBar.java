/*
 * Builds one TextView per tab element of the bb_tabXmlResource XML, dims unselected tabs to 0.7
 * alpha, and reports selection changes by the tab's view id.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BottomBar (com.roughike:bottom-bar), which the Maven registry does not serve: a row of
 * tabs read from the XML resource named by the bb_tabXmlResource attribute (&lt;tab id="..." title="..."/&gt;),
 * with only the members the app calls.
 */
public class BottomBar extends LinearLayout {

    private final List<TextView> tabs = new ArrayList<>();
    private int currentTabPosition = -1;
    private OnTabSelectListener onTabSelectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) {
                addTabsFrom(attrs.getAttributeResourceValue(i, 0));
            }
        }
    }

    private void addTabsFrom(int xmlRes) {
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                TextView tab = new TextView(getContext());
                tab.setId(parser.getAttributeResourceValue(null, "id", NO_ID));
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                tab.setText(titleRes != 0 ? getResources().getString(titleRes) : parser.getAttributeValue(null, "title"));
                tab.setTextColor(Color.WHITE);
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(0, 24, 0, 24);
                tab.setAlpha(0.7f);
                final int position = tabs.size();
                tab.setOnClickListener(view -> selectTabAtPosition(position));
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                tabs.add(tab);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad BottomBar tab resource", e);
        }
        if (!tabs.isEmpty()) {
            currentTabPosition = 0;
            tabs.get(0).setAlpha(1f);
        }
    }

    /**
     * Here the listener is only stored and hears later changes only; the library's BottomBar by
     * default calls it at once with the current tab.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    public int findPositionForTabWithId(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId() == tabId) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the tab and tells the listener when the selection changes. */
    public void selectTabAtPosition(int position) {
        if (position < 0 || position >= tabs.size() || position == currentTabPosition) {
            return;
        }
        if (currentTabPosition >= 0) {
            tabs.get(currentTabPosition).setAlpha(0.7f);
        }
        currentTabPosition = position;
        tabs.get(position).setAlpha(1f);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tabs.get(position).getId());
        }
    }
}
