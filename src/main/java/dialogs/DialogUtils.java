/*
 * Static helpers that each build an AlertDialog with a title and a list of items, show it at once
 * and return nothing. The WithClear variants can add a neutral Clear button. The String variants
 * differ only in taking a String title.
 */
package dialogs;

import android.content.Context;

public class DialogUtils
{

    public DialogUtils()
    {
    }

    public static void showItemDialog(CharSequence title, Context con, CharSequence items[], android.content.DialogInterface.OnClickListener clickListener)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(con);
        builder.setTitle(title);
        builder.setItems(items, clickListener);
        android.app.AlertDialog alert = builder.create();
        // No reference is kept or returned; the dialog can only be closed through the
        // DialogInterface handed to the listener.
        alert.show();
    }

    public static void showItemDialogWithClear(CharSequence title, Context con, CharSequence items[], boolean clearEntry, android.content.DialogInterface.OnClickListener listener)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(con);
        builder.setTitle(title);
        builder.setItems(items, listener);
        // The button uses the same listener as the items, so the listener tells them apart by the
        // which argument. It receives an item index for a row and DialogInterface.BUTTON_NEUTRAL
        // for Clear.
        if (clearEntry)
            builder.setNeutralButton("Clear", listener);
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showStringItemDialog(String title, Context con, CharSequence items[], android.content.DialogInterface.OnClickListener clickListener)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(con);
        builder.setTitle(title);
        builder.setItems(items, clickListener);
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Behaves like showItemDialogWithClear, with the title given as a String.
     */
    public static void showStringItemDialogWithClear(String title, Context con, CharSequence items[], boolean clearEntry, android.content.DialogInterface.OnClickListener listener)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(con);
        builder.setTitle(title);
        builder.setItems(items, listener);
        if (clearEntry)
            builder.setNeutralButton("Clear", listener);
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
