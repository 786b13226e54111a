/*
 * Reads a "dimensions" bundle from the launching intent and shows, without a title bar, an
 * InteractiveTutorialFrameLayout built from its width, height, x and y. The four fields must be
 * filled before buildLayout runs, since it passes them to the layout.
 */
package com.quadavan.activity.tutorials.interactivetutorials;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.quadavan.activity.tutorials.InteractiveTutorialFrameLayout;

public class BKTutorialActivity extends Activity {

	private int width;
	private int height;
	private int posX;
	private int posY;

	private RelativeLayout buildLayout() {
		RelativeLayout root = new RelativeLayout(this);
		root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(root);
		root.addView(new InteractiveTutorialFrameLayout(this, width, height, posX, posY));
		return root;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing bundle makes getBundleExtra return null and the reads below throw; missing
		// keys read as 0.
		Bundle dimensions = getIntent().getBundleExtra("dimensions");
		height = dimensions.getInt("height");
		width = dimensions.getInt("width");
		posX = dimensions.getInt("x");
		posY = dimensions.getInt("y");

		setContentView(buildLayout());
	}
}
