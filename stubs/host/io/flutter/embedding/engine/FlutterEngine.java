// Stand-in for the Flutter embedding's engine: it holds the plug-in registry and runs no Dart.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {

    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext());
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
