/*
 * Hosts the Flutter UI in an Android activity and adds one extra plugin to each engine it
 * configures.
 */
package com.ixsaza.app;

import ia.b;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import je.d_2;

import l.k0_2;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(@d_2 @k0_2 FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Runs after the inherited setup, adding a new plugin instance each time an engine is
        // configured.
        flutterEngine.getPlugins().add(new b());
    }
}
