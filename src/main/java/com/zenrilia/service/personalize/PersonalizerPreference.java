/*
 * A personalization source on the personalization screen, the personalizer of the service id that
 * PersonalizerService.PERSONALIZERS gives its key. A click on SMS starts learning at once; a
 * remote source first signs in through the account app, whose result the screen hands to
 * startPersonalization.
 */
package com.zenrilia.service.personalize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.cynelor.accounts.SignInActivity;

@SuppressWarnings("deprecation")
public class PersonalizerPreference extends Preference implements PersonalizerInterface {

    private boolean mActive;
    private boolean mFromInstaller;

    public PersonalizerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonalizerInterface getPersonalizer() {
        return this;
    }

    @Override
    public int getServiceId() {
        return PersonalizerService.PERSONALIZERS.get(getKey());
    }

    @Override
    public String getServiceName() {
        return getTitle().toString();
    }

    /** Set while the source is signing in, when further clicks are ignored. */
    public void setActive(boolean active) {
        mActive = active;
    }

    /** Shows summary; null keeps the one shown. */
    public void update(String summary) {
        if (summary != null) {
            setSummary(summary);
        }
    }

    public void setFromInstaller(boolean fromInstaller) {
        mFromInstaller = fromInstaller;
    }

    @Override
    protected void onClick() {
        if (mActive) {
            return;
        }
        if (getServiceId() == PersonalizerService.SMS_ID) {
            startPersonalization(null);
        } else {
            setActive(true);
            ((Activity) getContext()).startActivityForResult(new Intent(getContext(), SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_SERVICE, getServiceName()), getServiceId());
        }
    }

    @Override
    public void startPersonalization(String params) {
        getContext().startService(new Intent(getContext(), PersonalizerService.class)
                .putExtra(PersonalizerService.EXTRA_SERVICE_ID, getServiceId())
                .putExtra(PersonalizerService.EXTRA_SERVICE_NAME, getServiceName())
                .putExtra(PersonalizerService.EXTRA_PARAMS, params)
                .putExtra(PersonalizerService.EXTRA_FROM_INSTALLER, mFromInstaller));
    }
}
