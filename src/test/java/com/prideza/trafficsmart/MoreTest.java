/*
 * Covers the More tab and the product rules behind it: the trial's feature ticks, the like widget
 * and the popup it opens, the share, review, feedback and about links, which product each upgrade
 * prompt asks the market for, how product ids are named from what is already owned, and how the
 * trial's end comes from the time the trial server first saw the device. Purchases are answered by
 * the market signed with a fresh RSA key whose public half goes to BillingSecurity, and the
 * recorded ids are read back from PurchaseDatabase. Trial times are written into the server's
 * trial.properties under a new device id before the app asks again.
 */
package com.prideza.trafficsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.facebook.android.FbDialog;
import com.prideza.trafficsmart.billing.BillingSecurity;
import com.prideza.trafficsmart.billing.PurchaseDatabase;
import com.prideza.trafficsmart.server.FeedServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The More screen, the upgrade prompts, and the rules of products and the free trial. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends ServerTest {
	/**
	 * Milliseconds in a day; the long literal makes the whole product long.
	 */
	static final long DAY = 24 * 3600 * 1000L;


	static TrafficSmartApplication app() {
		return (TrafficSmartApplication) RuntimeEnvironment.getApplication();
	}

	/** A later start with a chosen city, on to the More tab. */
	static MoreActivity openMore(StartApp host) throws Exception {
		// The city is stored before launch so the start settles on MainActivity; the More tag is
		// then chosen and settle() returns the MoreActivity it opened.
		app().setPrefString("current_city", "ARL");
		host.launch();
		((MainActivity) host.settle()).getTabHost().setCurrentTabByTag("more");
		return (MoreActivity) host.settle();
	}

	/** Opens a popup from the like widget, as its page's window.open does. */
	static FbDialog openPopup(MoreActivity more) {
		// The like widget is the first child of vgLikeWebView; the message carries a
		// WebViewTransport as the platform does for window.open, and the chrome client must accept
		// it, show an FbDialog and put that dialog's WebView into the transport so the new page
		// loads there.
		WebView widget = (WebView) more.vgLikeWebView.getChildAt(0);
		Message msg = new Handler(Looper.getMainLooper()).obtainMessage(0, widget.new WebViewTransport());
		assertTrue(shadowOf(widget).getWebChromeClient().onCreateWindow(widget, false, true, msg));
		FbDialog popup = (FbDialog) ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertSame(popup.getWebView(), ((WebView.WebViewTransport) msg.obj).getWebView());
		return popup;
	}

	static void click(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds every view showing the label's text and clicks the first; performClick must report
		// that a listener ran.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
	}

	static boolean checked(TextView v) {
		// A feature row counts as ticked when it has a right-hand compound drawable, index 2 of
		// left, top, right, bottom.
		return v.getCompoundDrawables()[2] != null;
	}

	@Test
	public void moreShowsTrialFeaturesLikeWidgetAndItsLinks() throws Exception {
		TrafficSmartApplication app = app();
		StartApp host = new StartApp();
		MoreActivity more = openMore(host);

		// the trial gives the current city, flow and fast video, not the whole country
		assertEquals(View.VISIBLE, more.featureTrial.getVisibility());
		assertEquals("Arlington, VA", more.featureCity.getText().toString());
		assertTrue(checked(more.featureCity) && checked(more.featureFlow) && checked(more.featureVideo));
		assertFalse(checked(more.featureUSA));

		WebView widget = (WebView) more.vgLikeWebView.getChildAt(0);
		assertEquals(app.getString(R.string.config_facebook_like_url), shadowOf(widget).getLastLoadedUrl());
		openPopup(more);

		click(more, R.string.tellafriend);
		// Tell a friend and feedback wrap their intent in a chooser, so the intent that carries
		// the content is the EXTRA_INTENT extra; the review link is opened directly.
		Intent send = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(app.getString(R.string.tellafriend_content), send.getStringExtra(Intent.EXTRA_TEXT));

		click(more, R.string.writereview);
		Intent review = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(app.getString(R.string.share_about_applink), review.getDataString());

		click(more, R.string.sendfeedback);
		Intent mail = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + app.getString(R.string.sendfeedback_email), mail.getDataString());
		assertEquals("Feedback on version 2014.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click(more, R.string.aboutus);
		AboutActivity about = (AboutActivity) host.settle();
		assertEquals("Version 2014.1", about.txtVersion.getText().toString());
	}

	@Test
	public void upgradePromptsAskTheMarketForTheirProductAndUnpaidChangesNothing() throws Exception {
		TrafficSmartApplication app = app();
		// MoreActivity is built on its own, outside the tab host, so the activities its prompts
		// start can be read straight from it.
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();

		app.promptUpgradeCity();
		// After Upgrade the city prompt offers a list: item 0 buys the whole country and item 1
		// the city alone, both with the "showcam" extra; the country prompt passes no extra and
		// the flow prompt passes "showflow".
		pressUpgrade();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("trafficsmart.usa", upgrade(more, TrafficSmartApplication.FEATURE_USA, "showcam"));
		app.promptUpgradeCity();
		pressUpgrade();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("trafficsmart.city", upgrade(more, TrafficSmartApplication.FEATURE_CITY, "showcam"));
		app.promptUpgradeCountry();
		pressUpgrade();
		assertEquals("trafficsmart.usa", upgrade(more, TrafficSmartApplication.FEATURE_USA, null));
		app.promptUpgradeFlow();
		pressUpgrade();
		assertEquals("trafficsmart.flowcity", upgrade(more, TrafficSmartApplication.FEATURE_FLOWCITY, "showflow"));
		// the faster-video button of the camera screens (ShowCameraActivity.upgradeFasterVideo)
		app.buyProduct(16);
		assertEquals("trafficsmart.video", upgrade(more, TrafficSmartApplication.FEATURE_FASTVIDEO, null));

		// No buy page is answered here, so the trial stays, nothing is recorded and neither layer
		// preference is written.
		assertTrue(app.isFreeTrial());
		assertFalse(app.hasWholeCountry());
		assertTrue(new PurchaseDatabase(app).queryAllPurchasedItems().isEmpty());
		assertFalse(app.getSharedPreferences().contains("showtraffic") || app.getSharedPreferences().contains("showcamera"));
	}

	static void pressUpgrade() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	/** Runs the upgrade screen the prompt started; returns the product the market was asked for. */
	static String upgrade(ActivityController<MoreActivity> more, int feature, String extra) {
		// Takes the UpgradeActivity intent the prompt started and checks its feature and extra,
		// then runs that screen with MoreActivity paused; the screen must finish at once after
		// launching the market's IntentSender, whose saved intent carries the product id as
		// ITEM_ID.
		Intent intent = shadowOf(more.get()).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(feature, intent.getIntExtra("buyproduct", 0));
		assertEquals(extra, intent.getStringExtra("extra"));
		more.pause();
		ActivityController<UpgradeActivity> upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(upgrade.get().isFinishing());
		RoboIntentSender buyPage = (RoboIntentSender) shadowOf(upgrade.get()).getLastIntentSenderRequest().intentSender;
		// The upgrade screen is torn down and MoreActivity resumed, so the next prompt starts from
		// an active screen.
		upgrade.pause().stop().destroy();
		more.resume();
		return shadowOf(buyPage.getPendingIntent()).getSavedIntent().getStringExtra("ITEM_ID");
	}

	@Test
	public void productIdsFollowWhatIsOwnedAndDecodeBackToFeatures() throws Exception {
		TrafficSmartApplication app = app();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		BillingSecurity.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));

		PurchaseDatabase db = new PurchaseDatabase(app);
		// Flow for a city alone ends the trial without giving camera cities.
		assertEquals("trafficsmart.flowcity", buy(app, db, keys, TrafficSmartApplication.FEATURE_FLOWCITY));
		assertFalse(app.isFreeTrial());
		assertFalse(app.hasCity());
		assertTrue(app.hasFlow());
		// after flow alone a camera product has its plain name
		assertEquals("trafficsmart.city", buy(app, db, keys, TrafficSmartApplication.FEATURE_CITY));
		// doBuyProduct returns false for a feature already owned, and no request goes out.
		assertFalse(app.doBuyProduct(TrafficSmartApplication.FEATURE_CITY, false));
		assertFalse(app.hasFastVideo());
		// after cameras, a camera upgrade is named "<owned>.<owned after>"
		assertEquals("trafficsmart.city.city_video", buy(app, db, keys, TrafficSmartApplication.FEATURE_FASTVIDEO));
		assertTrue(app.hasFastVideo() && app.hasCityOnly());
		assertFalse(app.doBuyProduct(TrafficSmartApplication.FEATURE_FLOWUSA | TrafficSmartApplication.FEATURE_USA, false));
		assertEquals("trafficsmart.city_video.usa_video", buy(app, db, keys, TrafficSmartApplication.FEATURE_USA));
		assertTrue(app.hasWholeCountry());
		assertFalse(app.hasCityOnly());
		assertFalse(app.doBuyProduct(TrafficSmartApplication.FEATURE_CITY, false));
		assertEquals("trafficsmart.flowusa", buy(app, db, keys, TrafficSmartApplication.FEATURE_FLOWUSA));
		assertFalse(app.doBuyProduct(TrafficSmartApplication.FEATURE_FLOWCITY, false));
		assertTrue(app.hasFeature(0x1F));
	}

	/** A purchase the market answers as bought; returns the product id it recorded. */
	static String buy(TrafficSmartApplication app, PurchaseDatabase db, KeyPair keys, int feature) {
		// The ids owned before are removed from those owned after, so exactly one new id must
		// remain, and it is returned; doBuyProduct must accept the request, and idling lets the
		// signed answer be recorded.
		Set<String> owned = db.queryAllPurchasedItems();
		MarketBillingService.buyNextPurchase(keys.getPrivate());
		assertTrue(app.doBuyProduct(feature, false));
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> now = db.queryAllPurchasedItems();
		now.removeAll(owned);
		assertEquals(1, now.size());
		return now.iterator().next();
	}

	@Test
	public void trialEndsSevenDaysAfterTheServerFirstSawTheDevice() throws Exception {
		TrafficSmartApplication app = app();
		long now = System.currentTimeMillis();
		// before the server is asked, the trial runs seven days from the first start
		assertTrue(app.isFreeTrial());
		assertFalse(app.isFreeTrialExpired());
		// The first start came before now, so the lower bound allows a minute of slack ahead of
		// seven days.
		assertTrue(app.getDevPrefLong("expiry", 0) >= now - 60000 + 7 * DAY);

		// First seen seven days and a minute ago, so the trial ended a minute ago; the expected
		// end is the time cut to seconds plus seven days.
		long seen = firstSeen(app, "seen-long-ago-" + now, now - 7 * DAY - 60000);
		app.initFreeTrialExpiryDate();
		assertEquals(seen + 7 * DAY, app.getDevPrefLong("expiry", 0));
		assertTrue(app.isFreeTrialExpired());

		// First seen a minute less than seven days ago, so a new id brings the trial back to
		// running.
		firstSeen(app, "seen-lately-" + now, now - 7 * DAY + 60000);
		app.initFreeTrialExpiryDate();
		assertFalse(app.isFreeTrialExpired());

		// no answer from the server keeps the date it gave before
		long expiry = app.getDevPrefLong("expiry", 0);
		// With the server stopped the call gets no answer; finally starts it again on
		// FeedServer.PORT so later tests have it even if the call throws.
		FeedServer.stop();
		try {
			app.initFreeTrialExpiryDate();
		}
		finally {
			FeedServer.start(FeedServer.PORT);
		}
		assertEquals(expiry, app.getDevPrefLong("expiry", 0));
	}

	/** Gives the device a new id that the trial server first saw at the given time (to the second). */
	static long firstSeen(TrafficSmartApplication app, String id, long time) throws Exception {
		// A new ANDROID_ID makes the app present a device the server knows only through the entry
		// written below.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The server's file keeps times as yyyyMMddHHmmss in Etc/GMT+8, a zone eight hours behind
		// UTC whose sign follows the reversed POSIX style.
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/GMT+8"));
		File f = new File("target/server/trial.properties");
		Properties p = new Properties();
		// Entries from earlier calls are loaded first so writing the file keeps them.
		if (f.exists()) {
			FileInputStream in = new FileInputStream(f);
			p.load(in);
			in.close();
		}
		p.setProperty(id, sdf.format(new Date(time)));
		FileOutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
		// The written format has no milliseconds, so the returned time is cut to the second to
		// match what the server reports, e.g. 12345 ms becomes 12000.
		return time / 1000 * 1000;
	}
}
