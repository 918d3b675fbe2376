package net.rd.android.membercentric.util;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The Picasso instance the organization screens load logos with.
 */
public class PicassoHttp {

	/**
	 * Returns the app-wide Picasso singleton, so logos share its memory and disk caches with the
	 * other images.
	 */
	public static Picasso getInstance(Context context) {
		return Picasso.with(context);
	}
}
