/*
 * Tests IssueDownloadTask on its own: it reads an issue's bookinfo.xml from the service, fetches
 * the files it names into the issue's local folder and sets the issue's state. Each test runs the
 * task and waits with settle for it to end.
 */
package com.evrelio.omtimes.helper;

import static com.evrelio.omtimes.Harness.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Publication;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTaskTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void fetchesEveryFileThatBookinfoNamesInsideTheIssueFolder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppDetails.publicationMap = new HashMap<String, Publication>();
		// With isTablet set, the tablet page set is among the files fetched.
		AppDetails.isTablet = true;
		String folder = context.getFilesDir() + "/Test_Publication/Rich_Issue/";
		Issue issue = new Issue("Rich_Issue", SERVICE + "test/rich/", new Date(), folder);

		// execute runs the task in the background; settle waits for it and fails the test if it
		// crashed.
		new IssueDownloadTask(issue, context).execute();
		settle();

		String[] named = { "assets/preloader/pl.png", "assets/sounds/rollover.mp3", "assets/sounds/rollout.mp3",
				"data/bookinfo.xml", "pages/thumbs/1.jpg", "pages/large/1.jpg", "pages/tablet/1.jpg",
				"data/topbanner.xml", "assets/background/background.mp3", "intro.mp4", "bg.jpg", "data/menuinfo.xml",
				"data/search.html", "assets/buttons/ao.png", "assets/buttons/sc.png", "media/v.mp4",
				"media/poster.jpg", "media/a.mp3", "media/i.jpg", "assets/banner/b1.jpg" };
		for (String file : named) assertTrue(file, new File(folder + "files/" + file).exists());
		// and "../../escape.txt", which is counted but not fetched, as it leaves the issue folder
		assertEquals(named.length + 1, issue.getNumFilesToDownload().intValue());
		assertFalse(new File(context.getFilesDir() + "/Test_Publication/escape.txt").exists());
		// These paths must stay unwritten by the task.
		for (String file : new String[] { "assets/buttons/el.png", "media/skipped.jpg", "assets/banner/b2.swf" }) {
			assertFalse(file, new File(folder + "files/" + file).exists());
		}
		// The background image and preloader colour are taken from the issue's data as the task
		// reads it.
		assertEquals("files/bg.jpg", issue.bgImage);
		assertEquals("#112233", issue.preloaderColour);
		assertEquals(Issue.DownloadState.COMPLETE, issue.getDownloadState());
	}

	@Test
	public void leavesAnIssueToBeDownloadedAgainWhenItsFilesCantAllBeFetched() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppDetails.publicationMap = new HashMap<String, Publication>();
		// no bookinfo.xml, a broken one, and one naming files that the service lacks
		for (String folder : new String[] { "missing", "broken", "partial" }) {
			Issue issue = new Issue(folder, SERVICE + "test/" + folder + "/", new Date(), context.getFilesDir() + "/Test/" + folder + "/");
			new IssueDownloadTask(issue, context).execute();
			settle();
			// NOT_STARTED leaves the issue to be offered for download again; the folder name is
			// the failure message.
			assertEquals(folder, Issue.DownloadState.NOT_STARTED, issue.getDownloadState());
		}
	}
}
