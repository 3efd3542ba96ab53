/*
 * Checks the main screen's tab host after a later start: which screen each tab opens, that
 * choosing More hands control to a separate screen and Back returns with the earlier tab still
 * current, that Back on the main screen asks before leaving, and that without a camera city the
 * gallery and my-routes tabs stay on the map and prompt for an upgrade. Both tests begin with
 * start(), which stores the preferences the start reads and then settles on MainActivity. The
 * second test buys with a fresh RSA key pair, so the market's signed answer passes
 * BillingSecurity.
 */
package com.prideza.trafficsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TabHost;

import com.android.vending.billing.MarketBillingService;
import com.prideza.trafficsmart.billing.BillingSecurity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends ServerTest {
	final TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
	final StartApp host = new StartApp();


	/** A later start with a city chosen before, through the splash to the main screen. */
	MainActivity start() throws Exception {
		// Both preferences must be in place before launch(), since the start reads them to pick
		// its screen; settle() is expected to end on MainActivity, and the cast fails if it does
		// not.
		app.setCheckImport(false);
		app.setPrefString("current_city", "ARL");
		host.launch();
		return (MainActivity) host.settle();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void tabsMoreReturnsToTabBeforeAndBackAsksFirst() throws Exception {
		MainActivity main = start();
		TabHost tabs = main.getTabHost();
		String[] tags = { "map", "gallery", "myroutes", "more" };
		Class<?>[] screens = { CameraActivity.class, ListModeActivity.class, BaseActivityGroup.class, EmptyActivity.class };
		assertEquals("map", tabs.getCurrentTabTag());
		for (int i = 0; i < tags.length; i++) {
			// Each tab's content intent names the screen class that tag opens; tags and screens
			// are paired by index.
			Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
		}
		// The my-routes tab opens a generic activity group, and the screen shown inside it travels
		// as the "activity" extra of that intent.
		assertEquals(RouteManageActivity.class, shadowOf(shadowOf(tabs).getSpecByTag("myroutes")).getContentAsIntent().getSerializableExtra("activity"));

		tabs.setCurrentTab(1);
		assertEquals("gallery", tabs.getCurrentTabTag());
		// Choosing the More tab does not make it current: the tag stays "gallery" while
		// MoreActivity opens on its own, and Back from it must return to the same MainActivity
		// with that tab kept.
		tabs.setCurrentTab(3);
		assertEquals("gallery", tabs.getCurrentTabTag());
		MoreActivity more = (MoreActivity) host.settle();
		more.onBackPressed();
		assertEquals(main, host.settle());
		assertEquals("gallery", tabs.getCurrentTabTag());

		// Back asks first: no stays, yes leaves
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			main.onBackPressed();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.exit_dialog_message), message(ask));
			ask.getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(which == DialogInterface.BUTTON_POSITIVE, main.isFinishing());
		}
	}

	@Test
	public void galleryAndMyRoutesAskForUpgradeWithoutCity() throws Exception {
		MainActivity main = start();
		// the user buys a city's traffic flow alone, through the market's stand-in
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		BillingSecurity.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MarketBillingService.buyNextPurchase(keys.getPrivate());
		// Flow for one city without its cameras gives the state the tabs below need: hasCity false
		// and hasFlow true.
		app.buyProduct(TrafficSmartApplication.FEATURE_FLOWCITY);
		host.settle();
		// The positive button of the upgrade screen's dialog confirms the purchase, after which
		// settle() must come back to the same MainActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(main, host.settle());
		assertFalse(app.hasCity());
		assertTrue(app.hasFlow());

		TabHost tabs = main.getTabHost();
		for (int tab : new int[] { 1, 2 }) {
			// Tabs 1 and 2 are gallery and my routes; without a city each switch is refused, the
			// tag stays "map", and the prompt is dismissed so the next round reads a newly shown
			// one.
			tabs.setCurrentTab(tab);
			assertEquals("map", tabs.getCurrentTabTag());
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.upgradecity), message(ask));
			ask.dismiss();
		}
	}
}
