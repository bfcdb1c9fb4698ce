package com.evrelio.omtimes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evrelio.omtimes.content.AppDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android's launcher does, or with -Dlink=URL as a VIEW
 * intent, lets it run until it is done, then prints what the screen shows and the activities the
 * app started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		// Without -Dlink, the app starts as it would from the launcher.
		String link = System.getProperty("link");
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		PublicationListActivity activity = Harness.launch(PublicationListActivity.class, intent);
		System.out.println("Screen: " + activity.getTitle());
		// Builds each cell as the grid would and prints its title and issue count.
		for (int i = 0; i < AppDetails.publicationAdapter.getCount(); i++) {
			View row = Harness.row(activity, i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.issueName)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.date)).getText());
		}
		// getNextStartedActivity removes each intent it returns, so this prints every started
		// activity once, in order.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("Started: " + started.getComponent().getShortClassName() + " " + started.getExtras());
		}
	}
}
