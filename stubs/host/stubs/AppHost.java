package stubs;
/*
 * The start: stands in for the phone that hosts the app. It starts the stand-in servers, sets up the device
 * (NFC present and on, a phone model from R.array.all_phone_model), launches the launcher activity under
 * Robolectric as the system does (create, start, resume), lets its start-up run, and prints the texts of its
 * first screen that are visible. Run it with the start command in README.md.
 */
import android.os.Looper;

import java.time.Duration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnetro.app.R;
import com.pelnetro.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		HttpStub.start();
		RechargeStub.start();
		CardStub.reset();
		CardStub.nfc(true, true);
		ShadowBuild.setModel(RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.all_phone_model)[0]);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View splash = activity.findViewById(R.id.start_view);
		// On a device the main looper runs by itself; here it is advanced by hand, 50 ms a step
		// for at most 300 steps (15 s), stopping once the splash is hidden.
		for (int i = 0; i < 300 && splash.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("==== " + activity.getClass().getSimpleName()
				+ (splash.getVisibility() == View.VISIBLE ? " (splash still showing)" : ""));
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
