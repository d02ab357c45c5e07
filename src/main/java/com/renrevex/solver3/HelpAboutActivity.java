/*
 * Shows the static help-about layout; the screen has no behaviour beyond inflating it.
 */
package com.renrevex.solver3;

import android.app.Activity;
import android.os.Bundle;

public class HelpAboutActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_help_about );
    }
    
}
