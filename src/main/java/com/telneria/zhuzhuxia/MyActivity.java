/*
 * Picks the game entry by operator. When MtPay reports "cmcc", it initializes ControlCenter and
 * MtPay and opens the SDK's game-open screen; otherwise it opens UnityPlayerActivity directly.
 */
package com.telneria.zhuzhuxia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fhdata.sdk.SDK_GameOpenActivityS;
import com.mt.util.ControlCenter;
import com.mt.util.MtPay;

/**
 * 启动游戏Activity
 */
public class MyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(MtPay.getOperator(this).equals("cmcc")){

            ControlCenter.init(this);
            MtPay.start(this);

            Intent myIntent=SDK_GameOpenActivityS.getInTent_GameOpenActivity(this);
            startActivity(myIntent);

            // Finishing removes this launcher from the back stack, so Back from the next screen
            // does not return here.
            finish();
        }else {
            Intent mIntent=new Intent(this, UnityPlayerActivity.class);
            startActivity(mIntent);
            finish();
        }
    }
}
