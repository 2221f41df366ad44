/*
 * A FragmentTabHost whose onTouchModeChanged override does nothing, so the base class never reacts
 * to touch mode changes; both constructors only forward to the superclass.
 */
package evremex.Android.Inspections;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

public class FragmentTabHostFixed extends FragmentTabHost
	{
	public FragmentTabHostFixed(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	public FragmentTabHostFixed(Context context)
		{
		super(context);
		}

	@Override
	public void onTouchModeChanged(boolean isInTouchMode)
		{
		//Intentionally ignore touch mode changes
		}
	}
