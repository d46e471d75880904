/*
 * Stand-in for the billing SDK's opening screen (outside code): its Intent leads straight on to
 * the game activity.
 */
package com.fhdata.sdk;

import android.content.Context;
import android.content.Intent;

public class SDK_GameOpenActivityS {

    public static Intent getInTent_GameOpenActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.telneria.zhuzhuxia.UnityPlayerActivity");
        return intent;
    }
}
