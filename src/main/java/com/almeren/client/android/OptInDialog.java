/*
 * Shows a dialog, built from an EulaConfig, that records whether the user accepts or declines the
 * location opt-in. The constructor only stores the config, optional tint color and optional
 * callback. onCreate then inflates the layout, fills in the texts, tints the controls when a color
 * is given and wires the four buttons. Terms and privacy open their URLs in another app. Accept
 * and decline store the choice in EulaManager, notify the callback and dismiss the dialog.
 */
package com.almeren.client.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.almeren.client.android.persistent.PlacedAgent;

/**
 * Encapsulates the OptInDialog that is displayed to user to get explicit permission to
 * run the location service.
 */
public final class OptInDialog extends Dialog {
  PlacedAgent.ShowOptInDialogCallback callback;

  EulaConfig content;

  Context context;

  Integer color;

  private TextView titleView;
  private TextView messageView;
  private Button termsButton;
  private Button privacyButton;
  private Button acceptButton;
  private Button declineButton;

  /**
   * Both color and callback may be null: a null color keeps the layout's own styling, and a null
   * callback is skipped on accept and decline.
   */
  public OptInDialog(Context context, EulaConfig dialogConfig, Integer color, PlacedAgent.ShowOptInDialogCallback callback){
    super(context);
    this.context = context;
    this.content = dialogConfig;
    this.color = color;
    this.callback = callback;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires requestWindowFeature before setContentView, so this call cannot move below
    // the layout inflation.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(SdkResources.Layouts.opt_in_dialog);
    this.titleView = (TextView) findViewById(SdkResources.Ids.opt_in_title);
    this.messageView = (TextView) findViewById(SdkResources.Ids.opt_in_message);
    this.termsButton = (Button) findViewById(SdkResources.Ids.opt_in_btn_terms);
    this.privacyButton = (Button) findViewById(SdkResources.Ids.opt_in_btn_privacy);
    this.acceptButton = (Button) findViewById(SdkResources.Ids.opt_in_btn_accept);
    this.declineButton = (Button) findViewById(SdkResources.Ids.opt_in_btn_cancel);

    titleView.setText(content.title);
    messageView.setText(content.message);
    acceptButton.setText(content.acceptButton);
    declineButton.setText(content.declineButton);

    // With a color, the same tinted icon goes to the left side of both link buttons, their text
    // takes the color, and the accept button's background is tinted too; decline is left unstyled.
    if (color != null) {
      Drawable icon = ContextCompat.getDrawable(context, SdkResources.Drawables.ic_new_tab);
      DrawableCompat.setTint(icon, color);
      termsButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      termsButton.setTextColor(color);
      privacyButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      privacyButton.setTextColor(color);
      DrawableCompat.setTint(acceptButton.getBackground(), color);
    }

    findViewById(SdkResources.Ids.opt_in_btn_terms).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.eulaUrl));
        // Checking resolveActivity first means a URL that no installed app can open does nothing,
        // rather than startActivity throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
          context.startActivity(intent);
        }
      }
    });

    findViewById(SdkResources.Ids.opt_in_btn_privacy).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.privacyUrl));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
          context.startActivity(intent);
        }
      }
    });

    findViewById(SdkResources.Ids.opt_in_btn_accept).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The status is set before the callback runs and before dismiss, so code in onComplete can
        // already read the user's choice from EulaManager.
        EulaManager.getInstance(context).setOptIn(context, EulaManager.OptInStatus.ACCEPTED);
        if (callback != null) {
          callback.onComplete();
        }
        dismiss();
      }
    });

    findViewById(SdkResources.Ids.opt_in_btn_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both paths call the same onComplete with no argument, so the callback can only learn
        // which button was pressed by reading the stored opt-in status.
        EulaManager.getInstance(context).setOptIn(context, EulaManager.OptInStatus.DECLINED);
        if (callback != null) {
          callback.onComplete();
        }
        dismiss();
      }
    });
  }
}
