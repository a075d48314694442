/*
 * Checks which first screen AppStart.launch reaches from the splash under Robolectric for a fresh
 * install, for a user guide already closed with no profiles, and for Hermes mode.
 */
package com.selrenor.appocrcustomer;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.start.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The start path: splash to the first screen the user sees. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppStart.setUpDevice();
	}

	@Test
	public void freshInstallShowsTheUserGuide() {
		assertEquals(UserGuideActivity.class, AppStart.launch().getClass());
	}

	@Test
	public void guideSeenWithoutProfilesOpensTheNewProfileForm() {
		// The flags are set after setUpDevice has reopened and reloaded the model, and before
		// launch, which follows the splash to the screen these flags select.
		DataModel.getInstance().setShowUserGuideDialog(false);
		assertEquals(CreateProfileActivity.class, AppStart.launch().getClass());
	}

	@Test
	public void hermesModeShowsHermesActivity() {
		DataModel.getInstance().setShowUserGuideDialog(false);
		DataModel.getInstance().setHermesModeActive(true);
		assertEquals(HermesActivity.class, AppStart.launch().getClass());
	}
}
