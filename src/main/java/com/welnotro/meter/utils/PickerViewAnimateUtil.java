/*
 * Maps a gravity value and direction to a slide animation resource id; only 80 is recognized, and
 * every other value gives -1.
 */
package com.welnotro.meter.utils;

import com.welnotro.meter.R;

/**
 * PickerViewAnimateUtil
 */
public class PickerViewAnimateUtil
{
	private static final int INVALID = -1;
	
	/**
	 * get animation resource
	 */
	public static int getAnimationResource( int gravity , boolean isInAnimation )
	{
		switch ( gravity )
		{
		case 80:
			return isInAnimation ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
		}
		
		return INVALID;
	}
}
