// Stand-in for the Flutter embedding's activity: onCreate makes a FlutterEngine for the activity
// and hands it to configureFlutterEngine. Nothing is rendered.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Registers the app's generated plug-ins, when the app has a GeneratedPluginRegistrant. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            // the app has no generated plug-ins
        } catch (ReflectiveOperationException e) {
            // This stub throws here, unlike Flutter, whose activity logs the failure and goes on.
            throw new IllegalStateException(e);
        }
    }
}
