/*
 * Stand-in for the billing SDK's no-SDK path (outside code): nothing to set up.
 */
package com.fhdata.sdk;

import android.app.Activity;

public class SDMK_NOSDK {

    public SDMK_NOSDK(Activity activity) {
    }
}
