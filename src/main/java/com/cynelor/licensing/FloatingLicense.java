/*
 * A trial licence as read from external storage: the date on which the trial started.
 */
package com.cynelor.licensing;

import java.util.Date;

public final class FloatingLicense {

    private final Date mStartDate;

    FloatingLicense(Date startDate) {
        mStartDate = startDate;
    }

    public Date getStartDate() {
        return mStartDate;
    }
}
