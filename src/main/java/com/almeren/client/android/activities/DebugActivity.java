/*
 * Debug screen that opens only when launched with an auth extra whose SHA-512 digest matches a
 * fixed value, and otherwise closes at once. Its handlers force a sync or a client config download
 * through ForceAction once the agent initializes. They also set the console, file or client log
 * level from a spinner and a text field, reporting each outcome in a toast.
 */
package com.almeren.client.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.almeren.client.android.ForceAction;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.SdkResources;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DebugActivity extends Activity {

  private static final String TAG = DebugActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String auth = intent.getStringExtra("com.almeren.client.android.DEBUG_AUTH");

    if (isAuthorized(auth)) {
      setContentView(SdkResources.Layouts.activity_debug);
    } else {
      // finish() runs before any setContentView, so an unauthorized launch never shows the layout.
      finish();
    }
  }

  /**
   * The View parameter is unused; this is the signature Android requires for handlers named in a
   * layout's onClick attribute.
   */
  public void forceSync(View view) {
    PlacedAgentCore core = PlacedAgentCore.getInstance(this);
    // initialize() returning false means the agent cannot run, so nothing is forced and the user
    // is told.
    if (!core.initialize()) {
      Toast.makeText(this, "Agent not initialized", Toast.LENGTH_LONG).show();
      return;
    }

    ForceAction.forceSync(this, new ForceAction.ResultCallback() {
      @Override
      public void onResult(boolean success) {
        String message = success ? "Force sync successful." : "Force sync failed.";
        Toast.makeText(DebugActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  public void forceConfig(View view) {
    PlacedAgentCore core = PlacedAgentCore.getInstance(this);
    if (!core.initialize()) {
      Toast.makeText(this, "Agent not initialized", Toast.LENGTH_LONG).show();
      return;
    }

    ForceAction.forceConfig(this, new ForceAction.ResultCallback() {
      @Override
      public void onResult(boolean success) {
        String message = success ? "Force client config download successful." : "Force" +
            " client config download failed.";
        Toast.makeText(DebugActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  public void updateLog(View view) {
    Spinner logSpinner = (Spinner) findViewById(SdkResources.Ids.debug_log_type);
    EditText logLevel = (EditText) findViewById(SdkResources.Ids.debug_log_priority);

    // The spinner's selected text picks the handler; a value other than console, file or client
    // changes nothing, though the toast below still reports all three levels.
    String logType = logSpinner.getSelectedItem().toString();
    int level;

    try {
      // Non-numeric or empty input throws here; its message is shown and no level changes.
      level = Integer.parseInt(logLevel.getText().toString());
    } catch (NumberFormatException e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      return;
    }

    switch (logType) {
      case "console":
        PlacedLogger.setConsoleLevel(level, this);
        break;
      case "file":
        PlacedLogger.setFileLevel(level, this);
        break;
      case "client":
        PlacedLogger.setClientLevel(level, this);
        break;
    }

    // Show the resulting level of every log handler
    Toast.makeText(this,
        String.format(Locale.US, "Updated log levels:\nFile:%d\nConsole:%d\nClient:%d",
            PlacedLogger.getFileLevel(), PlacedLogger.getConsoleLevel(), PlacedLogger.getClientLevel()), Toast.LENGTH_LONG)
        .show();
  }

  private static boolean isAuthorized(String value) {
    if (value == null) {
      return false;
    }

    boolean result = false;

    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-512");
      // getBytes() uses the platform default charset, so the digest depends on that encoding for
      // non-ASCII input.
      digest.update(value.getBytes());
      final byte[] bytes = digest.digest();
      final StringBuilder builder = new StringBuilder();
      for (byte b : bytes) {
        // Each byte is masked to 0-255 and written as two lowercase hex digits, e.g. -1 gives ff
        // and 10 gives 0a, so the 64-byte digest becomes 128 characters.
        builder.append(String.format("%02x", b & 0xff));
      }
      result = builder.toString().equals(
          "5e6e76dd0ffbeec673bcc93c1b349b3670cab6c7e7d77a368e047e24d11b778e138027dfad9b435a77f94c3c85b0b7e"
              + "40811ad795ecab1a01739e6c4bfc4dbb7");
    } catch (NoSuchAlgorithmException e) {
      // If SHA-512 is unavailable, result stays false and the activity closes.
      PlacedLogger.error(TAG, "Problem with auth", e);
    }

    return result;
  }
}
