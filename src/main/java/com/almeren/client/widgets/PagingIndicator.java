/*
 * Row of child images used as page dots; setSelectedIndex moves the selected dot drawable from the
 * previous child to the new one.
 */
package com.almeren.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almeren.client.charity.R;

public class PagingIndicator extends LinearLayout {

    /**
     * Starts at 0, but no drawable is set until the first setSelectedIndex call.
     */
    private int selected = 0;

    public PagingIndicator(Context context) {
        super(context);
    }


    public PagingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagingIndicator(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setSelectedIndex(int nextSelectedIndex) {
        // Valid indexes are 0 to childCount - 1, and every child must be an ImageView; with 3
        // children, 3 throws, and with none every index throws.
        if (nextSelectedIndex < 0 || nextSelectedIndex >= getChildCount()) {
            throw new IllegalArgumentException("Argument 'index' must be between 0 and " + (getChildCount() - 1) + ", inclusive.");
        }

        ((ImageView)getChildAt(selected)).setImageResource(R.drawable.dot_unselected);
        selected = nextSelectedIndex;
        ((ImageView)getChildAt(selected)).setImageResource(R.drawable.dot_selected);
    }
}
