package net.rd.android.membercentric.util;

import android.animation.LayoutTransition;
import android.content.Context;

/**
 * The default fade and move animations of LayoutTransition, each lasting the platform's short
 * animation time.
 */
public class SimpleLayoutTransition extends LayoutTransition {

	public SimpleLayoutTransition(Context context) {
		super();
		setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
	}
}
