// Stand-in for the Flutter embedding's plug-in registry: add attaches a plug-in to the engine
// with a binding that holds the application context, and keeps it.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {

    private final Context applicationContext;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins =
            new LinkedHashMap<Class<? extends FlutterPlugin>, FlutterPlugin>();

    public PluginRegistry(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        // Binds only the context. Flutter's binding also carries the engine.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(applicationContext));
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }
}
