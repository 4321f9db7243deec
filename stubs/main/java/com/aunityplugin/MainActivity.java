/*
 * Stand-in for the game's Unity activity (com.aunityplugin.MainActivity), which the demo
 * launcher Main22 hands over to. The real one is the Unity player of the game, which is not
 * part of this project; this plain Activity only shows and logs that it was reached.
 */
package com.aunityplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Game activity reached (stand-in for the Unity game)");
		setContentView(text);
		Log.i("MainActivity", "game activity reached");
	}
}
