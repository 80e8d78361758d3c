// Stand-in for the Flutter embedding's plug-in interface and its binding.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Unlike Flutter's binding, this one gives no binary messenger.
     */
    class FlutterPluginBinding {
        private final Context applicationContext;

        public FlutterPluginBinding(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }
    }
}
