/*
 * Card that inflates the message card layout into itself and shows one Message in it. init, run by
 * every constructor, records the action button's starting layout weight and left margin;
 * loadMessage fills the texts and image and, depending on the dismiss text, hides the dismiss
 * button or restores those recorded values. Click handling is left to callers through the two
 * setters.
 */
package com.almeren.client.widgets;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almeren.client.charity.R;
import com.almeren.client.messaging.Message;

public class MessageCardView extends CardView {

    /**
     * Set by init from the inflated layout; changing them changes what loadMessage restores.
     */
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

    private void init() {
        inflate(getContext(), R.layout.message_card, this);

        // The cast requires the action button's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) findViewById(R.id.message_action_button).getLayoutParams();
        buttonWeight = buttonParams.weight;
        buttonMargin = buttonParams.leftMargin;
    }

    /**
     * Shows the message's texts and local image. A message without dismiss text hides the dismiss
     * button, and the action button takes the whole row; with one, the recorded layout comes back.
     */
    public void loadMessage(Message message) {
        // A null message leaves whatever was shown before.
        if (message == null) {
            return;
        }
        ((TextView) findViewById(R.id.message_title)).setText(message.getTitle());
        ((TextView) findViewById(R.id.message_content)).setText(message.getContent());
        ((Button) findViewById(R.id.message_action_button)).setText(message.getActionButtonTitle());

        ImageView image = (ImageView) findViewById(R.id.message_image);
        // The id is a resource id; with none the image is GONE and takes no space.
        if (message.getLocalImageId() != null) {
            image.setImageResource(message.getLocalImageId());
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }

        Button dismissButton = (Button) findViewById(R.id.message_dismiss_button);
        View actionButton = findViewById(R.id.message_action_button);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
        if (TextUtils.isEmpty(message.getDismissButtonTitle())) {
            dismissButton.setVisibility(View.GONE);
            buttonParams.leftMargin = 0;
        } else {
            dismissButton.setText(message.getDismissButtonTitle());
            dismissButton.setVisibility(View.VISIBLE);
            // Restoring the recorded values lets a reused card regain its spacing after showing a
            // message without dismiss text.
            buttonParams.weight = buttonWeight;
            buttonParams.leftMargin = buttonMargin;
        }
        // The params object was changed in place; setting it again makes the view lay itself out
        // with the new values.
        actionButton.setLayoutParams(buttonParams);
    }

    public void setActionButtonOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.message_action_button).setOnClickListener(listener);
    }

    public void setDismissButtonOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.message_dismiss_button).setOnClickListener(listener);
    }
}
