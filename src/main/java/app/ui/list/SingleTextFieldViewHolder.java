/*
 * Holds the label text view and the editable field of a text entry row; SingleTextFieldListItem
 * binds both and reads the edited text back from inputField.
 */
package app.ui.list;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class SingleTextFieldViewHolder extends RecyclerView.ViewHolder {
    public TextView labelText;
    public EditText inputField;

    public SingleTextFieldViewHolder(View itemView) {
        super(itemView);

        labelText = (TextView)itemView.findViewById(R.id.single_textfield_and_label_text1);
        inputField = (EditText)itemView.findViewById(R.id.single_textfield_and_label_edittext1);
    }
}
