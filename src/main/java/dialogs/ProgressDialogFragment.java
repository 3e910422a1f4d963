/*
 * A DialogFragment that shows an indeterminate ProgressDialog which cannot be cancelled. It
 * swallows the back key and starts with an empty message. setMessage needs onCreateDialog to have
 * run first, because progressDialog is only assigned there.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class ProgressDialogFragment extends DialogFragment {
    ProgressDialog progressDialog;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public void setMessage(String msg) {
        progressDialog.setMessage(msg);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("");
        progressDialog.setIndeterminate(true);
        // This blocks cancelling by touch, and the key listener below also consumes the back key
        // before the dialog can act on it.
        progressDialog.setCancelable(false);
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                  // Swallow the back key so the dialog stays up
                  return true;
              }
              return false;
          }
        };
        progressDialog.setOnKeyListener(keyListener);
        return progressDialog;
    }
}
