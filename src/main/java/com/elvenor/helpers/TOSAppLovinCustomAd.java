/*
 * Serves in-house dialog ads through AppLovin MAX mediation for interstitial, rewarded and banner
 * slots, driven by a pipe-separated config string from the server's custom parameters. A load
 * parses that string into the m-fields and checks per-campaign impression caps kept in
 * SharedPreferences. It then either reports a fill at once or asks the Unity side to check
 * keywords and waits for its broadcast reply. A later show reads the same fields to render an
 * AlertDialog, hand a cross-promo to Unity, or report a silent blocker impression, and then
 * updates the counters. A force_url config is also saved so the static entry point can show it
 * again on the next launch.
 */
package com.elvenor.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TOSAppLovinCustomAd
	extends MediationAdapterBase
	implements MaxInterstitialAdapter, MaxRewardedAdapter, MaxAdViewAdapter
{
	/**
	 * Every result path tests these in the order interstitial, then rewarded, and otherwise uses
	 * the banner listener, so one instance is meant to serve one ad format.
	 */
	private MaxInterstitialAdapterListener loadListenerInterstitial;
	private MaxRewardedAdapterListener loadListenerRewarded;
	private MaxAdViewAdapterListener loadListenerBanner;
	
	/**
	 * Set from the Activity by initialize and by every load or show; the receiver, dialogs and
	 * onDestroy all use it, so onDestroy needs an earlier initialize, load or show.
	 */
	private Context ctx;
	
	/**
	 * Campaign id from config field 9; when it is empty, caps are skipped and no impressions are
	 * counted. It is also the suffix of the two per-campaign preference keys.
	 */
	private String mCustID;
	
	/**
	 * Opened on the "storedData" file at every entry point; tosLog reads its debug flag from here,
	 * so it must be set before anything is logged.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	private String mTitle;
	private String mMessage;
	/**
	 * A value of 2 gives a confirm and a dismiss button; any other value gives the dismiss button
	 * alone.
	 */
	private int mNumButtons;
	private String mConfirm;
	private String mDismiss;
	private String mAction;
	private String mDestURL;
	private String mKwString;
	/**
	 * A value of zero in either cap turns that cap off.
	 */
	private int mLTImpCap;
	private int mDailyImpCap;
	
	public TOSAppLovinCustomAd(AppLovinSdk appLovinSdk) {
		super(appLovinSdk);
	}
	
	@Override
    public void onDestroy() {
    	// Clears all three listeners and drops the keyword receiver; prefs and ctx must already be
    	// set for this to run.
    	tosLog("onDestroy()");
		
		loadListenerInterstitial = null;
    	loadListenerRewarded = null;
    	loadListenerBanner = null;
		
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Server config after the <app_name> placeholder is replaced; it is sent with every analytics
	 * event and saved for force_url.
	 */
	private String tosConfigFromServer;
	/**
	 * Ad unit id of the pending load; a keyword reply with a different adUnitId is ignored.
	 */
	private String requestingALAdUnitId;
	
	// Receives the keyword check result sent back from the Unity side
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
			// A matching reply unregisters the receiver first, so each load takes exactly one
			// reply, while unmatched intents leave it registered.
			if(intent.getStringExtra("adUnitId").equals(requestingALAdUnitId)) {
				LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
				if(intent.getBooleanExtra("remoteKeywordsApply",false)) {
					if(loadListenerInterstitial != null) {
						loadListenerInterstitial.onInterstitialAdLoaded();
					} else if(loadListenerRewarded != null) {
						loadListenerRewarded.onRewardedAdLoaded();
					} else if(!TextUtils.isEmpty(mAction) && mAction.equals("blocker")) {
						loadListenerBanner.onAdViewAdLoaded(new View(ctx));
						loadListenerBanner.onAdViewAdDisplayed();
					} else {
						loadListenerBanner.onAdViewAdLoadFailed(new MaxAdapterError(773, "No Fill"));
					}
				} else {
					MaxAdapterError noFillError = new MaxAdapterError(773, "No Fill");
					if(loadListenerInterstitial != null) {
						loadListenerInterstitial.onInterstitialAdLoadFailed(noFillError);
					} else if(loadListenerRewarded != null) {
						loadListenerRewarded.onRewardedAdLoadFailed(noFillError);
					} else {
						loadListenerBanner.onAdViewAdLoadFailed(noFillError);
					}
				}
			}
	  }
	};
	
	/**
	 * Both keys take the suffix "global", so at most one saved force_url dialog exists at a time,
	 * stored together with the app version it was saved under.
	 */
	private static final String PREF_KEY_FORCE_URL_CONFIG = "TOSForceUrlConfig_";
	private static final String PREF_KEY_FORCE_URL_VERSION = "TOSForceUrlVersion_";

	/**
	 * Returns "" when the package lookup fails, and "" never matches a non-empty saved version.
	 */
	private static String getCurrentAppVersion(Context ctx) {
		String versionName = "";
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = info.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			Log.e("TOSSDK", "Error getting app version: " + e.getMessage());
		}
		return versionName;
	}
	
	@Override
	public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener) {
		// Reports success at once; the only setup is storing the context and preferences.
		ctx = activity;
		prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		tosLog("initialize() with serverParameters: " + parameters.getServerParameters());
		
		onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
	}
	
	/**
	 * Shows the saved force_url dialog again only when it was saved under the current app version,
	 * so after an app update the old entry is no longer shown.
	 */
	public static void checkAndShowSavedForceUrlDialog(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		String currentVersion = getCurrentAppVersion(ctx);
		String savedVersion = prefs.getString(PREF_KEY_FORCE_URL_VERSION + "global", "");

		if (!TextUtils.isEmpty(savedVersion) && savedVersion.equals(currentVersion)) {
			String config = prefs.getString(PREF_KEY_FORCE_URL_CONFIG + "global", "");
			if (!TextUtils.isEmpty(config)) {
				showSavedForceUrlDialog(ctx, config);
			}
		}
	}

	private static void showSavedForceUrlDialog(Context ctx, String tosConfig) {
		try {
			// Uses the same field layout as parseConfiguration but needs only the first seven
			// fields; a shorter config is ignored without a message.
			String[] cParts = TextUtils.split(tosConfig, Pattern.quote("|"));
			if (cParts.length < 7) return;

			String title = cParts[0];
			String message = cParts[1];
			int numButtons = 0;
			if (!TextUtils.isEmpty(cParts[2])) {
				numButtons = Integer.parseInt(cParts[2]);
			}
			String dismiss = cParts[4];
			String action = cParts[5];
			String destURL = cParts[6];

			// Only force_url configs are shown again; any other action returns without a dialog.
			if (!"force_url".equals(action)) return;

			ApplicationInfo applicationInfo = ctx.getApplicationInfo();
			int appIconResId = 0;
			try {
				appIconResId = applicationInfo.icon;
			} catch (Exception e) {}

			AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
			ad.setIcon(appIconResId);
			if (title != null) {
				ad.setTitle(title);
			}
			if (message != null) {
				ad.setMessage(message);
			}
			// Back and outside touches cannot close the dialog, and its only button opens the
			// destination, so the user has to go through it.
			ad.setCancelable(false);

			ad.setNegativeButton(dismiss, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The value "store" sends Unity to the store listing; any other value is
					// passed on as a URL.
					if (destURL.equals("store")) {
						UnityPlayer.UnitySendMessage("TOS-SDK Manager", "TOSAppLovinCustomAdGoToStoreListing", "");
					} else {
						UnityPlayer.UnitySendMessage("TOS-SDK Manager", "TOSAppLovinCustomAdGoToURL", destURL);
					}

					// The saved keys are cleared only after the button is tapped, so the dialog
					// comes back on every launch until then.
					SharedPreferences prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove(PREF_KEY_FORCE_URL_CONFIG + "global");
					editor.remove(PREF_KEY_FORCE_URL_VERSION + "global");
					editor.apply();
				}
			});
			ad.show();
		} catch (Exception e) {
			Log.e("TOSSDK", "Error showing saved force_url dialog: " + e.getMessage());
		}
	}

	@Override
	public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
		// Each entry point first refreshes the context and preferences from the Activity it is
		// given, since tosLog needs prefs.
		ctx = activity;
		prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		tosLog("loadInterstitialAd() parameters.getAdUnitId(): " + parameters.getAdUnitId() + " serverParameters: " + parameters.getServerParameters());
		
		loadListenerInterstitial = listener;
		
		loadCustomDialogAd(parameters);
	}

	@Override
	public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
		ctx = activity;
		prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		tosLog("showInterstitialAd() parameters.getAdUnitId(): " + parameters.getAdUnitId() + " serverParameters: " + parameters.getServerParameters());
		
		loadListenerInterstitial = listener;
		
		// The show relies on the fields parsed by the preceding load and does not read the
		// parameters again.
		showCustomDialogAd();
	}

	@Override
	public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
		ctx = activity;
		prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		tosLog("loadRewardedAd() parameters.getAdUnitId(): " + parameters.getAdUnitId() + " serverParameters: " + parameters.getServerParameters());
		
		loadListenerRewarded = listener;
		
		loadCustomDialogAd(parameters);
	}

	@Override
	public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
		ctx = activity;
		prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		tosLog("showRewardedAd() parameters.getAdUnitId(): " + parameters.getAdUnitId() + " serverParameters: " + parameters.getServerParameters());
		
		loadListenerRewarded = listener;
		
		showCustomDialogAd();
	}

	@Override
	public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat maxAdFormat, Activity activity, MaxAdViewAdapterListener listener) {
		ctx = activity;
		prefs = ctx.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		tosLog("loadAdViewAd() parameters.getAdUnitId(): " + parameters.getAdUnitId() + " serverParameters: " + parameters.getServerParameters());
		
		loadListenerBanner = listener;
		
		loadCustomDialogAd(parameters);
	}

	@Override
	public String getSdkVersion() {
		return null;
	}

	@Override
	public String getAdapterVersion() {
		return null;
	}
	
	private void loadCustomDialogAd(MaxAdapterResponseParameters parameters) {
		// Checks run in this order: empty config (771), empty ad unit (770), parse failure (772),
		// cap reached (769), no fill (773).
		Bundle sParms = parameters.getServerParameters().getBundle("custom_parameters");
		
		if(TextUtils.isEmpty(sParms.getString("tos_config"))) {
			MaxAdapterError emptyServerParameterError = new MaxAdapterError(771, "Empty Server Parameter");
			if(loadListenerInterstitial != null) {
				loadListenerInterstitial.onInterstitialAdLoadFailed(emptyServerParameterError);
			} else if(loadListenerRewarded != null) {
				loadListenerRewarded.onRewardedAdLoadFailed(emptyServerParameterError);
			} else {
				loadListenerBanner.onAdViewAdLoadFailed(emptyServerParameterError);
			}
			return;
		}
		
		if(TextUtils.isEmpty(parameters.getAdUnitId())) {
			MaxAdapterError emptyALAdUnitIdError = new MaxAdapterError(770, "Empty AL Ad Unit ID");
			if(loadListenerInterstitial != null) {
				loadListenerInterstitial.onInterstitialAdLoadFailed(emptyALAdUnitIdError);
			} else if(loadListenerRewarded != null) {
				loadListenerRewarded.onRewardedAdLoadFailed(emptyALAdUnitIdError);
			} else {
				loadListenerBanner.onAdViewAdLoadFailed(emptyALAdUnitIdError);
			}
			return;
		}
		
		// Stored before the keyword request goes out, so the broadcast reply can be matched
		// against it.
		requestingALAdUnitId = parameters.getAdUnitId();
		
		String appName;
		ApplicationInfo applicationInfo = ctx.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// An app with no label resource falls back to its literal label for the <app_name>
		// substitution.
		if(stringId == 0) {
		  appName = applicationInfo.nonLocalizedLabel.toString();
		} else {
		  appName = ctx.getString(stringId);
		}
		tosConfigFromServer = sParms.getString("tos_config").replace("<app_name>",appName);
		if(parseConfiguration()) {
			if(impCapPass()) {
				// With no keywords the load resolves right here; otherwise it resolves later in
				// mMessageReceiver.
				if(TextUtils.isEmpty(mKwString)) {
					if(loadListenerInterstitial != null) {
						loadListenerInterstitial.onInterstitialAdLoaded();
					} else if(loadListenerRewarded != null) {
						loadListenerRewarded.onRewardedAdLoaded();
					} else if(!TextUtils.isEmpty(mAction) && mAction.equals("blocker")) {
						loadListenerBanner.onAdViewAdLoaded(new View(ctx));
						loadListenerBanner.onAdViewAdDisplayed();
					} else {
						loadListenerBanner.onAdViewAdLoadFailed(new MaxAdapterError(773, "No Fill"));
					}
				} else {
					// Keyword check is done on the Unity side; the result comes back through mMessageReceiver
					LocalBroadcastManager.getInstance(ctx).registerReceiver(mMessageReceiver, new IntentFilter("TOSAppLovinCustomAdKeywordResult"));
					// The payload is adUnitId<||>keywords; for example, unit "abc" with keywords
					// "x,y" gives "abc<||>x,y".
					UnityPlayer.UnitySendMessage("TOS-SDK Manager", "TOSAppLovinCustomAdCheckKeywords", parameters.getAdUnitId() + "<||>" + mKwString);
				}
			} else {	
				MaxAdapterError impCapError = new MaxAdapterError(769, "Frequency capped on device");
				if(loadListenerInterstitial != null) {
					loadListenerInterstitial.onInterstitialAdLoadFailed(impCapError);
				} else if(loadListenerRewarded != null) {
					loadListenerRewarded.onRewardedAdLoadFailed(impCapError);
				} else {
					loadListenerBanner.onAdViewAdLoadFailed(impCapError);
				}
			}
		} else {
			MaxAdapterError invalidServerConfigError = new MaxAdapterError(772, "Invalid Server Configuration");
			if(loadListenerInterstitial != null) {
				loadListenerInterstitial.onInterstitialAdLoadFailed(invalidServerConfigError);
			} else if(loadListenerRewarded != null) {
				loadListenerRewarded.onRewardedAdLoadFailed(invalidServerConfigError);
			} else {
				loadListenerBanner.onAdViewAdLoadFailed(invalidServerConfigError);
			}
		}
	}
	
	private void showCustomDialogAd() {
		// Falls back to getApplicationContext() when no Activity has been stored.
		Context appContext = ctx != null ? ctx.getApplicationContext() : getApplicationContext();
		
		int appIconResId = 0;
		PackageManager pm = appContext.getPackageManager();
	    try {
	        appIconResId = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).icon;
	    } catch (PackageManager.NameNotFoundException e) {}
		
		// For cross-promo, Unity renders the ad from the raw config, so display and hide are
		// reported back to back and a rewarded slot pays out at once. The early return skips the
		// counter update at the end, so these shows do not count toward the caps.
		if(mAction.equals("cross-promo")) {
			UnityPlayer.UnitySendMessage("TOS-SDK Manager", "ShowCustomCrossPromoAd", tosConfigFromServer);
			if(loadListenerInterstitial != null) {
				loadListenerInterstitial.onInterstitialAdDisplayed();
				loadListenerInterstitial.onInterstitialAdHidden();
			} else if(loadListenerRewarded != null) {
				loadListenerRewarded.onRewardedAdDisplayed();
				loadListenerRewarded.onUserRewarded(getReward());
				loadListenerRewarded.onRewardedAdHidden();
			}
			sendCustomDialogEvent("cCustDialogImp");
			return;
		} else if(mAction.equals("blocker")) {
			sendCustomDialogEvent("cCustDialogImp");
			if(loadListenerInterstitial != null) {
				loadListenerInterstitial.onInterstitialAdDisplayed();
				loadListenerInterstitial.onInterstitialAdHidden();
	        } else {
				loadListenerRewarded.onRewardedAdDisplayed();
				loadListenerRewarded.onUserRewarded(getReward());
				loadListenerRewarded.onRewardedAdHidden();
	        }
		} else {
			AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
			ad.setIcon(appIconResId);
			if(mTitle != null) {
				ad.setTitle(mTitle);
			}
			if(mMessage != null) {
				ad.setMessage(mMessage);
			}
			ad.setCancelable(false);
			// Two buttons give confirm and dismiss; otherwise the dismiss button is the only way
			// to close the dialog.
			if(mNumButtons == 2) {
				ad.setPositiveButton(mConfirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendCustomDialogEvent("cCustDialogClickPos");
						// Only the url action makes the confirm button a click that opens the
						// destination; for other actions, confirm just closes the dialog.
						if(mAction.equals("url")) {
							if(loadListenerInterstitial != null) {
								loadListenerInterstitial.onInterstitialAdClicked();
							} else {
								loadListenerRewarded.onRewardedAdClicked();
							}
							if(mDestURL.equals("store")) {
								UnityPlayer.UnitySendMessage("TOS-SDK Manager", "TOSAppLovinCustomAdGoToStoreListing", "");
							} else {
								UnityPlayer.UnitySendMessage("TOS-SDK Manager", "TOSAppLovinCustomAdGoToURL", mDestURL);
							}
						}
						if(loadListenerInterstitial != null) {
							loadListenerInterstitial.onInterstitialAdHidden();
						} else {
							loadListenerRewarded.onRewardedAdHidden();
				        }
				    }
				});
				ad.setNegativeButton(mDismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendCustomDialogEvent("cCustDialogClickNeg");
						if(loadListenerInterstitial != null) {
							loadListenerInterstitial.onInterstitialAdHidden();
						} else {
							loadListenerRewarded.onRewardedAdHidden();
				        }
				    }
				});
			} else {
				ad.setNegativeButton(mDismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendCustomDialogEvent("cCustDialogClickNeg");
						// In the one-button layout, the dismiss button counts as the click for
						// force_url and opens the destination.
						if(mAction.equals("force_url")) {
							if(loadListenerInterstitial != null) {
								loadListenerInterstitial.onInterstitialAdClicked();
							} else {
								loadListenerRewarded.onRewardedAdClicked();
							}
							if(mDestURL.equals("store")) {
								UnityPlayer.UnitySendMessage("TOS-SDK Manager", "TOSAppLovinCustomAdGoToStoreListing", "");
							} else {
								UnityPlayer.UnitySendMessage("TOS-SDK Manager", "TOSAppLovinCustomAdGoToURL", mDestURL);
							}
						}
						if(loadListenerInterstitial != null) {
							loadListenerInterstitial.onInterstitialAdHidden();
						} else {
							loadListenerRewarded.onRewardedAdHidden();
				        }
				    }
				});
			}
			ad.show();
			// Saved so that checkAndShowSavedForceUrlDialog shows it again at the app's next start.
			if(mAction.equals("force_url")) {
				prefsEditor.putString(PREF_KEY_FORCE_URL_CONFIG + "global", tosConfigFromServer);
				prefsEditor.putString(PREF_KEY_FORCE_URL_VERSION + "global", getCurrentAppVersion(ctx));
				prefsEditor.apply();
			}
			// Display and reward are reported right after show(), before the user taps anything;
			// hide is reported from the button handlers.
			if(loadListenerInterstitial != null) {
				loadListenerInterstitial.onInterstitialAdDisplayed();
	        } else {
				loadListenerRewarded.onRewardedAdDisplayed();
				loadListenerRewarded.onUserRewarded(getReward());
	        }
			sendCustomDialogEvent("cCustDialogImp");
		}
		// Counters change only for campaigns that have an id. The lifetime count goes up by one,
		// and the daily entry has the form "date,count": today with 2 stored becomes today with 3,
		// while an entry from an earlier day is replaced by today with 1.
		if(!TextUtils.isEmpty(mCustID)) {
			int ltImpCount = prefs.getInt("ALCustomDialogAd_ltImpCount_" + mCustID,0);
			
			ltImpCount++;
			
			prefsEditor.putInt("ALCustomDialogAd_ltImpCount_" + mCustID,ltImpCount);
			
			String rawDayImpStr = prefs.getString("ALCustomDialogAd_dailyImpCount_" + mCustID,"2000-01-01,0");
			String[] dParts = TextUtils.split(rawDayImpStr,Pattern.quote(","));
			String dayImpDateStr = dParts[0];
			String nowDateStr = todayDateStringIso();
			int dayImpCount = 0;
			
			if(dayImpDateStr.equals(nowDateStr)) {
				if(!TextUtils.isEmpty(dParts[1])) {
					dayImpCount = Integer.parseInt(dParts[1]);
				}
				dayImpCount++;
				prefsEditor.putString("ALCustomDialogAd_dailyImpCount_" + mCustID,nowDateStr + "," + dayImpCount);
			} else {
				prefsEditor.putString("ALCustomDialogAd_dailyImpCount_" + mCustID,nowDateStr + ",1");
			}
			
			prefsEditor.apply();
		}
	}
	
	private void tosLog(String message) {
		// Debug output stays off unless the TOSDebug.SHOW_DEBUG_LOGS flag is true in the same
		// preferences file.
		if(prefs.getBoolean("TOSDebug.SHOW_DEBUG_LOGS",false)) {
			Log.d("TOSSDK","[TOSAppLovinCustomAd.java] - " + message);
		}
	}
	
	/**
	 * Splits on a literal '|' into at least eight fields: title, message, button count, confirm,
	 * dismiss, action, destination and keywords, then an optional campaign id, lifetime cap and
	 * daily cap. A short config or a non-numeric number throws, which is reported as
	 * cCustDialogErrConfig and returns false; fields assigned before the throw keep their new
	 * values.
	 */
	private boolean parseConfiguration() {
		try {
			String[] cParts = TextUtils.split(tosConfigFromServer,Pattern.quote("|"));
			mTitle = cParts[0];
			mMessage = cParts[1];
			mNumButtons = (!TextUtils.isEmpty(cParts[2])) ? Integer.parseInt(cParts[2]) : 0;
			mConfirm = cParts[3];
			mDismiss = cParts[4];
			mAction = cParts[5];
			mDestURL = cParts[6];
			mKwString = cParts[7];
			// For example, "T|M|1||OK|force_url|store||c7|3|0" gives one button, campaign c7, a
			// lifetime cap of 3 and no daily cap.
			mCustID = (cParts.length >= 9) ? cParts[8] : null;
			mLTImpCap = (cParts.length >= 10 && !TextUtils.isEmpty(cParts[9])) ? Integer.parseInt(cParts[9]) : 0;
			mDailyImpCap = (cParts.length >= 11 && !TextUtils.isEmpty(cParts[10])) ? Integer.parseInt(cParts[10]) : 0;
			tosLog("mTitle: " + mTitle);
			tosLog("mMessage: " + mMessage);
			tosLog("mNumButtons: " + mNumButtons);
			tosLog("mConfirm: " + mConfirm);
			tosLog("mDismiss: " + mDismiss);
			tosLog("mAction: " + mAction);
			tosLog("mDestURL: " + mDestURL);
			tosLog("mKwArray: " + mKwString);
			tosLog("mCustID: " + mCustID);
			tosLog("mLTImpCap: " + mLTImpCap);
			tosLog("mDailyImpCap: " + mDailyImpCap);
			return true;
		} catch(Exception e) {
			sendCustomDialogEvent("cCustDialogErrConfig","cDetails",e.toString());
			return false;
		}
	}
	
	/**
	 * Passes when there is no campaign id. Otherwise it fails if the lifetime count has reached a
	 * non-zero lifetime cap, or if the daily entry is for today and its count has reached a
	 * non-zero daily cap. For example, lifetime cap 3 with 3 shows fails, while daily cap 2 with 5
	 * shows stored for an earlier day passes, because that count belongs to another day.
	 */
	private boolean impCapPass() {
		if(TextUtils.isEmpty(mCustID)) {
			return true;
		} else {
			boolean ltImpCapPass = true;
			boolean dailyImpCapPass = true;
			
			int ltImpCount = prefs.getInt("ALCustomDialogAd_ltImpCount_" + mCustID,0);
			
			tosLog("ltImpCount: " + ltImpCount);
			
			if(mLTImpCap != 0 && ltImpCount >= mLTImpCap) {
				ltImpCapPass = false;
			}
			
			try {
				String rawDayImpStr = prefs.getString("ALCustomDialogAd_dailyImpCount_" + mCustID,"2000-01-01,0");
				
				tosLog("rawDayImpStr: " + rawDayImpStr);
				
				String[] dParts = TextUtils.split(rawDayImpStr,Pattern.quote(","));
				String dayImpDateStr = dParts[0];
				int dayImpCount = (!TextUtils.isEmpty(dParts[1])) ? Integer.parseInt(dParts[1]) : 0;
				
				String nowDateStr = todayDateStringIso();
				
				tosLog("nowDateStr: " + nowDateStr);
				
				if(dayImpDateStr.equals(nowDateStr)) {
					if(mDailyImpCap != 0 && dayImpCount >= mDailyImpCap) {
						dailyImpCapPass = false;
					}
				}
			} catch(Exception e) {
				sendCustomDialogEvent("cCustDialogErrImpCap","cDetails",e.toString());
				return false;
			}
			
			if(ltImpCapPass == false || dailyImpCapPass == false) {
				return false;
			}
		}
		
		return true;
	}
	    
	private void sendCustomDialogEvent(String eventNameStr) {
		sendCustomDialogEvent(eventNameStr, null, null);
	}
	
	/**
	 * Joins parts with "<||>": cCustDialogImp gives "cCustDialogImp<||>" plus the config, and an
	 * error adds "<||>cDetails<||>" plus the message.
	 */
	private void sendCustomDialogEvent(String eventNameStr, String detailsKey, String detailsMsg) {
		String sendStr = eventNameStr + "<||>" + tosConfigFromServer;
		
		if(detailsKey != null) {
			sendStr += "<||>" + detailsKey + "<||>" + detailsMsg;
	    }
	    
    	UnityPlayer.UnitySendMessage("TOS-SDK Manager","TOSAppLovinCustomAdSendAnlEvent",sendStr);
	}
	
	/**
	 * Uses the device's default time zone, so the daily cap rolls over at local midnight; the
	 * result is compared as a string with the stored date.
	 */
	private String todayDateStringIso() {
	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  dateFormat.setTimeZone(TimeZone.getDefault());
	  return dateFormat.format(new Date()); 		
	}
}
