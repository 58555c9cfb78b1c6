package com.elvenor.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The start. Plays the host's part around TOSAppLovinCustomAd under Robolectric: the AppLovin MAX
 * SDK (creating, initializing, loading, showing and destroying the adapter, and its listeners) and
 * the game with its Unity side (the start-up check and the answer to a keyword check). It prints
 * every callback and every Unity message in order. Inputs are system properties: config, adUnitId,
 * format (interstitial, rewarded or banner), keywords (true or false), press (positive or
 * negative) and rounds. The tests drive the adapter through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * Holds callbacks and Unity messages in arrival order. unityMessage and run read it back, and
	 * the test class clears it and slices it between steps.
	 */
	final List<String> events = new ArrayList<>();
	Activity activity;
	
	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume. It is the context for the
		// SDK, the preferences, the broadcasts and the dialogs.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// UnityPlayer's stand-in logs under the tag "Unity"; those lines join the callbacks.
		ShadowLog.stream = new PrintStream(System.out) {
			@Override
			public void println(String line) {
				// ShadowLog writes lines as "I/Unity: text", and that prefix is 9 characters long.
				// substring(9) therefore keeps "TOS-SDK Manager: method(message)", the form
				// unityMessage and the tests match.
				if(line.startsWith("I/Unity: ")) {
					record(line.substring(9));
				} else if(line.contains("TOSSDK")) {
					super.println(line);
				}
			}
		};
	}
	
	@Test
	public void run() {
		// The ninth field onward is campaign id, lifetime cap and daily cap, as the tests use
		// them. The eighth field (keywords) is empty here, so no keyword check runs. With a daily
		// cap of 1, round two's load fails with 769 after round one has shown.
		String config = System.getProperty("config", "Hello <app_name>|Rate us?|2|Sure|Later|url|store||p1|5|1");
		String adUnitId = System.getProperty("adUnitId", "unit1");
		String format = System.getProperty("format", "interstitial");
		boolean keywords = Boolean.parseBoolean(System.getProperty("keywords", "true"));
		String press = System.getProperty("press", "positive");
		int rounds = Integer.parseInt(System.getProperty("rounds", "2"));
		
		record("game start");
		startCheck(press);
		// With rounds at 0 or below, only the two start checks run.
		for(int round = 1; round <= rounds; round++) {
			record("round " + round);
			TOSAppLovinCustomAd ad = adapter();
			load(ad, format, adUnitId, config);
			String kw = unityMessage("TOSAppLovinCustomAdCheckKeywords");
			if(kw != null) {
				// The check's message is "adUnitId<||>keywords". The escaped regex splits on the
				// literal "<||>", and element 0 is the ad unit id the answer must carry.
				keywordAnswer(kw.split("<\\|\\|>")[0], keywords);
			}
			// Shows only when the load's last callback is a success such as onInterstitialAdLoaded
			// or onRewardedAdLoaded. A banner is displayed by the load itself, so it is never
			// shown here.
			if(!format.equals("banner") && events.get(events.size() - 1).endsWith("AdLoaded")) {
				show(ad, format, adUnitId, config);
				pressDialog(press);
			}
			// After destroy, a late keyword answer is ignored, as destroyIgnoresALateKeywordAnswer
			// checks.
			ad.onDestroy();
		}
		// This second start check shows any force_url dialog that a round saved.
		record("game start");
		startCheck(press);
	}
	
	void record(String event) {
		events.add(event);
		System.out.println(event);
	}
	
	/** The message of the latest Unity call to method since the last round began, or null. */
	String unityMessage(String method) {
		// The scan stops at the latest "round " marker, so a check from an earlier round is never
		// answered twice. The test class clears events and records no marker, so there the scan
		// covers the whole list. Example: "TOS-SDK Manager:
		// TOSAppLovinCustomAdCheckKeywords(unit1<||>vip,de)" gives "unit1<||>vip,de", taken from
		// after the first '(' up to before the closing ')'.
		for(int i = events.size() - 1; i >= 0 && !events.get(i).startsWith("round "); i--) {
			if(events.get(i).startsWith("TOS-SDK Manager: " + method + "(")) {
				String e = events.get(i);
				return e.substring(e.indexOf('(') + 1, e.length() - 1);
			}
		}
		return null;
	}
	
	/** MAX's listeners: each callback is recorded with its error, reward or view. */
	Object listener() {
		// One proxy implements all four interfaces, so the same object can be cast to whichever
		// listener each adapter call takes.
		Class<?>[] types = {MaxInterstitialAdapterListener.class, MaxRewardedAdapterListener.class, MaxAdViewAdapterListener.class, MaxAdapter.OnCompletionListener.class};
		return Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
			String event = method.getName();
			// Proxy passes null args for methods without parameters.
			for(Object arg : args == null ? new Object[0] : args) {
				if(arg instanceof MaxAdapterError) {
					// For example, "onAdViewAdLoadFailed 773 No Fill".
					event += " " + ((MaxAdapterError) arg).getCode() + " " + ((MaxAdapterError) arg).getMessage();
				} else if(arg instanceof MaxReward) {
					// A reward of amount 0 with an empty label yields "onUserRewarded 0 ",
					// trailing space included, as the tests expect.
					event += " " + ((MaxReward) arg).getAmount() + " " + ((MaxReward) arg).getLabel();
				} else if(arg instanceof View) {
					event += " View";
				} else if(arg instanceof MaxAdapter.InitializationStatus) {
					// The enum's name is appended, as in "onCompletion INITIALIZED_SUCCESS".
					event += " " + arg;
				}
			}
			record(event);
			return null;
		});
	}
	
	/** MAX's parameters: the ad unit id and the server parameters' custom_parameters bundle. */
	MaxAdapterResponseParameters params(String adUnitId, String config) {
		// The config sits under "tos_config" in a bundle nested as "custom_parameters". Every
		// method other than the two getters answers null.
		Bundle custom = new Bundle();
		custom.putString("tos_config", config);
		Bundle server = new Bundle();
		server.putBundle("custom_parameters", custom);
		// The proxy implements both parameter interfaces, so adapter() can cast the same kind of
		// object to initialization parameters.
		Class<?>[] types = {MaxAdapterResponseParameters.class, MaxAdapterInitializationParameters.class};
		return (MaxAdapterResponseParameters) Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) ->
			method.getName().equals("getAdUnitId") ? adUnitId : method.getName().equals("getServerParameters") ? server : null);
	}
	
	TOSAppLovinCustomAd adapter() {
		TOSAppLovinCustomAd ad = new TOSAppLovinCustomAd(AppLovinSdk.getInstance(activity));
		// Initialization reports through the proxy listener, so "onCompletion INITIALIZED_SUCCESS"
		// is always the first event after an adapter is made.
		ad.initialize((MaxAdapterInitializationParameters) params(null, null), activity, (MaxAdapter.OnCompletionListener) listener());
		return ad;
	}
	
	void load(TOSAppLovinCustomAd ad, String format, String adUnitId, String config) {
		// Any format other than rewarded or banner loads as an interstitial. A banner always uses
		// MaxAdFormat.BANNER.
		if(format.equals("rewarded")) {
			ad.loadRewardedAd(params(adUnitId, config), activity, (MaxRewardedAdapterListener) listener());
		} else if(format.equals("banner")) {
			ad.loadAdViewAd(params(adUnitId, config), MaxAdFormat.BANNER, activity, (MaxAdViewAdapterListener) listener());
		} else {
			ad.loadInterstitialAd(params(adUnitId, config), activity, (MaxInterstitialAdapterListener) listener());
		}
	}
	
	void show(TOSAppLovinCustomAd ad, String format, String adUnitId, String config) {
		if(format.equals("rewarded")) {
			ad.showRewardedAd(params(adUnitId, config), activity, (MaxRewardedAdapterListener) listener());
		} else {
			ad.showInterstitialAd(params(adUnitId, config), activity, (MaxInterstitialAdapterListener) listener());
		}
	}
	
	/** The Unity side's answer to a keyword check. */
	void keywordAnswer(String adUnitId, boolean apply) {
		// The action and extra names are what the adapter listens for. An answer whose adUnitId
		// differs from the loading unit is ignored (see keywordsAreCheckedByUnityForTheAdUnit).
		Intent intent = new Intent("TOSAppLovinCustomAdKeywordResult");
		intent.putExtra("adUnitId", adUnitId);
		intent.putExtra("remoteKeywordsApply", apply);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		// LocalBroadcastManager delivers through the main looper, so idling makes the adapter
		// finish the load before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** The game at its start. */
	void startCheck(String press) {
		// The method is static, so no adapter is needed.
		TOSAppLovinCustomAd.checkAndShowSavedForceUrlDialog(activity);
		pressDialog(press);
	}
	
	/** Prints the showing dialog, if any, and presses the chosen button, or dismiss where there is no confirm. */
	void pressDialog(String press) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed. Without the isShowing check, a dialog
		// pressed earlier would be printed and pressed again.
		if(dialog == null || !dialog.isShowing()) {
			return;
		}
		Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// One-button dialogs hide the positive button. Then the negative button is pressed
		// whatever press says, as with the "T|M|3|…" config in buttonsAndActions.
		boolean hasPositive = positive.getVisibility() == View.VISIBLE;
		record("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
			+ " | buttons: " + (hasPositive ? "[" + positive.getText() + "] " : "") + "[" + negative.getText() + "]");
		(hasPositive && press.equals("positive") ? positive : negative).performClick();
		// The click's handlers and any posted work run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
