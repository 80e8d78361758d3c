package ia;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The app's extra Flutter plug-in, added by MainActivity after the generated ones. It keeps the
 * binding it is attached with until it is detached.
 */
public class b implements FlutterPlugin {

    /**
     * Null before onAttachedToEngine and after onDetachedFromEngine; only these two methods set
     * it.
     */
    private FlutterPluginBinding binding;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.binding = binding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        this.binding = null;
    }
}
