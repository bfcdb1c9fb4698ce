package com.evrelio.omtimes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Publication;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app as Android would: launches activities, and lets background tasks finish. */
public class Harness {
	public static final String SERVICE = "https://magazine-service.example/";
	/** What a background thread of the app threw last, which on a device ends the app. */
	private static Throwable crash;

	/** Clears AppDetails' statics, as a new process would have them. */
	public static void reset() throws IllegalAccessException {
		crash = null;
		// Records what any thread throws, so settle() can fail the test with it rather than the
		// crash going unseen.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		for (Field field : AppDetails.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				// Only boolean, int and reference statics are handled: setting a static of another
				// primitive type to null would throw.
				field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
			}
		}
	}

	/** Runs the app's background tasks and main looper until both are done. */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stops after 60 seconds so a task that never ends can't hang the test; any crash is still
		// reported after that.
		long end = System.currentTimeMillis() + 60000;
		// Done only after three checks in a row, 20 ms apart, find nothing running, since a
		// finished task may post to the looper, which may start another task.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
		}
		if (crash != null) throw new AssertionError("The app crashed", crash);
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	public static PublicationListActivity openLibrary() throws InterruptedException {
		return launch(PublicationListActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Launches the activity that the given one started last, as Android would. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails when nothing was started or when another activity was, naming what was started
		// instead.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError(type.getSimpleName() + " was not started, but " + intent);
		}
		return launch(type, intent);
	}

	/** The cell at a position of the publication grid, as the grid gets it when it is shown. */
	public static View row(PublicationListActivity activity, int position) {
		// A null convertView makes the adapter build a fresh cell rather than reuse one.
		return AppDetails.publicationAdapter.getView(position, null, (GridView) activity.findViewById(R.id.grid_pub_view));
	}

	/** Opens a publication's issue list, as a tap on it does. */
	public static IssueListActivity openIssues(PublicationListActivity library, Publication publication) throws InterruptedException {
		library.onItemSelected(publication);
		return follow(library, IssueListActivity.class);
	}

	public static GridView issueGrid(IssueListActivity activity) {
		return (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.issue_list).getView().findViewById(R.id.grid_view);
	}

	/** Taps the cell at a position of the issue grid. */
	public static void tapIssue(IssueListActivity activity, int position) throws InterruptedException {
		GridView grid = issueGrid(activity);
		// The position doubles as the row id. getChildAt counts visible children only, so this
		// matches the position only while the grid is scrolled to the top.
		grid.performItemClick(grid.getChildAt(position), position, position);
		settle();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses OK on the dialog shown last. */
	public static void confirm() throws InterruptedException {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The publications that the app saved last. */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Publication> saved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The app must have saved at least once, or openFileInput throws because app_data is not
		// there.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("app_data"))) {
			return (HashMap<String, Publication>) in.readObject();
		}
	}
}
