/*
 * Builds MainActivity with Robolectric and checks that its Flutter engine's plugin registry
 * contains class b.
 */
package com.ixsaza.app;

import static org.junit.Assert.assertTrue;

import ia.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAddsTheAppPluginToTheEngine() {
        // setup() takes the activity through create, start and resume before the engine is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFlutterEngine().getPlugins().has(b.class));
    }
}
