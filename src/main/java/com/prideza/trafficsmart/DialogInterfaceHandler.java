/*
 * Routes Android dialog callbacks to one OnDialogListener, passing along the type and tag fixed at
 * construction so a single listener can tell dialogs apart. Button clicks and cancels are
 * forwarded. Multi-choice clicks are not forwarded; instead, when tag is a boolean array, the
 * checked state is recorded at index which.
 */
package com.prideza.trafficsmart;

import android.content.DialogInterface;

public class DialogInterfaceHandler implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
        DialogInterface.OnMultiChoiceClickListener {

    public interface OnDialogListener {
        void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton);
        void onDialogCancel(int type, Object tag, DialogInterface dialog);
    }

    int type;
    Object tag;
    OnDialogListener listener;

    public DialogInterfaceHandler(int type, Object tag, OnDialogListener listener) {
        this.type = type;
        this.tag = tag;
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        listener.onDialogClick(type, tag, dialog, whichButton);
    }

    public void onCancel(DialogInterface dialog) {
        listener.onDialogCancel(type, tag, dialog);
    }

    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (tag instanceof boolean[]) {
            ((boolean[]) tag)[which] = isChecked;
        }
    }
};
