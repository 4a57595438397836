/*
 * Groups screen helpers: alert dialogs, a shared progress dialog, the soft keyboard and a chooser
 * dialog of image and text rows. Every shorter showAlertDialog overload fills the parameters it
 * lacks with null and calls the eight-argument form, which builds and shows the dialog. The
 * progress dialog lives in one static field shared by all screens: showProgressDialog reuses or
 * replaces it, and dismissProgressDialog closes and clears it. showChooseDialog turns its texts
 * and images into ChooseItem rows for ChooseAdapter.
 */
package com.obrovio.pbike.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Contiene métodos auxiliares para en cambios de la interfaz de usuario.
 */
public class UIUtil {

    /**
     * One shared progress dialog. It keeps the Context of the screen that last built it until
     * dismissProgressDialog clears it or another screen shows it.
     */
    static ProgressDialog mProgressDialog;

    /**
     * Passes null for both button texts and for every listener.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        showAlertDialog(context, title, message, null, null, null, null, null);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText) {
        showAlertDialog(context, title, message, positiveButtonText, null, null, null, null);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText,
                                       DialogInterface.OnClickListener positiveButtonListener) {
        showAlertDialog(context, title, message, positiveButtonText, positiveButtonListener,
                null, null, null);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText,
                                       DialogInterface.OnDismissListener dismissListener) {
        showAlertDialog(context, title, message, positiveButtonText, null, null, null,
                dismissListener);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       DialogInterface.OnDismissListener dismissListener) {
        showAlertDialog(context, title, message, null, null, null, null, dismissListener);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText,
                                       DialogInterface.OnClickListener positiveButtonListener,
                                       String negativeButtonText,
                                       DialogInterface.OnClickListener negativeButtonListener) {
        showAlertDialog(context, title, message, positiveButtonText, positiveButtonListener,
                negativeButtonText, negativeButtonListener, null);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText, String negativeButtonText) {
        showAlertDialog(context, title, message, positiveButtonText, null,
                negativeButtonText, null, null);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText, String negativeButtonText,
                                       DialogInterface.OnClickListener negativeButtonListener) {
        showAlertDialog(context, title, message, positiveButtonText, null,
                negativeButtonText, negativeButtonListener, null);
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText,
                                       DialogInterface.OnClickListener positiveButtonListener,
                                       DialogInterface.OnDismissListener dismissListener) {
        showAlertDialog(context, title, message, positiveButtonText, positiveButtonListener,
                null, null, dismissListener);
    }

    /**
     * Builds the dialog from the given parts and shows it at once. The dialog is not returned, so
     * callers react to it only through the listeners passed in.
     */
    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveButtonText,
                                       DialogInterface.OnClickListener positiveButtonListener,
                                       String negativeButtonText,
                                       DialogInterface.OnClickListener negativeButtonListener,
                                       DialogInterface.OnDismissListener dismissListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message);

        // A null button text is passed on as null, while an empty text becomes the platform OK
        // label. For example, positiveButtonText "" gives a positive button labeled OK with the
        // given listener.
        if (positiveButtonText != null) {
            if (positiveButtonText.length() == 0) {
                // Si el texto del botón positivo es vacío, entonces se asigna
                // el valor default para OK.
                positiveButtonText = context.getString(android.R.string.ok);
            }

            builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        }
        builder.setPositiveButton(positiveButtonText, positiveButtonListener);

        // Runs after the positive button is set, so when a negative text is given, the text and
        // listener set here are the ones the dialog keeps.
        if (negativeButtonText != null) {
            if (negativeButtonText.length() == 0) {
                // Si el texto del botón negativo es vacío, entonces se asigna
                // el valor default para OK.
                negativeButtonText = context.getString(android.R.string.ok);
            }

            builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        }

        builder.setOnDismissListener(dismissListener);

        builder.show();
    }

    /**
     * Shows the shared progress dialog with no cancel listener.
     */
    public static void showProgressDialog(Context context, String message) {
        showProgressDialog(context, message, null);
    }

    public static void showProgressDialog(Context context, String message,
                                          DialogInterface.OnCancelListener onCancelListener) {
        // Reuses the dialog of the same screen, changing only its message and cancel listener. A
        // dialog built for another screen, e.g. one destroyed by rotation, is replaced.
        if (mProgressDialog == null
                || ((ContextWrapper) mProgressDialog.getContext()).getBaseContext() != context) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setIndeterminate(true);
        }
        // Message and cancel listener are reset on every call, so passing a null listener clears
        // one set by an earlier call.
        mProgressDialog.setMessage(message);
        mProgressDialog.setOnCancelListener(onCancelListener);
        mProgressDialog.show();
    }

    /**
     * Dismisses and drops the shared dialog so it no longer holds its screen's Context, and the
     * next show builds a new one. With no dialog stored, it does nothing.
     */
    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Uses the view only for its window token, which identifies the window whose keyboard is
     * hidden.
     */
    public static void hideSoftInputFromWindow(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Asks the input method to show the keyboard for the given view, with no flags.
     */
    public static void showSoftInputFromWindow(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, 0);
    }

    /**
     * The listener receives the index of the chosen row, which is the same index as in texts and
     * images.
     */
    public static void showChooseDialog(Context context, String title, String[] texts,
                                        Drawable[] images, DialogInterface.OnClickListener listener) {
        ChooseItem[] chooseItems = getChooseItems(texts, images);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(new ChooseAdapter(context, chooseItems), listener)
                .show();
    }

    /**
     * Resolves each resource id to a Drawable, using Context.getDrawable from Lollipop on and the
     * older Resources.getDrawable below it. It then shows the same dialog as the Drawable form.
     * The images array is sized by imageIds, so texts and ids may differ in length.
     */
    public static void showChooseDialog(Context context, String title, String[] texts,
                                        int[] imageIds, DialogInterface.OnClickListener listener) {
        Drawable[] images = new Drawable[imageIds.length];

        for (int i = 0; i < images.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                images[i] = context.getDrawable(imageIds[i]);
            } else {
                images[i] = context.getResources().getDrawable(imageIds[i]);
            }
        }

        showChooseDialog(context, title, texts, images, listener);
    }

    /**
     * Builds one row per index up to the longer of the two arrays. A missing or null text becomes
     * "Item " plus the index, and a missing image becomes null. For example, three texts and two
     * images give three rows with the last one lacking an image, while one text and two images
     * give a second row labeled "Item 1".
     */
    private static ChooseItem[] getChooseItems(String[] texts, Drawable[] images) {

        int size = Math.max(texts.length, images.length);
        ChooseItem[] items = new ChooseItem[size];

        for (int i = 0; i < size; i++) {
            items[i] = new ChooseItem();

            if (i < texts.length && texts[i] != null) {
                items[i].setText(texts[i]);
            } else {
                items[i].setText("Item " + String.valueOf(i));
            }

            if (i < images.length && images[i] != null) {
                items[i].setImage(images[i]);
            } else {
                items[i].setImage(null);
            }
        }

        return items;
    }
}
