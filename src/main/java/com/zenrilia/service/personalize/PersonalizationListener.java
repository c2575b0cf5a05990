/*
 * Mirrors the stages of one personalizer run into PersonalizerService, reaching it through
 * personalizer.service. Each outcome sets a state code, and the preference screen turns that code
 * into a summary: 1 while downloading, 2 failed, 3 succeeded. Success and failure also record the
 * last-run time, raise a notification and call writeStoredState. serverProgress, merging and
 * generating do nothing.
 */
package com.zenrilia.service.personalize;

import com.cynelor.R;

public class PersonalizationListener {
	
	final PersonalizerService.RunPersonalizer personalizer;
	final PersonalizerService service;
	
	PersonalizationListener(PersonalizerService.RunPersonalizer personalizer, PersonalizerService service) {
		this.personalizer = personalizer;
		this.service = service;
	}
	
	public void succeeded() {
		personalizer.service.createNotification(R.string.personalize_succeeded,
				personalizer.mFromInstaller, personalizer.mServiceName, personalizer.mServiceId, false); 
		// State 3 plus the last-run time set next lets the screen show how long ago
		// personalization last succeeded.
		personalizer.service.setPersonalizerState(personalizer.mServiceId, 3, true);
		personalizer.service.setPersonalizerLastRun(personalizer.mServiceId, System.currentTimeMillis());
		personalizer.service.writeStoredState();		
		personalizer.service.requestDataBackup();
	}

	public void serverProgress(int progress, int max) {}
	
	public void merging() {
	}

	public void generating() {
	}

	public void failed()  {
		personalizer.service.setPersonalizerState(personalizer.mServiceId, 2, true);
		personalizer.service.setPersonalizerLastRun(personalizer.mServiceId, System.currentTimeMillis());	
		// The final flag passed to createNotification is false only on success; failed and busy
		// pass true.
		personalizer.service.createNotification(R.string.personalize_failed,
				personalizer.mFromInstaller, personalizer.mServiceName, personalizer.mServiceId, true); 
		personalizer.service.writeStoredState();
	}

	/**
	 * Ignores both counts and only marks the service as in progress (state 1).
	 */
	public void downloadProgress(int downloaded, int length) {
		personalizer.service.setPersonalizerState(personalizer.mServiceId, 1, false);
	}

	/**
	 * Switches personalization off and disables remote personalizers, but leaves the state code
	 * and last-run time unchanged.
	 */
	public void busy() {		
		new PersonalizationToggleReceiver().disablePersonalization(personalizer.service.mContext);
		personalizer.service.disableRemotePersonalizers();
		personalizer.service.createNotification(R.string.personalize_overloaded,
				personalizer.mFromInstaller, personalizer.mServiceName, personalizer.mServiceId, true); 
		personalizer.service.writeStoredState();
	}
	
}
