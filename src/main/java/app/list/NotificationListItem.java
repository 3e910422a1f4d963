/*
 * Holds up to six text lines for one notification and shows them with accept and reject buttons. A
 * tap goes to every registered listener as a NotificationEvent carrying this item and the action
 * "Accept" or "Reject". When allowReject is false, the reject button is hidden and the accept
 * button reads "Acknowledge". Otherwise the accept button gets back its layout text, which is
 * saved in its tag the first time the view is bound.
 */
package app.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsabex.autocheck.R;

import session.AppSession;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Holds items for the notification/acknowledgment screen
 */
public class NotificationListItem implements ListItem {

    public boolean highlighted = false;
    public String line1 = "";
    public String line2 = "";
    public String line3 = "";
    public String line4 = "";
    public String line5 = "";
    public String line6 = "";
    public boolean allowReject = false;
    public String key;
    /**
     * Listeners added through addListener; each event goes to all of them in the order they were
     * added.
     */
    ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();

    public interface NotificationListener{
        public void onAction( NotificationEvent event);
    }

    private void notifyListeners(String action)
    {
        // Each listener receives its own event object.
        for (Iterator<NotificationListener> iter = listeners.iterator(); iter.hasNext();) {
            NotificationListener listener = iter.next();
            //go through each and call them
            listener.onAction(new NotificationEvent(this, action));
        }
    }

    /**
     * As an inner class, it can only be created with an enclosing item. The source passed in must
     * be a NotificationListItem, or the cast in the constructor throws.
     */
    public class NotificationEvent extends EventObject {
        public NotificationListItem item;
        public String action;
        /**
         * Constructs a new instance of this class.
         *
         * @param source
         *            the original object that experienced the event.
         */
        public NotificationEvent(Object source, String action) {
            super(source);
            this.action = action;
            // item is the source cast back to this class, giving listeners typed access.
            this.item = (NotificationListItem) source;
        }
    }


    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public int getViewType() {
        return ListItemType.NOTIFICATION_LIST_ITEM.ordinal();
    }

    @Override
    public View getView2( LayoutInflater inflater, View v) {
        if ( v == null ) {
            v = inflater.inflate(R.layout.notification_list_item, null);
        }

        TextView t1 = (TextView) v.findViewById(R.id.notification_list_item_textView1);
        TextView t2 = (TextView) v.findViewById(R.id.notification_list_item_textView2);
        TextView t3 = (TextView) v.findViewById(R.id.notification_list_item_textView3);
        TextView t4 = (TextView) v.findViewById(R.id.notification_list_item_textView4);
        TextView t5 = (TextView) v.findViewById(R.id.notification_list_item_textView5);
        TextView t6 = (TextView) v.findViewById(R.id.notification_list_item_textView6);

        Button rb = (Button) v.findViewById(R.id.notification_reject_button );
        Button ab = (Button) v.findViewById(R.id.notification_accept_button );
        // The original button label is saved once, before any bind changes it to "Acknowledge", so
        // a later bind with allowReject set can restore it.
        if ( ab.getTag() == null ) {
            ab.setTag(ab.getText());
        }

        t1.setText(this.line1);
        t2.setText(this.line2);
        t3.setText(this.line3);
        t4.setText(this.line4);
        t5.setText(this.line5);
        t6.setText(this.line6);

        if ( !this.allowReject ) {
            // INVISIBLE keeps the button's space in the layout, so the accept button does not
            // move.
            rb.setVisibility(View.INVISIBLE);
            ab.setText("Acknowledge");
        } else {
            rb.setVisibility(View.VISIBLE);
            ab.setText((CharSequence) ab.getTag());
        }

        // The handlers are replaced on each bind, so a recycled view sends taps to the item bound
        // to it last.
        rb.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                notifyListeners("Reject");
            }
        });
        ab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                notifyListeners("Accept");
            }
        });

        v.setBackgroundColor(highlighted ? AppSession.getInstance().getHighlightColor() : Color.parseColor("#FFFFFF"));
        return v;
    }

    public void addListener(NotificationListener nl) {
        listeners.add(nl);
    }
}
