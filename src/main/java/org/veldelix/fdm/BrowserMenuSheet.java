/*
 * Shows a menu's visible items as a dialog pinned to the bottom of the screen, with one inflated
 * row per item giving its icon, title, enabled state and, for checkable items, a switch. A row
 * click dismisses the dialog and then passes the original MenuItem to the PopupMenu click
 * listener. show() builds the dialog and hands its drag handle to enableSwipeToDismiss(), which
 * slides the handle's parent with the finger and either dismisses the dialog or animates it back.
 */
package org.veldelix.fdm;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Renders a {@link Menu} as a bottom-sheet style list instead of the stock overflow popup.
 * A click dismisses the sheet and then runs the chosen item.
 */
final class BrowserMenuSheet
{
	private BrowserMenuSheet() {}

	static Dialog show(Activity activity, Menu menu, PopupMenu.OnMenuItemClickListener listener)
	{
		Dialog sheet = new Dialog(activity);

		// requestWindowFeature must come before setContentView; the platform rejects feature
		// requests once content has been added.
		sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sheet.setContentView(R.layout.browser_menu_sheet);

		LinearLayout items = sheet.findViewById(R.id.menuItems);

		// Hidden items are skipped, so the sheet can have fewer rows than menu.size().
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible()) {
				continue;
			}

			View row = activity.getLayoutInflater().inflate(R.layout.browser_menu_item, items, false);

			((ImageView) row.findViewById(R.id.menuItemIcon)).setImageDrawable(item.getIcon());
			((TextView) row.findViewById(R.id.menuItemTitle)).setText(item.getTitle());

			CompoundButton check = row.findViewById(R.id.menuItemSwitch);
			if (item.isCheckable()) {
				check.setVisibility(View.VISIBLE);
				check.setChecked(item.isChecked());

				// Announce checkable rows as switches to accessibility services.
				boolean checked = item.isChecked();
				row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
					@Override
					public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
					{
						super.onInitializeAccessibilityNodeInfo(host, info);
						info.setClassName(Switch.class.getName());
						info.setCheckable(true);
						info.setChecked(checked);
					}
				});
			}

			// Disabled items stay visible but dimmed.
			row.setEnabled(item.isEnabled());
			// A disabled row does not fire its click listener, so the alpha is the only visible
			// sign of the state.
			row.setAlpha(item.isEnabled() ? 1.0f : 0.4f);

			row.setOnClickListener(view -> {
				sheet.dismiss();
				listener.onMenuItemClick(item);
			});

			items.addView(row);
		}

		// The handle's parent is the view that slides; see enableSwipeToDismiss.
		enableSwipeToDismiss(sheet, sheet.findViewById(R.id.menuHandle));

		Window window = sheet.getWindow();
		if (window != null)
		{
			// The transparent background, full width, wrap-content height and bottom gravity
			// together make the window sit like a sheet at the screen's bottom edge.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.BOTTOM);

			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.2f);

			window.setWindowAnimations(android.R.style.Animation_InputMethod);
		}

		sheet.setCanceledOnTouchOutside(true);
		sheet.show();

		return sheet;
	}

	private static void enableSwipeToDismiss(final Dialog sheet, View handle)
	{
		final View content = (View) handle.getParent();
		// 64 dp in pixels; at density 2.0 the content must be dragged more than 128 px to dismiss.
		final float dismissDistance = 64f * handle.getResources().getDisplayMetrics().density;

		handle.setOnTouchListener(new View.OnTouchListener() {
			private float m_startY;

			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				switch (event.getActionMasked())
				{
				case MotionEvent.ACTION_DOWN:
					// Raw screen Y is used because the handle moves along with the content, so a
					// view-relative Y would shift during the drag.
					m_startY = event.getRawY();
					return true;

				case MotionEvent.ACTION_MOVE:
					// Clamped at 0 so the sheet can only be pulled down, never above its resting
					// position.
					content.setTranslationY(Math.max(0, event.getRawY() - m_startY));
					return true;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (content.getTranslationY() > dismissDistance) {
						sheet.dismiss();
					} else {
						content.animate().translationY(0).setDuration(150).start();
					}
					return true;
				}

				// Other actions are not consumed.
				return false;
			}
		});
	}
}
