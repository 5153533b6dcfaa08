/*
 * A click listener that switches on the clicked view's id but has no case, so a click does
 * nothing.
 */
package net.jallanor.PCAny.jallanor;

import android.view.View;

public class Jallanor_buttonListener implements View.OnClickListener

{
	private boolean pressed = false;
	private boolean longPressed = false;
	private boolean enabled = false;
	private int clickCount = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}

	}
}
