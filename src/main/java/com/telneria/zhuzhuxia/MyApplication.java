/*
 * Application subclass that runs the wrapper's own setup, then initializes UnPay once per process
 * start.
 */
package com.telneria.zhuzhuxia;

import com.unicom.shield.UnicomApplicationWrapper;
import com.unity.util.UnPay;

public class MyApplication extends UnicomApplicationWrapper {

    @Override
    public void onCreate() {
        super.onCreate();

        /**
         * 联通SDK
         */
        UnPay.init(this);
    }

}
