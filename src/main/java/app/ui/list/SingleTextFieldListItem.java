/*
 * Editable row with a label and one text field: bind fills the field from text and sets the input
 * type, and when the field loses focus its content is copied back into text and the listener's
 * onItemSelected is called. text is public and is also what getLabel returns. The editor action
 * listener consumes every action, and unbind may focus the field and toggle the soft keyboard.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

import app.list.ListItemType;

public class SingleTextFieldListItem extends BaseItem {
    private String label;
    public String text;
    /**
     * Passed as is to setInputType on each bind, so it takes the platform's InputType flag values.
     */
    private int inputType;

    protected static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_textfield_and_label_recycler_item, viewGroup, false);
        SingleTextFieldViewHolder lvh = new SingleTextFieldViewHolder(itemView);
        return lvh;
    }

    public SingleTextFieldListItem(String label, String value, int inputType, String id, Integer backgroundColor, Listener listener) {
        super(id, backgroundColor, listener);
        this.label = label;
        this.text = value;
        this.inputType = inputType;
    }

    private void onFocusLost() {
        SingleTextFieldViewHolder stfvh = (SingleTextFieldViewHolder)holder;
        // Copies the field's current content back; within this class this is the only place edits
        // reach text.
        text = stfvh.inputField.getText().toString();

        if (listener != null) {
            listener.onItemSelected(this);
        }
    }

    @Override
    public int getViewType() { return ListItemType.SINGLE_TEXTFIELD_AND_LABEL_ITEM.ordinal(); }

    @Override
    public void unbind() {
        // Acts only once the item is marked as a text field while it still holds a view holder.
        if (isTextField() && holder != null) {
            SingleTextFieldViewHolder stfvh = (SingleTextFieldViewHolder) holder;
            if (stfvh!=null) {
                stfvh.inputField.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) stfvh.itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard with SHOW_FORCED as the show flag, after focusing the
                // field so typing goes there.
                keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            }
        }
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        SingleTextFieldViewHolder stfvh = (SingleTextFieldViewHolder)holder;

        if (stfvh==null) return;

        // Unlike the other rows, the holder is checked before the base bind, so a null holder
        // never reaches super.bind.
        super.bind(stfvh);

        stfvh.inputField.setInputType(inputType);
        stfvh.labelText.setText(label);
        stfvh.inputField.setText(text);
        stfvh.labelText.setTextColor(Color.parseColor("#000000"));
        stfvh.inputField.setTextColor(Color.parseColor("#000000"));
        // The listener is set anew on each bind, replacing the one a recycled holder held for a
        // previous item.
        stfvh.inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    onFocusLost();
                }
            }
        });
        // Returning true for any action marks it as handled, so the field takes no default action
        // such as moving focus on Next.
        stfvh.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // consume the event
                handled = true;

                return handled;
            }
        });
    }

    @Override
    public String getLabel() {
        // Returns the entered text, not the label field.
        return text;
    }
}
