package net.jallanor.PCAny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tabs of activities, registered in robolectric.properties. Robolectric's own
 * shadows of TabActivity, TabHost and TabSpec give a bare TabHost without a TabWidget; these add no
 * methods, so Android's classes run. Android's LocalActivityManager starts a tab's activity through
 * ActivityThread, which Robolectric has not: this one creates it through Robolectric as a child of
 * the tab activity (its decor view goes into the tab, so it is not made visible) and moves it with
 * its parent, the shown tab resumed and the others paused.
 */
public class TabShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class ChildActivities {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private ActivityController<? extends Activity> shown;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
				shadowOf(child.get()).setParent(parent);
				ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID", id);
				child.create().start().postCreate(null);
				children.put(id, child);
			}
			if (shown != child) {
				if (shown != null && resumed) {
					shown.pause();
				}
				shown = child;
				if (resumed) {
					child.resume();
				}
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return shown == null ? null : shown.get();
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (shown != null) {
				shown.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && shown != null) {
				shown.pause();
			}
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
		}
	}
}
