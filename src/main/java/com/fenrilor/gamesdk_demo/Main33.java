/*
 * Shows the activity_main22 layout resource and does nothing else.
 */
package com.fenrilor.gamesdk_demo;

import android.app.Activity;
import android.os.Bundle;

public class Main33 extends Activity {
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main22);
}
}
