package net.torrilix.app;

import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(WechatPayPlugin.class);
    super.onCreate(savedInstanceState);
    // Pad the decor view by the system-bar + display-cutout insets so the
    // WebView content is laid out inside the safe area.
    ViewCompat.setOnApplyWindowInsetsListener(
        getWindow().getDecorView(),
        (view, windowInsets) -> {
          // Including the cutout type keeps content clear of a notch as well as the status and
          // navigation bars.
          Insets insets = windowInsets.getInsets(
              WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
          view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
          // Returning CONSUMED stops child views, including the WebView, from applying the same
          // insets again.
          return WindowInsetsCompat.CONSUMED;
        });
  }
}
