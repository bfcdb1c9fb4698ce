/*
 * End-to-end tests that drive the app through Harness as a user would. Each test starts from
 * cleared AppDetails statics, then launches or follows activities and taps cells, buttons and menu
 * items. It calls settle after any step that starts background work, so downloads and dialogs are
 * done before the checks. The checks read the AppDetails statics, the cells the adapters build,
 * files under the app's storage, the intents Robolectric records and the saved app_data file.
 */
package com.evrelio.omtimes;

import static com.evrelio.omtimes.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Publication;
import com.evrelio.omtimes.helper.ThumbDownloaderQueue;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** One test a job of ../shared/jobs.md, each run as a user runs it, against the magazine service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	@Before
	public void setUp() throws Exception {
		// AppDetails keeps the library in statics, so without this a map, edit mode or Kindle flag
		// set by an earlier test would carry into the next; it also rearms the crash record that
		// settle reports.
		reset();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Lists issue titles in getIssueList order, so assertions on the result check order too; these
	 * titles are keys with underscores, such as Summer_2013, not the text the grid shows.
	 */
	private static ArrayList<String> titles(Publication publication) {
		ArrayList<String> titles = new ArrayList<String>();
		for (Issue issue : publication.getIssueList()) titles.add(issue.title);
		return titles;
	}

	@Test
	public void opensTheLibrary() throws Exception {
		// openLibrary settles after the launch, so the library file, the cover downloads and the
		// save are done before any row is read.
		PublicationListActivity activity = openLibrary();

		assertEquals("OM Times", text(row(activity, 0), R.id.issueName));
		assertEquals("2 Issues available", text(row(activity, 0), R.id.date));
		assertEquals("OM Times Kids", text(row(activity, 1), R.id.issueName));
		// The count text keeps the plural form even for one issue.
		assertEquals("1 Issues available", text(row(activity, 1), R.id.date));
		// the cover is made from the newest issue's first page (320x480, on a phone 200dp high)
		ImageView cover = (ImageView) row(activity, 0).findViewById(R.id.issueThumb);
		// The expected height is 200, the cover height, not the page's 480, so this checks that
		// the page was scaled rather than shown as fetched.
		assertEquals(200, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
		assertTrue(new File(AppDetails.publicationMap.get("OM_Times").getIssueMap().get("Summer_2013").localUrl + "b.jpg").exists());
		assertEquals(2, saved().size());
	}

	@Test
	public void showsTheWelcomePageWithoutALibrary() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the app is left without a library.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		IssueListActivity list = follow(openLibrary(), IssueListActivity.class);
		IssueDetailActivity reader = follow(list, IssueDetailActivity.class);

		WebView page = (WebView) reader.findViewById(R.id.issue_detail);
		// The reader fills its WebView through loadDataWithBaseURL, so the page text is read from
		// the shadow's last such call.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to OM Times"));

		// the service has no library for an app of another scheme: none is kept, and no spinner stays
		reset();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
		// Building without setup creates the activity but runs none of its lifecycle, so urlScheme
		// can be replaced before the launch uses it.
		ActivityController<PublicationListActivity> other = Robolectric.buildActivity(PublicationListActivity.class);
		// The field is set by reflection with access checks turned off; for this scheme the
		// service looks up library/tdiomtimesother.xml and, finding none, answers null.
		Field scheme = PublicationListActivity.class.getDeclaredField("urlScheme");
		scheme.setAccessible(true);
		scheme.set(other.get(), "tdiomtimesother://");
		other.setup();
		settle();
		follow(other.get(), IssueListActivity.class);
		// The null answer adds no library URL.
		assertTrue(AppDetails.libraryList.isEmpty());
		// The dialog shown last must be closed again once the lookup ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void browsesAPublicationsIssues() throws Exception {
		PublicationListActivity library = openLibrary();
		row(library, 0).findViewById(R.id.btnIssues).performClick();
		IssueListActivity list = follow(library, IssueListActivity.class);

		Publication omTimes = AppDetails.publicationMap.get("OM_Times");
		// Issues are listed newest first.
		assertEquals(Arrays.asList("Summer_2013", "Spring_2013"), titles(omTimes));
		View first = issueGrid(list).getChildAt(0);
		assertEquals("Summer 2013", text(first, R.id.issueName));
		assertEquals("June 1, 2013", text(first, R.id.date));
		for (Issue issue : omTimes.getIssueList()) assertTrue(new File(issue.localUrl + "t.jpg").exists());
		// a thumbnail that came in after the grid was drawn keeps its download icon (3dp) when redrawn
		View second = AppDetails.issueAdapter.getView(1, null, issueGrid(list));
		Bitmap shown = ((BitmapDrawable) ((ImageView) second.findViewById(R.id.issueThumb)).getDrawable()).getBitmap();
		// The shown bitmap is the thumbnail plus 3: a t.jpg decoded 150 high must be shown 153
		// high.
		assertEquals(BitmapFactory.decodeFile(omTimes.getIssueList().get(1).localUrl + "t.jpg").getHeight() + 3, shown.getHeight());
	}

	@Test
	public void downloadsAnIssue() throws Exception {
		PublicationListActivity library = openLibrary();
		IssueListActivity list = openIssues(library, AppDetails.publicationMap.get("OM_Times"));

		// Tapping an issue that isn't downloaded starts its download; tapIssue settles, so the
		// download has ended before the checks.
		tapIssue(list, 0);

		Issue summer = AppDetails.currentPublication.getIssueList().get(0);
		assertEquals(Issue.DownloadState.COMPLETE, summer.getDownloadState());
		// reset leaves isTablet false, so the smartphone page set is fetched.
		assertTrue(new File(summer.localUrl + "files/pages/smartphone/2.jpg").exists());
		// On completion the progress reaches the count of files to fetch, 10 of 10 here.
		assertEquals(10, summer.getNumFilesToDownload().intValue());
		assertEquals(10, summer.getProgress().intValue());
		assertEquals(1, shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(Issue.DownloadState.COMPLETE, saved().get("OM_Times").getIssueMap().get("Summer_2013").getDownloadState());
	}

	@Test
	public void readsAnIssue() throws Exception {
		PublicationListActivity library = openLibrary();
		// The first press on the newest issue downloads it, since it isn't on disk yet; settle
		// lets that finish before a freshly built cell is pressed again.
		row(library, 0).findViewById(R.id.btnViewLatest).performClick(); // downloads the newest issue
		settle();
		row(library, 0).findViewById(R.id.btnViewLatest).performClick(); // and opens it

		IssueDetailActivity reader = follow(library, IssueDetailActivity.class);

		Issue summer = AppDetails.publicationMap.get("OM_Times").getIssueMap().get("Summer_2013");
		String page = shadowOf((WebView) reader.findViewById(R.id.issue_detail)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("body { background: #e3f2fd;"));
		assertTrue(page.contains("#preloader div { background: #0d47a1;"));
		// The page script gets the issue's local folder, its remote folder on SERVICE and a
		// company value as JavaScript variables.
		assertTrue(page.contains("var local = \"" + summer.localUrl + "\", remote = \"" + SERVICE
				+ "issues/om-times/summer-2013/\", company = \"4711\";"));
		// No %@ marker may be left in the page unfilled.
		assertFalse(page.contains("%@"));
		// its script may not read other local files, nor send them anywhere
		WebSettings settings = ((WebView) reader.findViewById(R.id.issue_detail)).getSettings();
		assertFalse(settings.getAllowFileAccessFromFileURLs());
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());

		// on a Kindle, a reader for an issue that isn't found stays empty
		AppDetails.isKindle = true;
		// The test passes if the launch and settle finish without a crash on the main or a
		// background thread.
		launch(IssueDetailActivity.class, new Intent(library, IssueDetailActivity.class).putExtra("item_id", "Unknown"));
	}

	@Test
	public void deletesInEditMode() throws Exception {
		PublicationListActivity library = openLibrary();
		IssueListActivity list = openIssues(library, AppDetails.publicationMap.get("OM_Times"));
		Issue summer = AppDetails.currentPublication.getIssueMap().get("Summer_2013");

		// Turning on edit mode makes a tap on an issue ask to delete it rather than download it.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		tapIssue(list, 0);
		confirm();

		assertEquals(Arrays.asList("Spring_2013"), titles(AppDetails.publicationMap.get("OM_Times")));
		assertFalse(new File(summer.localUrl).exists());
		assertEquals(Arrays.asList("Spring_2013"), titles(saved().get("OM_Times")));
		// Back while editing only leaves edit mode; the activity must not finish.
		list.onBackPressed();
		assertFalse(AppDetails.editMode);
		assertFalse(list.isFinishing());

		library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		settle();
		// In edit mode a tap on a publication's cover asks to delete that publication, here
		// OM_Times_Kids at position 1.
		row(library, 1).findViewById(R.id.issueThumb).performClick();
		confirm();

		assertFalse(AppDetails.publicationMap.containsKey("OM_Times_Kids"));
		assertEquals(1, AppDetails.publicationList.size());
		assertFalse(saved().containsKey("OM_Times_Kids"));
	}

	@Test
	public void reopensAndUpdatesTheLibrary() throws Exception {
		ActivityController<PublicationListActivity> first = Robolectric.buildActivity(PublicationListActivity.class).setup();
		settle();
		// the saved library lacks an issue, and holds another with an old date and its download done
		Publication omTimes = AppDetails.publicationMap.get("OM_Times");
		omTimes.removeIssue(omTimes.getIssueMap().get("Spring_2013"), true);
		Issue summer = omTimes.getIssueMap().get("Summer_2013");
		summer.date = new Date(0);
		summer.setDownloadState(Issue.DownloadState.COMPLETE);
		// Saving, destroying the activity and clearing the statics leaves only app_data, as after
		// the process ends.
		AppDetails.save(first.get());
		first.pause().stop().destroy();
		reset();

		ActivityController<PublicationListActivity> again = Robolectric.buildActivity(PublicationListActivity.class).setup();
		settle();

		omTimes = AppDetails.publicationMap.get("OM_Times");
		assertEquals(Arrays.asList("Summer_2013", "Spring_2013"), titles(omTimes));
		summer = omTimes.getIssueMap().get("Summer_2013");
		assertEquals("2013-06-01", new SimpleDateFormat("yyyy-MM-dd").format(summer.date));
		// While the date comes from the service, the done download state is kept from the saved
		// file.
		assertEquals(Issue.DownloadState.COMPLETE, summer.getDownloadState());

		// back from the background, the library is read again
		omTimes.removeIssue(omTimes.getIssueMap().get("Spring_2013"), true);
		// Going through stop and restart, as when the app returns from the background, must read
		// the library again and restore Spring_2013.
		again.pause().stop().restart().start().resume();
		settle();
		assertEquals(Arrays.asList("Summer_2013", "Spring_2013"), titles(omTimes));
	}

	@Test
	public void opensALink() throws Exception {
		Uri link = Uri.parse("tdiomtimes://magazine-service.example/issues/om-times/summer-2013/files/data/download.xml");
		PublicationListActivity library = launch(PublicationListActivity.class, new Intent(Intent.ACTION_VIEW, link));

		// A link still brings the scheme's library, whose URL the service gives as
		// library/tdiomtimes.xml on SERVICE.
		assertEquals(Arrays.asList(SERVICE + "library/tdiomtimes.xml"), AppDetails.libraryList);
		assertEquals(2, AppDetails.publicationList.size());
		follow(library, IssueListActivity.class);

		Issue summer = AppDetails.publicationMap.get("OM_Times").getIssueMap().get("Summer_2013");
		assertEquals(Issue.DownloadState.COMPLETE, summer.getDownloadState());
	}

	@Test
	public void navigatesUp() throws Exception {
		PublicationListActivity library = openLibrary();
		IssueListActivity list = openIssues(library, AppDetails.publicationMap.get("OM_Times"));
		tapIssue(list, 0);
		tapIssue(list, 0);
		// The reader is built from the started intent with its own controller, rather than by
		// follow, so that it can be recreated.
		ActivityController<IssueDetailActivity> shown = Robolectric.buildActivity(IssueDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		shown.recreate(); // as after a rotation
		IssueDetailActivity reader = shown.get();
		reader.onBackPressed();
		assertTrue(reader.isFinishing());

		tapIssue(list, 0);
		reader = follow(list, IssueDetailActivity.class);
		reader.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(IssueListActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());

		// a queue with thumbnails still to fetch keeps only the one in flight
		ThumbDownloaderQueue queue = AppDetails.thumbQ;
		// The queue's fields are filled directly: two issues still listed, the first marked as
		// being fetched.
		queue.issuelist = new ArrayList<Issue>(AppDetails.currentPublication.getIssueList());
		queue.publications = new ArrayList<String>(Arrays.asList("OM_Times", "OM_Times"));
		queue.currentIssue = queue.issuelist.get(0);
		// Up from the issue list goes to the library and cuts the queue down to the issue being
		// fetched.
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(PublicationListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
		assertEquals(Arrays.asList(queue.currentIssue), queue.issuelist);
	}
}
