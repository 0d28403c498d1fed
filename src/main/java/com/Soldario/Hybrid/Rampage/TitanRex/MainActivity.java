/*
 * Launcher activity whose only work, after the normal Activity setup, is handing itself to
 * AdViewAbroad.run, which may put an ad overlay over it.
 */
package com.Soldario.Hybrid.Rampage.TitanRex;

import android.app.Activity;
import android.os.Bundle;

import com.bz.simplesdk.adviewabroad.AdViewAbroad;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdViewAbroad.run(this);
    }
}
