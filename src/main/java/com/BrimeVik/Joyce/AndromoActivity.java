/*
 * Shared screen behaviour, driven by the answers subclasses give to the abstract questions.
 * onCreate calls the setContentView() hook, then looks up the toolbar, then sets the Up button
 * from isDetailActivity() and isParentReachable(). onPostCreate always reports no swatch through
 * onToolbarSwatchReady. A press on Up goes through onOptionsItemSelected: a detail screen
 * finishes, and other screens return to the first entry of getParentClassNamesArray().
 */
package com.BrimeVik.Joyce;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate asks the subclass for its layout through setContentView(),
 * then installs the layout's R.id.toolbar as the action bar when isToolbarEnabled().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Stays null when the toolbar is disabled or the layout has no R.id.toolbar view.
	 */
	protected Toolbar toolbar = null;

	/**
	 * A feature is enabled when the app's resources hold a bool named "feature_" + the feature
	 * name that is true; a missing resource means disabled.
	 */
	public static class FeatureChecker {
		public boolean isEnabled(Context context, String feature) {
			// getIdentifier returns 0 for an unknown name, which is why the id is checked before
			// getBoolean. For feature "x" the bool looked up is feature_x.
			int id = context.getResources().getIdentifier("feature_" + feature, "bool", context.getPackageName());
			return id != 0 && context.getResources().getBoolean(id);
		}
	}

	// ********************************************************************************************

	/** True when Up may lead from this (non-detail) screen to its parent. */
	protected abstract boolean isParentReachable();

	/** A detail screen's Up goes back to the screen it came from. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** The fully-qualified class names of the app's top-level screens. */
	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; called by onCreate. */
	protected void setContentView() {
	}

	/**
	 * Called once the screen is created, with the toolbar and text colours of the screen's
	 * swatch, or -1 for each when there is no swatch.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	/** Called when ads may be loaded after the screen has started. */
	public void onDelayedAdLoad() {
	}

	// ********************************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the toolbar lookup, since findViewById only finds views the layout hook
		// has set.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		// The action bar may also come from the theme when no toolbar was installed; with neither,
		// the Up settings are skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Up shows when either flag is set and is hidden when both are false.
			boolean up = isDetailActivity() || isParentReachable();
			actionBar.setDisplayHomeAsUpEnabled(up);
			actionBar.setHomeButtonEnabled(up);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No swatch is taken from any image, so the screens get their theme colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId) {
		// Without an action bar the title goes to the window instead.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * For subclasses that have inflated their own items: the menu shows when show is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The menu shows only when both the superclass result and show are true.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			if (isParentReachable()) {
				String[] parents = getParentClassNamesArray();
				// Example: for screen B whose parents array starts with A, A is started with
				// CLEAR_TOP, which removes the screens above an existing A, and B finishes. When
				// this screen is A itself, it only finishes.
				if (parents != null && parents.length > 0 && !getClass().getName().equals(parents[0])) {
					Intent intent = new Intent();
					intent.setClassName(this, parents[0]);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
				return true;
			}
		}
		// Other items go to the superclass, and so does Up on a screen that is neither a detail
		// screen nor has a reachable parent.
		return super.onOptionsItemSelected(item);
	}
}
