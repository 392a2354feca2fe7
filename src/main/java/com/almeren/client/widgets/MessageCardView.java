package com.almeren.client.widgets;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.almeren.client.charity.R;

public class MessageCardView extends CardView {

    public float buttonWeight = 1;
    public int buttonMargin = 0;

    public MessageCardView(Context context) {
        super(context);
        init();
    }

    public MessageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates message_card into this card. It then records the action button's weight and left
     * margin as set in the layout. The button's parent must be a LinearLayout or the cast throws.
     */
    private void init() {
        inflate(getContext(), R.layout.message_card, this);

        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) findViewById(R.id.message_action_button).getLayoutParams();
        buttonWeight = buttonParams.weight;
        buttonMargin = buttonParams.leftMargin;
    }
}
