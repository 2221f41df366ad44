/*
 * Checks the splash screen's timer on Robolectric's main looper: after 2000 ms nothing has
 * started, and by 3100 ms in all the splash has started LoginScreen and is finishing.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppRunner.reset();
	}

	@Test
	public void splashShowsThenLoginScreenFollowsAfterTheTimer() {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		Splash splash = controller.get();

		// Advances the looper's clock without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// A further 1100 ms, 3100 ms in all, must pass the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());
	}
}
