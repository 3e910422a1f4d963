/*
 * Builds and shows AlertDialog variants: a message, OK/Cancel, three buttons, an image to confirm,
 * and a yes/no question that blocks until answered. Most methods show the dialog at once and pass
 * button presses to the caller's listener. askYesNo instead runs a nested Looper loop so it can
 * return the answer directly, passing it through the static result field.
 */
package com.pelsabex.autocheck.ui.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.pelsabex.autocheck.R;

import app.util.StringUtils;

public class AlertDialogs {
    /**
     * Holds the latest askYesNo answer; being static it is shared by every call and read right
     * after the nested loop ends.
     */
    static boolean result;

    /**
     * OK and Cancel go to the same listener, which tells them apart by the which argument;
     * cancelling by back or outside touch only dismisses and never reaches the listener.
     */
    public static void showMessage(CharSequence message, Context context, DialogInterface.OnClickListener onClickListener) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }
    /**
     * Only OK reaches the listener; Cancel and cancellation just dismiss.
     */
    public static void showOkCancel(String message, Context context, DialogInterface.OnClickListener onClickListener) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {@Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Must run on a thread with a Looper, since the Handler binds to the current thread's looper
     * and Looper.loop() keeps the dialog working while the call waits.
     */
    public static boolean askYesNo(CharSequence message, Context context) {

        // Each button click posts a message here; throwing from handleMessage unwinds out of the
        // nested Looper.loop() below, which is how the wait ends.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so only a button press can close the dialog; without one no message is
        // posted and the loop would not return.
        builder.setCancelable(false);
        builder.setMessage(message);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                result = true;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                result = false;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.show();

        // Block until a button is pressed; the handler's exception ends the nested loop
        try{
            Looper.loop();
        }
        catch(RuntimeException e2){}

        // Example: pressing No sets result false and posts a message, the handler throws, the
        // catch swallows it, and false is returned.
        return(result);
    }

    /**
     * The button texts come in the order neutral, positive, negative. Only the neutral and
     * positive buttons reach the listener.
     */
    public static void showThreeButtons(CharSequence message, CharSequence neutralButton, CharSequence positiveButton, CharSequence negativeButton, Context context, DialogInterface.OnClickListener onClickListener) {
        // Cancelling by back or outside touch only dismisses, so like the negative button it gives
        // the listener no callback.
        Dialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(neutralButton, onClickListener)
                .setPositiveButton(positiveButton, onClickListener)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {@Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }
    /**
     * Not cancelable, so the dialog closes only through its two buttons and a non-null listener
     * gets exactly one of onConfirm or onCancel.
     */
    public static void showConfirmImage(String message, String sayNo, Bitmap bitmap, Context context, ImageDialogListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm_image, null);
        ImageView imagev = dialogLayout.findViewById(R.id.confirmimage_dialog_image_view);
        if(imagev!=null && bitmap!=null) {
            imagev.setImageBitmap(bitmap);
        }
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setView(dialogLayout);
        builder.setPositiveButton("Use Image", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if(onClickListener!=null) {
                    onClickListener.onConfirm();
                }
            }
        });
        // Example: sayNo "Retake" labels the negative button Retake; an empty sayNo keeps Cancel.
        String sno = "Cancel";
        if(!StringUtils.isEmpty(sayNo)) {
            sno = sayNo;
        }
        builder.setNegativeButton(sno, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if(onClickListener!=null) {
                    onClickListener.onCancel();
                }
            }
        });
        builder.show();
    }

    /**
     * Only onConfirm is ever called on this listener, never onCancel.
     */
    public static void showOkDialog(String message, Context context, ImageDialogListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if(onClickListener!=null) {
                    onClickListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    public interface ImageDialogListener {
        public void onConfirm();
        public void onCancel();
    }
}
