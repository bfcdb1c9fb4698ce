/*
 * Tests an issue whose folder the magazine service does not hold. A helper adds it to the library
 * after launch. The tests then open it, tap it or link to it, and check the dialog titles, the
 * download states and the library that remain.
 */
package com.evrelio.omtimes;

import static com.evrelio.omtimes.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Publication;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app does with issues that the magazine service doesn't hold, or can't be asked about. */
@RunWith(RobolectricTestRunner.class)
public class ServiceChecksTest {
	/**
	 * Set by the helper and read by the tests, so the helper must run first.
	 */
	private Publication gone;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private PublicationListActivity openLibraryWithAnIssueTheServiceLacks() throws Exception {
		PublicationListActivity library = openLibrary();
		gone = new Publication("Gone");
		gone.addIssue(new Issue("Lost", SERVICE + "test/missing/", new Date(), library.getFilesDir() + "/Gone/Lost/"));
		AppDetails.publicationMap.put(gone.title, gone);
		// It goes into both the map and publicationList, making it position 2 of the grid.
		AppDetails.publicationList.add(gone);
		AppDetails.publicationAdapter.notifyDataSetChanged();
		// settle lets the work started by the change end before the test goes on.
		settle();
		return library;
	}

	@Test
	public void thumbnailQueueDropsAnIssueTheServiceLacksWithItsEmptyPublication() throws Exception {
		PublicationListActivity library = openLibraryWithAnIssueTheServiceLacks();
		// Opening it runs the thumbnail queue, which asks the service about Lost, drops it and
		// then drops the empty publication.
		openIssues(library, gone);

		assertTrue(gone.getIssueList().isEmpty());
		assertFalse(AppDetails.publicationList.contains(gone));
		assertEquals(2, AppDetails.publicationList.size());
	}

	@Test
	public void showsTheMagazineAndNetworkErrorDialogs() throws Exception {
		PublicationListActivity library = openLibraryWithAnIssueTheServiceLacks();
		row(library, 2).findViewById(R.id.issueThumb).performClick();
		assertEquals("Magazine error", shadowOf(dialog()).getTitle());
		assertEquals(Issue.DownloadState.NOT_STARTED, gone.getIssueList().get(0).getDownloadState());

		IssueListActivity list = openIssues(library, AppDetails.publicationMap.get("OM_Times"));
		// The network is turned off only after the list is open, so the tap below meets it
		// offline.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Position 1 is Spring_2013, not downloaded yet, so the tap needs the network.
		tapIssue(list, 1);
		assertEquals("Network error", shadowOf(dialog()).getTitle());
		assertEquals(Issue.DownloadState.NOT_STARTED, AppDetails.currentPublication.getIssueList().get(1).getDownloadState());
	}

	@Test
	public void showsTheMagazineErrorForALinkedIssueTheServiceLacks() throws Exception {
		Uri link = Uri.parse("tdiomtimes://magazine-service.example/test/missing/files/data/download.xml");
		follow(launch(PublicationListActivity.class, new Intent(Intent.ACTION_VIEW, link)), IssueListActivity.class);

		assertEquals("Magazine error", shadowOf(dialog()).getTitle());
	}
}
