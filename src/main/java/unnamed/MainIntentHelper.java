package unnamed;

import android.content.ComponentName;
import android.content.Intent;

/**
 * API 11 and up: the platform builds the launcher intent for a component.
 */
final class MainIntentHelper
{
	static Intent makeMainIntent(ComponentName component)
	{
		return Intent.makeMainActivity(component);
	}
}
