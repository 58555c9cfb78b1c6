/*
 * Tests the adapter through HostExample, calling its setUp directly because JUnit does not run
 * another class's @Before. load() clears the events, makes an adapter and loads it, and returns
 * what followed initialization. loadShowPress requires a successful load, then returns the live
 * event list from the show on. prefs is the "storedData" file where the tests seed or read
 * impression counts, the saved force_url dialog and the debug flag.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TOSAppLovinCustomAdTest {
	static final String UNITY = "TOS-SDK Manager: ";
	/**
	 * Analytics events arrive as "name<||>config", and errors append "<||>cDetails<||>" and the
	 * exception.
	 */
	static final String EVENT = UNITY + "TOSAppLovinCustomAdSendAnlEvent(";
	
	/**
	 * JUnit makes a new instance per test, so each test has its own host and event list.
	 */
	HostExample host = new HostExample();
	SharedPreferences prefs;
	TOSAppLovinCustomAd ad;
	
	@Before
	public void setUp() {
		host.setUp();
		prefs = host.activity.getSharedPreferences("storedData", Context.MODE_PRIVATE);
	}
	
	/** Creates, initializes and loads an adapter as MAX does; returns the events that the load added. */
	List<String> load(String format, String adUnitId, String config) {
		host.events.clear();
		ad = host.adapter();
		host.load(ad, format, adUnitId, config);
		// Index 0 is "onCompletion INITIALIZED_SUCCESS". The result is a view onto events, so read
		// it before more events are recorded: a later add invalidates it.
		return host.events.subList(1, host.events.size());
	}
	
	/** Loads, shows and presses a button; returns the events from the show on. */
	List<String> loadShowPress(String format, String config, String press) {
		assertTrue(load(format, "unit1", config).get(0).endsWith("AdLoaded"));
		host.events.clear();
		host.show(ad, format, "unit1", config);
		host.pressDialog(press);
		// The live list is returned, so events recorded later appear in it. buttonsAndActions
		// relies on this.
		return host.events;
	}
	
	@Test
	public void initializeSucceeds() {
		host.adapter();
		assertEquals(Arrays.asList("onCompletion INITIALIZED_SUCCESS"), host.events);
	}
	
	@Test
	public void interstitialDialogConfirmsToStoreListing() {
		String config = "Hi <app_name>|Rate us?|2|Sure|Later|url|store|";
		String resolved = "Hi Sample Game|Rate us?|2|Sure|Later|url|store|";
		// The order is displayed, impression, dialog, click event, clicked, store listing, hidden.
		// <app_name> is already replaced in the impression event's config, and the "store"
		// destination leads to GoToStoreListing.
		assertEquals(Arrays.asList("onInterstitialAdDisplayed", EVENT + "cCustDialogImp<||>" + resolved + ")",
			"dialog: Hi Sample Game | Rate us? | buttons: [Sure] [Later]", EVENT + "cCustDialogClickPos<||>" + resolved + ")",
			"onInterstitialAdClicked", UNITY + "TOSAppLovinCustomAdGoToStoreListing()", "onInterstitialAdHidden"),
			loadShowPress("interstitial", config, "positive"));
	}
	
	@Test
	public void rewardedDialogRewardsOnShow() {
		// The reward comes right after display, before the dialog. The negative press sends
		// ClickNeg and no click callback.
		assertEquals(Arrays.asList("onRewardedAdDisplayed", "onUserRewarded 0 ", EVENT + "cCustDialogImp<||>T|M|2|Yes|No|url|store|)",
			"dialog: T | M | buttons: [Yes] [No]", EVENT + "cCustDialogClickNeg<||>T|M|2|Yes|No|url|store|)", "onRewardedAdHidden"),
			loadShowPress("rewarded", "T|M|2|Yes|No|url|store|", "negative"));
	}
	
	@Test
	public void crossPromoGoesToUnityAndBlockerShowsNothing() {
		// A cross-promo passes its config to Unity before display and logs its impression after
		// hiding. A blocker logs its impression first. Neither ever builds a dialog, which
		// assertNull confirms.
		assertEquals(Arrays.asList(UNITY + "ShowCustomCrossPromoAd(T|M|2|Y|N|cross-promo|store|)", "onInterstitialAdDisplayed",
			"onInterstitialAdHidden", EVENT + "cCustDialogImp<||>T|M|2|Y|N|cross-promo|store|)"),
			loadShowPress("interstitial", "T|M|2|Y|N|cross-promo|store|", "positive"));
		assertEquals(Arrays.asList(EVENT + "cCustDialogImp<||>T|M|2|Y|N|blocker|store|)", "onRewardedAdDisplayed",
			"onUserRewarded 0 ", "onRewardedAdHidden"), loadShowPress("rewarded", "T|M|2|Y|N|blocker|store|", "positive"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void bannerFillsOnlyForBlocker() {
		// Only a blocker config fills a banner. A url config gets 773.
		assertEquals(Arrays.asList("onAdViewAdLoaded View", "onAdViewAdDisplayed"), load("banner", "unit1", "T|M|2|Y|N|blocker|store|"));
		assertEquals(Arrays.asList("onAdViewAdLoadFailed 773 No Fill"), load("banner", "unit1", "T|M|2|Y|N|url|store|"));
	}
	
	@Test
	public void loadErrorsGoToTheListenerOfTheFormat() {
		for(String format : new String[] {"interstitial", "rewarded", "banner"}) {
			String failed = format.equals("banner") ? "onAdViewAdLoadFailed " : format.equals("rewarded") ? "onRewardedAdLoadFailed " : "onInterstitialAdLoadFailed ";
			// Both an empty config (771) and an empty ad unit id (770) fail with the listener of
			// the loaded format.
			assertEquals(Arrays.asList(failed + "771 Empty Server Parameter"), load(format, "unit1", ""));
			assertEquals(Arrays.asList(failed + "770 Empty AL Ad Unit ID"), load(format, "", "T|M|2|Y|N|url|store|"));
			// Seven fields give an ArrayIndexOutOfBoundsException, so the eighth separator is
			// required even when the keyword field is empty.
			List<String> invalid = load(format, "unit1", "T|M|2|Y|N|url|store");
			assertTrue(invalid.get(0).startsWith(EVENT + "cCustDialogErrConfig<||>T|M|2|Y|N|url|store<||>cDetails<||>java.lang.ArrayIndexOutOfBoundsException"));
			assertEquals(failed + "772 Invalid Server Configuration", invalid.get(1));
			// A lifetime count of 1 already reaches the cap of 1.
			prefs.edit().putInt("ALCustomDialogAd_ltImpCount_c1", 1).commit();
			assertEquals(Arrays.asList(failed + "769 Frequency capped on device"), load(format, "unit1", "T|M|2|Y|N|url|store||c1|1"));
			// A keyword field triggers a check, and a false answer ends the load in 773.
			load(format, "unit1", "T|M|2|Y|N|url|store|kw");
			host.keywordAnswer("unit1", false);
			assertEquals(failed + "773 No Fill", host.events.get(host.events.size() - 1));
		}
	}
	
	@Test
	public void keywordsAreCheckedByUnityForTheAdUnit() {
		assertEquals(Arrays.asList(UNITY + "TOSAppLovinCustomAdCheckKeywords(unit1<||>vip,de)"), load("interstitial", "unit1", "T|M|2|Y|N|url|store|vip,de"));
		host.keywordAnswer("unit2", true);
		// Only the check event follows initialization, so the answer for unit2 did nothing.
		assertEquals(1, host.events.size() - 1);
		host.keywordAnswer("unit1", true);
		assertEquals("onInterstitialAdLoaded", host.events.get(host.events.size() - 1));
	}
	
	@Test
	public void shownImpressionsCountTowardTheDailyCap() {
		// One shown impression against a daily cap of 1 caps the next load.
		loadShowPress("interstitial", "T|M|2|Y|N|url|store||c1|5|1", "negative");
		assertEquals(Arrays.asList("onInterstitialAdLoadFailed 769 Frequency capped on device"), load("interstitial", "unit1", "T|M|2|Y|N|url|store||c1|5|1"));
	}
	
	@Test
	public void capRules() {
		// The daily count is stored as "yyyy-MM-dd,count" for the default time zone.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Lifetime cap: reached at the cap, and counted by a shown blocker.
		loadShowPress("interstitial", "T|M|2|Y|N|blocker|store||c1|2", "negative");
		assertEquals(1, prefs.getInt("ALCustomDialogAd_ltImpCount_c1", 0));
		assertEquals(today + ",1", prefs.getString("ALCustomDialogAd_dailyImpCount_c1", ""));
		// A count of 1 under a cap of 2 still loads. Setting the count to 2 caps it, so the cap
		// applies once the count reaches it.
		assertEquals("onInterstitialAdLoaded", load("interstitial", "unit1", "T|M|2|Y|N|url|store||c1|2").get(0));
		prefs.edit().putInt("ALCustomDialogAd_ltImpCount_c1", 2).commit();
		assertEquals("onInterstitialAdLoadFailed 769 Frequency capped on device", load("interstitial", "unit1", "T|M|2|Y|N|url|store||c1|2").get(0));
		// Daily cap: only today's count counts, and another day restarts at one.
		prefs.edit().putString("ALCustomDialogAd_dailyImpCount_c2", "2000-01-01,3").commit();
		loadShowPress("interstitial", "T|M|2|Y|N|url|store||c2|0|2", "negative");
		assertEquals(today + ",1", prefs.getString("ALCustomDialogAd_dailyImpCount_c2", ""));
		assertEquals("onInterstitialAdLoaded", load("interstitial", "unit1", "T|M|2|Y|N|url|store||c2|0|2").get(0));
		prefs.edit().putString("ALCustomDialogAd_dailyImpCount_c2", today + ",2").commit();
		assertEquals("onInterstitialAdLoadFailed 769 Frequency capped on device", load("interstitial", "unit1", "T|M|2|Y|N|url|store||c2|0|2").get(0));
		// No campaign id is never capped, and cross-promo is never counted.
		for(int i = 0; i < 2; i++) {
			// An empty campaign id is loaded and shown twice with no cap hit. The cross-promo
			// leaves no c3 key.
			loadShowPress("interstitial", "T|M|2|Y|N|url|store|||1|1", "negative");
			loadShowPress("interstitial", "T|M|2|Y|N|cross-promo|store||c3|1|1", "negative");
		}
		assertFalse(prefs.contains("ALCustomDialogAd_ltImpCount_c3"));
		// An unreadable daily count blocks the load.
		prefs.edit().putString("ALCustomDialogAd_dailyImpCount_c4", today).commit();
		List<String> unreadable = load("interstitial", "unit1", "T|M|2|Y|N|url|store||c4|0|5");
		assertTrue(unreadable.get(0).startsWith(EVENT + "cCustDialogErrImpCap<||>T|M|2|Y|N|url|store||c4|0|5<||>cDetails<||>"));
		assertEquals("onInterstitialAdLoadFailed 769 Frequency capped on device", unreadable.get(1));
	}
	
	@Test
	public void buttonsAndActions() {
		// Two buttons only for a count of 2.
		assertEquals("dialog: T | M | buttons: [N]", loadShowPress("interstitial", "T|M|3|Y|N|url|store|", "positive").get(2));
		// Hidden at index 4 means nothing opened between the dismiss and hiding.
		assertEquals("onInterstitialAdHidden", host.events.get(4));
		// Confirm opens the dest only for url; a URL dest goes to the URL.
		assertEquals(UNITY + "TOSAppLovinCustomAdGoToURL(https://a.example/x)", loadShowPress("interstitial", "T|M|2|Y|N|url|https://a.example/x|", "positive").get(5));
		// A force_url confirm opens nothing: hidden is the fifth and last event.
		assertEquals("onInterstitialAdHidden", loadShowPress("interstitial", "T|M|2|Y|N|force_url|store|", "positive").get(4));
		assertEquals(5, host.events.size());
		// The two-button dismiss never opens the dest; the one-button one does only for force_url.
		assertEquals(5, loadShowPress("interstitial", "T|M|2|Y|N|force_url|store|", "negative").size());
		assertEquals(5, loadShowPress("interstitial", "T|M|1|Y|N|url|store|", "negative").size());
		// The positive label is empty here. A one-button force_url dismiss opens the URL at index
		// 5.
		assertEquals(UNITY + "TOSAppLovinCustomAdGoToURL(https://a.example/x)", loadShowPress("interstitial", "T|M|1||N|force_url|https://a.example/x|", "negative").get(5));
	}
	
	@Test
	public void savedForceUrlDialogShowsAtNextStartOnce() {
		// The shown force_url dialog is saved. The next start shows it with its one button and
		// opens the store, and the second start check adds no events.
		loadShowPress("interstitial", "Update|New version|1||Update now|force_url|store|", "negative");
		host.events.clear();
		host.startCheck("negative");
		assertEquals(Arrays.asList("dialog: Update | New version | buttons: [Update now]", UNITY + "TOSAppLovinCustomAdGoToStoreListing()"), host.events);
		host.startCheck("negative");
		assertEquals(2, host.events.size());
	}
	
	@Test
	public void savedForceUrlDialogOfAnotherVersionIsNotShown() {
		// A saved config whose saved version differs from the running app's is never shown.
		prefs.edit().putString("TOSForceUrlConfig_global", "U|M|1||OK|force_url|store|").putString("TOSForceUrlVersion_global", "1.0").commit();
		host.startCheck("negative");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void destroyIgnoresALateKeywordAnswer() {
		load("interstitial", "unit1", "T|M|2|Y|N|url|store|kw");
		ad.onDestroy();
		host.keywordAnswer("unit1", true);
		// Initialization and the check are the only events, so the destroyed adapter ignored the
		// answer.
		assertEquals(2, host.events.size());
	}
	
	@Test
	public void debugFlagLogsEachStep() {
		load("interstitial", "unit1", "T|M|2|Y|N|url|store|");
		// Without the flag, the adapter logs nothing under TOSSDK.
		assertTrue(ShadowLog.getLogsForTag("TOSSDK").isEmpty());
		prefs.edit().putBoolean("TOSDebug.SHOW_DEBUG_LOGS", true).commit();
		load("interstitial", "unit1", "T|M|2|Y|N|url|store|");
		// With "TOSDebug.SHOW_DEBUG_LOGS" set, the third TOSSDK line is the parsed title.
		assertEquals("[TOSAppLovinCustomAd.java] - mTitle: T", ShadowLog.getLogsForTag("TOSSDK").get(2).msg);
	}
}
