/*
 * Runs the app's in-app billing against the market billing service under Robolectric. It covers a
 * restore at startup with no purchases, a buy answered as cancelled, and a buy signed with the
 * test's own key. Each test starts screens, then pumps the main looper so posted billing work runs
 * before it checks features, trial state, dialogs and the purchase database. upgrade starts the
 * upgrade screen as the app does, and waitFor polls for results that take time to arrive.
 */
package com.prideza.trafficsmart.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;
import com.prideza.trafficsmart.MoreActivity;
import com.prideza.trafficsmart.R;
import com.prideza.trafficsmart.SelectCityActivity;
import com.prideza.trafficsmart.ServerTest;
import com.prideza.trafficsmart.TrafficSmartApplication;
import com.prideza.trafficsmart.UpgradeActivity;
import com.prideza.trafficsmart.WelcomeActivity;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** In-app billing through the app, with the market's stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends ServerTest {

	@Test
	public void restoreRunsAtStartAndSplashGoesOn() throws Exception {
		final TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		// The flag must start false, so the wait below sees the restore set it rather than a
		// leftover value.
		assertFalse(app.getDevPrefBoolean("billingdb", false));
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// the market answers the restore with no purchases, and the splash moves on to the city choice
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The billingdb device preference turning true marks that the restore has
				// finished.
				return app.getDevPrefBoolean("billingdb", false);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the intent in place for the read that follows.
				return shadowOf(welcome).peekNextStartedActivity() != null;
			}
		});
		assertEquals(SelectCityActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// With nothing restored, the app stays on the free trial.
		assertTrue(app.isFreeTrial());
	}

	@Test
	public void cancelledUpgradeLeavesFeaturesAndClosesScreen() throws Exception {
		TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		Activity upgrade = upgrade(app, TrafficSmartApplication.FEATURE_USA);
		// the buy page was shown, and the market answered that the user cancelled
		assertNotNull(shadowOf(upgrade).getLastIntentSenderRequest());
		assertTrue(upgrade.isFinishing());
		assertFalse(app.hasWholeCountry());
		assertTrue(app.isFreeTrial());
		// A cancel must leave no row in the purchase database, the store a later start reads back.
		assertTrue(new PurchaseDatabase(app).queryAllPurchasedItems().isEmpty());
	}

	@Test
	public void boughtUpgradeGivesFeatureAndSurvivesRestart() throws Exception {
		TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		// the test's own key pair: the market stand-in signs the next purchase, the app checks it
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The app gets the matching public key as Base64 of its encoded form with no line breaks,
		// so signatures made with the private key verify.
		BillingSecurity.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MarketBillingService.buyNextPurchase(keys.getPrivate());

		Activity upgrade = upgrade(app, TrafficSmartApplication.FEATURE_USA);
		assertTrue(app.hasWholeCountry());
		assertFalse(app.isFreeTrial());
		// The success dialog is the latest one shown. Its OK click finishes the upgrade screen
		// only once the looper runs the posted work.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.upgradesuccess_usa), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(upgrade.isFinishing());

		// a new start of the app, on the same files, reads the purchase back from its database
		TrafficSmartApplication restarted = new TrafficSmartApplication();
		// attachBaseContext is protected, so it is called by reflection. Attaching the old base
		// context gives the new instance the same files and preferences, and it must come before
		// onCreate.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(restarted, app.getBaseContext());
		restarted.onCreate();
		assertTrue(restarted.hasWholeCountry());
		assertFalse(restarted.isFreeTrial());
	}

	/** Asks for an upgrade from a screen of the app and runs the upgrade screen it starts. */
	private static Activity upgrade(TrafficSmartApplication app, int feature) throws Exception {
		// A MoreActivity is set up so an app screen exists, and buyProduct must then start
		// UpgradeActivity.
		Activity host = Robolectric.buildActivity(MoreActivity.class).setup().get();
		app.buyProduct(feature);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
		// The upgrade screen is built from that very intent, so it sees what buyProduct put in it.
		// The looper is then idled so its queued billing work runs.
		ActivityController<UpgradeActivity> upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return upgrade.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls the condition for up to 60 seconds, checking it before each wait. Between checks
		// it sleeps 20 ms and idles the main looper so work posted there can run, and past the
		// deadline it fails with timed out.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
