/*
 * Gives the job tests a shared base: before each test it starts and resets the HTTP, recharge and
 * card stubs and sets a phone model. It then offers the steps a user takes (launch, open a screen,
 * type, click, pick a row, log in, answer an image pick) and the waits that read back what the app
 * did. Every wait goes through waitFor, which alternates real sleeps, so the app's worker threads
 * progress, with advancing the main looper's clock, so their posted results are handled. Started
 * screens come from one queue, so started and next consume what they return and each start is seen
 * once.
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnetro.app.activity.LoginActivity;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.db.DBHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.CardStub;
import stubs.HttpStub;
import stubs.RechargeStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the stand-ins as the start sets them up, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	/**
	 * The application Robolectric built for the current test, set before each test by standIns.
	 */
	protected Application app;

	@Before
	public void standIns() {
		app = RuntimeEnvironment.getApplication();
		// Each stub is started and then reset, so no test sees data an earlier test left behind.
		HttpStub.start();
		HttpStub.reset();
		RechargeStub.start();
		RechargeStub.reset();
		CardStub.reset();
		// With both flags true the phone has NFC and it is switched on; NfcTest clears them to
		// reach the no-chip and switched-off cases.
		CardStub.nfc(true, true);
		// The first entry of all_phone_model is a model the app accepts; checkScreenGates sets an
		// unlisted model to see the refusal, then restores this one.
		ShadowBuild.setModel(app.getResources().getStringArray(R.array.all_phone_model)[0]);
	}

	/** Runs the main looper, its clock going on, while the app's threads work, until cond holds (10 s at most). */
	protected static void waitFor(BooleanSupplier cond) {
		// At most 200 rounds of 50 ms, so a condition that never holds fails after about 10 s; the
		// condition is checked before each round, so one already true costs no wait.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Moving the looper's clock by the slept time runs delayed tasks that fall due, which
			// a plain idle would leave queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Checks once more after the loop, so a condition that became true in the last round still
		// passes.
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** Launches the app from the launcher and waits until the splash gives way to the home tab. */
	protected static MainActivity launch() {
		// setup() takes the activity through create, start and resume before the splash wait
		// begins.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.start_view).getVisibility() == View.GONE);
		return main;
	}

	/** Starts a screen with the Intent its caller built, as the system does. */
	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass changes and returns the caller's own Intent, so after this call that Intent
		// names the screen's class.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
				.setup().get();
	}

	/** The screen the app asked to start last (removed from the queue), or null. */
	protected Intent started() {
		// Returns null when the app has started nothing since the last read.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start a screen and returns that Intent (removed from the queue). */
	protected Intent next() {
		// Peeking leaves the start in the queue, so the started call that follows both removes and
		// returns it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return started();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		// performClick returns true only when a click listener ran, so a view with no listener
		// fails the test here.
		assertTrue(screen.findViewById(id).performClick());
	}

	/** Clicks a row of a list or grid as the user does. */
	protected static void pick(Activity screen, int id, int position) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(id);
		// The position doubles as the row id; the row view comes from getChildAt, so the row must
		// already be laid out.
		assertTrue(list.performItemClick(list.getChildAt(position), position, position));
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits for a toast and returns its text. */
	protected static String toast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks a button and returns the toast it brings (earlier toasts do not count). */
	protected static String toastAfter(Activity screen, int button) {
		// Without the reset, a toast left from an earlier step would satisfy toast() at once.
		ShadowToast.reset();
		click(screen, button);
		return toast();
	}

	/** Makes an update APK downloaded to the app's files carry the installed app's signature. */
	protected void signedAsInstalled() {
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature("0102") };
		// The installed package and the archive get the same Signature array, so comparing the two
		// finds them equal.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = archive.signatures;
		// The archive info is bound to the path of pelnetro.apk in the app's files folder, so only
		// a file read from that path gets it.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(app.getFileStreamPath("pelnetro.apk").getPath(), archive);
	}

	/** Logs in on the login screen as a user does; returns the screen's result Intent. */
	protected Intent logIn(String userName, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent());
		type(login, R.id.login_user_name, userName);
		type(login, R.id.login_password, password);
		click(login, R.id.login_btn);
		// The result Intent is read only after the screen is finishing and DBHelper reports a user
		// id above zero.
		waitFor(login::isFinishing);
		waitFor(() -> DBHelper.getLoginUserId(app) > 0);
		return shadowOf(login).getResultIntent();
	}

	/**
	 * Answers the image pick the screen has just started as the system's picker does: a media Uri whose _data is
	 * image (a file the test wrote in the cache folder). Returns the pick's request code.
	 */
	protected int picked(Activity screen, File image) {
		return picked(screen, image, Media.class);
	}

	/** The same pick answered by the given store: Media, or Documents (a document or cloud provider: no _data path). */
	protected int picked(Activity screen, File image, Class<? extends Media> store) {
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// The picker start also sits in the plain start queue; removing it here keeps later
		// started and next calls from returning it.
		started();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Robolectric.setupContentProvider(store, "media");
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/" + image.getName())));
		return pick.requestCode;
	}

	/** The media store as a picked image reaches it: _data of each image (named by the Uri's last segment), and its bytes. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Maps any Uri to the cache-folder file named by its last path segment, whatever the rest
		 * of the Uri says.
		 */
		private File file(Uri uri) {
			return new File(getContext().getCacheDir(), uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored: every query gets one row holding only
			// the _data column.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The mode is ignored and the file always opens read-only; a missing file throws
			// FileNotFoundException to the reader.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes do nothing here: insert returns null, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A document or cloud provider as the pick reaches it: a display name but no _data column, and the bytes. */
	public static class Documents extends Media {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only query differs from Media: a display name instead of a _data path, while the
			// inherited openFile still serves the bytes.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}
	}
}
