/*
 * Builds and shows a titled confirmation dialog from the dialog_browser_confirm layout, adding one
 * styled TextView per message to its message container. Cancel only dismisses; confirm dismisses
 * and then runs onConfirm, once per click. The window is stretched to full width with transparent
 * 24 dp side insets, centred and dimmed, and the shown dialog is returned.
 */
package org.veldelix.fdm;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// Confirmation dialog with a title, one text line per message, and
// cancel / confirm buttons.
final class BrowserConfirmDialog {
    /**
     * Private constructor, so the class is used only through its static show method.
     */
    private BrowserConfirmDialog() {
    }

    static Dialog show(Activity host, String title, List<String> messages, String confirmText,
                       Runnable onConfirm) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_browser_confirm);
        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
        LinearLayout messageContainer = dialog.findViewById(R.id.dialogMessages);
        // Each message, including the first, gets a 12 dp gap above it; at density 3.0 that is 36
        // px.
        int spacing = Math.round(host.getResources().getDisplayMetrics().density * 12);
        for (String text : messages) {
            TextView view = new TextView(host);
            view.setText(text);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setLineSpacing(0, 1.1f);
            // Text color resolved from the activity theme's textColorPrimary
            TypedValue value = new TypedValue();
            // With resolveRefs set to true, a colour resource reference gives a non-zero
            // resourceId, which is loaded as a ColorStateList for the theme; otherwise value.data
            // holds a direct colour.
            host.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
            view.setTextColor(value.resourceId != 0
                    ? host.getResources().getColorStateList(value.resourceId, host.getTheme())
                    : ColorStateList.valueOf(value.data));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = spacing;
            messageContainer.addView(view, params);
        }
        TextView cancel = dialog.findViewById(R.id.dialogCancel);
        cancel.setText(MyJavaNatives.translate("Browser", "Cancel"));
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView confirm = dialog.findViewById(R.id.dialogConfirm);
        confirm.setText(confirmText);
        confirm.setOnClickListener(v -> {
            // The dialog is dismissed before onConfirm runs, so the callback runs with the
            // confirmation already closed.
            dialog.dismiss();
            onConfirm.run();
        });
        Window window = dialog.getWindow();
        // getWindow can return null, and in that case the default window styling stays.
        if (window != null) {
            // A 24 dp inset on each side (48 px at density 2.0) keeps the MATCH_PARENT window that
            // far from the screen edges.
            int margin = Math.round(host.getResources().getDisplayMetrics().density * 24);
            window.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT),
                    margin, 0, margin, 0));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.42f);
        }
        dialog.show();
        return dialog;
    }
}
