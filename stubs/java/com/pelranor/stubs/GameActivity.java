package com.pelranor.stubs;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevex.agar.Agar;
import com.brirevex.agar.Banner;
import com.brirevex.agar.EventListener;
import com.brirevex.agar.MonitoredActivity;

import java.util.Map;

/**
 * Stand-in for the game: the class that the properties' fclz names, where the TV connector's flow
 * ends. It does a host app's part for Agar: init, a Banner in its layout, a listener for the
 * script's events, and a button that sends the control asking for the interstitial. It extends
 * MonitoredActivity, so its first resume counts even before Agar's worker runs.
 */
public class GameActivity extends MonitoredActivity {
    Banner banner;
    TextView status;

    final EventListener listener = new EventListener() {
        @Override
        public Object onEvent(final String name, final Map<?, ?> args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status.setText(name + " " + args);
                }
            });
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Agar.init(this);
        Agar.registerListener(listener);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Game running");
        layout.addView(status);
        Button showAd = new Button(this);
        showAd.setText("Show ad");
        showAd.setOnClickListener(v -> Agar.control("show_interstitial", (Map<?, ?>) null));
        layout.addView(showAd);
        banner = new Banner(this);
        layout.addView(banner);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A banner must be attached to the window before it starts
        banner.post(() -> banner.start("banner320x50"));
    }

    @Override
    protected void onDestroy() {
        Agar.removeListener(listener);
        super.onDestroy();
    }
}
