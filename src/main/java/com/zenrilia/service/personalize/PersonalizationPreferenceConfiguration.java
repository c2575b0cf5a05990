/*
 * Drives the personalization preference screen. setup collects the PersonalizerPreference entries
 * and adjusts the screen for an installer launch or a device without telephony. onStart binds
 * PersonalizerService and starts a watcher that, every WATCHER_WAIT ms while bound, turns each
 * service's state code and last-run time into a summary and an enabled flag; onStop cancels the
 * watcher and unbinds. onActivityResult matches a result to a preference by request code equal to
 * service id, then starts personalization or records a failure. setup must run first, since it
 * fills mPreferences and mUserNotificationManager.
 */
package com.zenrilia.service.personalize;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Injector;
import com.cynelor.R;
import com.cynelor.preferences.PreferenceWrapper;
import com.zenrilia.service.DeviceUtils;
import com.zenrilia.service.UserNotificationManager;

import java.util.Vector;

import junit.framework.Assert;

import roboguice.application.RoboApplication;

public final class PersonalizationPreferenceConfiguration extends PreferenceWrapper {

	private static final String TAG = "PersonalizationPreferenceConfiguration";	
	/**
	 * Delay in milliseconds between watcher polls.
	 */
	private static final long WATCHER_WAIT = 500;

	private static String LIKE_CONSENT = "like_consent";
	private static String POST_CONSENT = "post_consent";
	private static String SERVICE = "service";
	
	private static String PERSONALIZE_FOLDER = "personalize";

	/**
	 * The installer Done button passes this to setResult; left at 0, it equals
	 * Activity.RESULT_CANCELED.
	 */
	public int mPersonalizedResult;
	private static int PERSONALIZE_RESULT_PERSONALIZED = Activity.RESULT_FIRST_USER;
	
	private boolean mFromInstaller = false;

	private PreferenceActivity mPreferenceActivity;
	private PersonalizerService mService;

	/**
	 * Its connected flag guards every use of mService, which is only assigned once the service
	 * connects.
	 */
	private PersonalizerServiceConnection mConnection = new PersonalizerServiceConnection();
	private boolean mBound;
	private Vector<PersonalizerPreference> mPreferences;
	private DeleteDynamicLanguageModelDialog mClearLanguageDataPreference;
	
	private Handler mWatcherHandler;
	private Runnable mTimedTask;
	private UserNotificationManager mUserNotificationManager;

	public PersonalizationPreferenceConfiguration(PreferenceActivity preferenceActivity) {
	    super(preferenceActivity);
	  }

	public PersonalizationPreferenceConfiguration(PreferenceFragment preferenceFragment) {
	    super(preferenceFragment);
	  }

	@Override
	public void setup(final PreferenceActivity activity) {
		mPreferenceActivity = activity;
		
		Injector injector = ((RoboApplication) activity.getApplication()).getInjector();
		mUserNotificationManager = injector.getInstance(UserNotificationManager.class);

		PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(
				activity.getResources().getString(
						R.string.pref_personalize_sources_category_key));
		
		// The layout may lack this button; only the non-installer branch checks for null, so
		// installer launches assume it exists.
		final Button doneButton = (Button) activity.findViewById(R.id.personalizer_activity_done_button);
			
		mClearLanguageDataPreference = (DeleteDynamicLanguageModelDialog) findPreference(
				activity.getResources().getString(
						R.string.pref_delete_dynamic_key));
		mClearLanguageDataPreference.setConfiguration(this);
						

		mPreferences = getPreferences();
		
		Intent intent = mPreferenceActivity.getIntent();
		Bundle b = intent.getExtras();
		
		showUseWifiToast(b);
				
		String action = intent.getAction();
		
		// An installer launch marks mFromInstaller, wires Done to return mPersonalizedResult,
		// marks the SMS source as parsed and removes the delete-data entry.
		if(action !=null && action.equals("com.zenrilia.service.PERSONALIZE_ACTIVITY_FROM_INSTALLER")) {
			mFromInstaller = true;
			
			doneButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPreferenceActivity.setResult(mPersonalizedResult);
						 	mPreferenceActivity.finish();
						}
					});
						
			Preference smsLearnPreference = findPreference(
					mPreferenceActivity.getResources().getString(
							R.string.pref_personalize_sms));
			
			if (smsLearnPreference != null) {
				smsLearnPreference.setSummary(R.string.pref_sms_parser_parsed_ok);
			}
			
			Assert
			.assertNotNull(
					"PreferenceCategory unexpectedly doesn't contain this Preference",
					preferenceCategory);
	
			preferenceCategory.removePreference(mClearLanguageDataPreference);

		} else if (doneButton != null) {
			Assert
			.assertNotNull(
					"PreferenceCategory unexpectedly doesn't contain this Preference",
					preferenceCategory);

			// Outside the installer flow the Done button is hidden.
			doneButton.setVisibility(View.GONE);
		}
		
		// Without telephony the SMS source is removed; preferenceCategory is not null-checked on
		// this path.
		if(!DeviceUtils.isTelephonySupported(mPreferenceActivity.getApplicationContext())) {
			Preference smsLearnPreference = findPreference(
					mPreferenceActivity.getResources().getString(
							R.string.pref_personalize_sms));
			

			if (smsLearnPreference != null) {
					preferenceCategory.removePreference(smsLearnPreference);
			}
		}		
		
	}

	/**
	 * Only the first preference whose personalizer's service id equals requestCode is handled,
	 * because the loop breaks after it; any result code clears its active flag.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data)  {
		for(PersonalizerPreference pref : mPreferences) {			
			if ((pref.getPersonalizer() != null && 
				pref.getPersonalizer().getServiceId() == requestCode)) {

				String serviceName = pref.getPersonalizer().getServiceName();
				
				pref.setActive(false);
				
				switch (resultCode) {
				case Activity.RESULT_OK:					
					// Service id 5 keeps its current summary instead of showing the starting text.
					if (pref.getPersonalizer().getServiceId() != 5) {
						pref.setSummary(mPreferenceActivity
								.getResources().getString(
										R.string.personalize_starting));
					}
				
					// On RESULT_OK, data must be non-null; its "params" extra is passed to the
					// personalizer.
					pref.getPersonalizer().startPersonalization(data.getStringExtra("params"));
					break;
				case Activity.RESULT_CANCELED :
					break;
				// Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so 2 is a separate failure
				// code: the service name fills the failed text, and the service records the
				// failure only if bound.
				case 2 :
					CharSequence text = String.format(mPreferenceActivity.getResources().getString(R.string.personalize_failed), serviceName);
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
					if (mConnection.isConnected()) {
						mService.setFailed(pref.getPersonalizer().getServiceId());
					}
					break;
				}
				break;
			}
		}
	}

	public void onStart() {
		bindToService();
				
		// The watcher is posted with no delay, so the first poll runs right away.
		mWatcherHandler = new Handler();
		mTimedTask = new PersonalizerStatusWatcher();
		mWatcherHandler.post(mTimedTask);

		mUserNotificationManager.clearNotification(R.string.notif_personalize);
	}

	public void onStop() {
		// The watcher reposts itself, so removing its callbacks is the only thing that ends the
		// polling.
		mWatcherHandler.removeCallbacks(mTimedTask);
		unbindFromService();
	}
	
	public void onNewIntent(Intent intent) {
		Bundle b = intent.getExtras();
		
		showUseWifiToast(b);
	}

	private void bindToService() {
		Intent intent = new Intent(mPreferenceActivity, PersonalizerService.class);
		mBound = mPreferenceActivity.bindService(intent, mConnection , Context.BIND_AUTO_CREATE);
	}

	private void unbindFromService() {
		if (mBound) {
			mPreferenceActivity.unbindService(mConnection);
			mBound = false;
		}
	}	

	/**
	 * Runs on every watcher tick and on connect. It resets each preference's summary and enabled
	 * flag, reads the state code from the attached personalizer's id or else from the key through
	 * PERSONALIZERS, and renders it.
	 */
	private void setPreferenceState() {
		String summary = null;
		boolean state = true;
		
		
		for (PersonalizerPreference pref : mPreferences) {
			if (mFromInstaller) {
				pref.setFromInstaller(true);
			}
			
			summary = null;
			state = true;
			
			if(mConnection.isConnected()) {
				// This only ever enables the delete entry; nothing here disables it again.
				if(mService.isPredictorReady() && mClearLanguageDataPreference != null) {
					mClearLanguageDataPreference.setEnabled(true);
				}

				// A preference with neither a personalizer nor a key keeps code 0, which ends in
				// the default case: null summary and enabled.
				int personalizerState = 0;
				long personalizerLastRun = 0;
				
				if (pref.getPersonalizer() != null) {
					PersonalizerInterface pz = pref.getPersonalizer(); 
					
					personalizerState = mService.getPersonalizerState(pz
						.getServiceId());
					personalizerLastRun = mService.getPersonalizerLastRun(pz
						.getServiceId());
				} else {
				
					String key = pref.getKey();
					if(key !=null){
						// Every key reaching here must be in PERSONALIZERS, because a missing one
						// unboxes null and throws.
						int serviceId = PersonalizerService.PERSONALIZERS.get(key);
					
						personalizerState = mService.getPersonalizerState(serviceId);
						personalizerLastRun = mService.getPersonalizerLastRun(serviceId);
					
					}
				}
				
				// Code -1 shows busy and disables the preference; 1 shows in progress; 2, 3 and 4
				// show failed, last personalised, or last personalised with no messages, each
				// dated when possible.
				switch (personalizerState) {
				case -1:
					summary = mPreferenceActivity
							.getResources()
							.getString(R.string.personalize_busy);
					state = false;
					break;
				case 1:
					summary = mPreferenceActivity
					.getResources()
					.getString(R.string.personalize_in_progress);
					break;				
				case 2:
					summary = setSummary(personalizerLastRun,
							R.string.personalize_process_failed,
							R.string.personalize_process_failed_no_date);
					break;
				case 3:
					summary = setSummary(personalizerLastRun,
							R.string.personalize_last_personalised,
							R.string.personalize_completed);
					break;
				case 4 : 
					summary = setSummary(personalizerLastRun,
					R.string.personalize_last_personalised_no_messages,
					R.string.personalize_completed);
					break;
				default:
					break;
				}
								
				pref.update(summary);
				pref.setEnabled(state);
			} else {
				// While unbound the summary is cleared and the enabled flag is left as it was.
				pref.update("");
			}
		}
	}

	
	private Vector<PersonalizerPreference> getPreferences() {
		Vector<PersonalizerPreference> prefs = new Vector<PersonalizerPreference>();
		PreferenceScreen screen = getPreferenceScreen();
	
		PreferenceCategory subcat;
	
		// Scans only top-level categories and their direct children, so personalizer entries
		// placed elsewhere are never tracked.
		int cats = screen.getPreferenceCount();
	
		for (int i = 0; i < cats; i++) {
			if (screen.getPreference(i) instanceof PreferenceCategory) {
				subcat = (PreferenceCategory)screen.getPreference(i);
				
				for (int j = 0; j < subcat.getPreferenceCount(); j ++) {
					if (subcat.getPreference(j) instanceof PersonalizerPreference ) {
						PersonalizerPreference pref = (PersonalizerPreference) subcat.getPreference(j);					
						prefs.add(pref);
					}
				}
			}
		}
		
		return prefs;
	}
	
	/**
	 * Produces a dated summary when lastRun is positive and fallback text otherwise. For example,
	 * a run 3 hours ago gives roughly "3 hours ago" at minute resolution, which fills %1$s in the
	 * format string. A lastRun of 0 or a NullPointerException from DateUtils falls back.
	 */
	private String setSummary(long lastRun, int format, int fallback) {		
		String summary;
		CharSequence relative = null;

		if (lastRun > 0) {
			try {
				relative = DateUtils.getRelativeTimeSpanString(lastRun, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, 0);
			} catch (NullPointerException e) {}
		}

		if (relative != null) {
			String fmt 
			= mPreferenceActivity.getText(format).toString();
			// The format resource must hold the %1$s slot for the relative time.
			Assert.assertTrue(fmt.contains("%1$s"));
			summary = String.format(fmt,  relative);
		} else {			
			summary = mPreferenceActivity.getResources().getString(fallback);
		}
		
		return summary;
		
	}
	
    final class PersonalizerStatusWatcher implements Runnable {

        @Override
        public void run() {          
        	// Polls only while bound but always reschedules, so it keeps running until onStop.
        	if (mConnection.isConnected())
        		setPreferenceState();
        	mWatcherHandler.postDelayed(mTimedTask, WATCHER_WAIT);
        }
    }
	
	final class PersonalizerServiceConnection implements ServiceConnection {

		/**
		 * setPreferenceState, clearUserModel and onActivityResult read this before touching
		 * mService.
		 */
		private volatile boolean mConnected = false;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mConnected = true;
			
			PersonalizerService.LocalBinder binder = (PersonalizerService.LocalBinder) service;	                
			mService = binder.getService();		                   
			
            // Refreshes at once on connect rather than waiting for the next tick.
            setPreferenceState();    		
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// mService keeps its old reference; only this flag stops further calls to it.
			mConnected = false;
		}

		public synchronized boolean isConnected() {
			return mConnected;
		}

	}
	
	/**
	 * Called from setup and onNewIntent; it shows the Wi-Fi hint only when the error extra is
	 * present and true, and a null bundle does nothing.
	 */
	private void showUseWifiToast(Bundle b) {
		if (b != null) {
			if (b.containsKey("com.cynelor.personalizer.error")) {

				if (b.getBoolean("com.cynelor.personalizer.error")) {
					Toast.makeText(mPreferenceActivity,
							mPreferenceActivity.getString(R.string.personalize_try_wifi),
							Toast.LENGTH_LONG).show();
				}
			}
		}		
	}
	
	public void clearUserModel() {
		boolean res = false;
		
		// When unbound, res stays false and the not-cleared message is shown.
		if (mConnection.isConnected()) {
			res = mService.clearLanguageData();
        }
		
		String text;
		if (res) {
			text = mPreferenceActivity.getResources().getString(R.string.personalize_language_data_cleared);
		} else {
			text = mPreferenceActivity.getResources().getString(R.string.personalize_language_data_not_cleared);
		}
		
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	

}
