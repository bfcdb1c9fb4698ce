/*
 * Tests how the app turns a library file or an issue link into publications and issues. Each test
 * launches PublicationListActivity through Harness after reset, then checks the AppDetails statics
 * and the files left under the app's storage. The input files come from the test folder of the
 * magazine service at Harness.SERVICE.
 */
package com.evrelio.omtimes;

import static com.evrelio.omtimes.Harness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Publication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How library files and link files become the app's publications and issues. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void readsPublicationsAndIssuesFromALibrary() throws Exception {
		// Saving an empty map with this library URL makes the launch read test/library.xml rather
		// than the scheme's own library.
		AppDetails.publicationMap = new HashMap<String, Publication>();
		AppDetails.libraryList = new ArrayList<String>(Arrays.asList(SERVICE + "test/library.xml"));
		AppDetails.save(context);

		openLibrary();

		assertEquals(1, AppDetails.publicationList.size());
		assertFalse(AppDetails.publicationMap.containsKey("Empty_Publication")); // it has no issues
		Publication test = AppDetails.publicationMap.get("Test_Publication");
		assertEquals(1, test.getIssueList().size()); // the issue whose folder would lie outside is left out
		Issue rich = test.getIssueMap().get("Rich_Issue");
		assertEquals("2013-01-01", new SimpleDateFormat("yyyy-MM-dd").format(rich.date)); // it has no date
		// Two levels up from the issue folder, past its publication folder, is the storage folder.
		File storage = new File(rich.localUrl).getParentFile().getParentFile();
		// No folder named Outside may appear beside the storage folder.
		assertFalse(new File(storage.getParentFile(), "Outside").exists());
	}

	@Test
	public void addsTheLinkedIssueAloneWithoutALibrary() throws Exception {
		Uri link = Uri.parse("tdiomtimes://magazine-service.example/test/rich/files/data/download.xml");
		PublicationListActivity library = launch(PublicationListActivity.class, new Intent(Intent.ACTION_VIEW, link));

		assertTrue(AppDetails.libraryList.isEmpty());
		Publication test = AppDetails.publicationMap.get("Test_Publication");
		// The issue's remote folder is the link's host and path up to files/, under http.
		assertEquals("http://magazine-service.example/test/rich/", test.getIssueMap().get("Rich_Issue").remoteUrl);
		follow(library, IssueListActivity.class);
		assertEquals(Issue.DownloadState.COMPLETE, test.getIssueMap().get("Rich_Issue").getDownloadState());
	}

	@Test
	public void addsNothingForALinkThatCantBeReadOrIsNotAnIssuesLinkFile() throws Exception {
		// a link file that isn't there, and one read from another path than files/data/download.xml
		for (String link : new String[] { "tdiomtimes://magazine-service.example/test/none/files/data/download.xml",
				"tdiomtimes://magazine-service.example/test/rich/files/data//download.xml" }) {
			launch(PublicationListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			// The link is passed as the message so a failure shows which one added publications.
			assertTrue(link, AppDetails.publicationList.isEmpty());
		}
	}
}
