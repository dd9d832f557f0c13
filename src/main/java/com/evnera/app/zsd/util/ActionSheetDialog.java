/*
 * Shows a sheet pinned to the bottom of the screen with camera, picture and cancel rows, and
 * reports the tapped row through OnActionSheetListener. show inflates the layout and can hide the
 * picture row. It then wires each row to send its code and dismiss, places the window at the
 * bottom and displays it. The picture row sends AppConstants.ACTION_PICTURE, while the camera and
 * cancel rows send the literal codes 200 and 300.
 */
package com.evnera.app.zsd.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnera.app.zsd.R;

/**
 * 照片选择对话框
 */

public class ActionSheetDialog {
    public ActionSheetDialog() {
    }

    public static void show(Context context, final OnActionSheetListener sheetListener,
                            DialogInterface.OnKeyListener keyListener, boolean hasPicture) {
        final Dialog dialog = new Dialog(context, R.style.ActionSheet);
        LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_action_sheet, null);
        // A minimum width far beyond screen widths makes the sheet stretch across the whole dialog
        // window.
        layout.setMinimumWidth(10000);
        TextView camTextView = (TextView) layout.findViewById(R.id.camTextView);
        TextView picTextView = (TextView) layout.findViewById(R.id.picTextView);
        TextView cancelTextView = (TextView) layout.findViewById(R.id.cancelTextView);
        View gapView = layout.findViewById(R.id.gapView);
        // Without a picture choice, both the picture row and its separator are removed, and the
        // camera row takes the selector background as the only remaining option row.
        if (!hasPicture) {
            picTextView.setVisibility(View.GONE);
            gapView.setVisibility(View.GONE);
            camTextView.setBackgroundResource(R.drawable.actionsheet_selector);
        }

        picTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is told before the dismiss, while the dialog is still showing.
                sheetListener.onItemSelected(AppConstants.ACTION_PICTURE);
                dialog.dismiss();
            }
        });
        camTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sheetListener.onItemSelected(200);
                dialog.dismiss();
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sheetListener.onItemSelected(300);
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = -1000;
        params.gravity = Gravity.BOTTOM;
        dialog.onWindowAttributesChanged(params);
        // Tapping outside does not close the sheet. The back key still cancels the dialog unless
        // keyListener consumes it, and such a cancel sends no code to sheetListener.
        dialog.setCanceledOnTouchOutside(false);
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        dialog.setContentView(layout);
        dialog.show();

    }

    public interface OnActionSheetListener {
        void onItemSelected(int requestCode);
    }

}
