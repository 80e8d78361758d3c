// Start of the app: plays the Android host's part and no more. It launches MainActivity as the
// launcher would and prints the plug-ins the activity's Flutter engine holds.
package start;

import com.ixsaza.app.MainActivity;

import ia.b;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PluginRegistry plugins = activity.getFlutterEngine().getPlugins();
		StringBuilder held = new StringBuilder();
		if (plugins.has(b.class)) {
			FlutterPlugin plugin = plugins.get(b.class);
			held.append(plugin.getClass().getName());
		}
		System.out.println("engine plug-ins: " + (held.length() == 0 ? "none" : held));
	}
}
