/*
 * Stand-in for the game engine's main activity (a host program that is not rebuilt here). It only
 * answers the action com.super.sdk.MAIN that SSplashActivity starts, and shows a word.
 */
package engine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameMainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText("Game");
		setContentView(textView);
	}
}
