/*
 * Holds the seven child views of an appointment row, each looked up once by id when the holder is
 * built, so binding code can reach them through public fields.
 */
package app.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsabex.autocheck.R;

public class AppointmentViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public TextView subtitleText;
    public TextView extraText1;
    public TextView extraText2;
    public TextView extraText3;
    public TextView footerText;
    public ImageView statusImage;

    public AppointmentViewHolder(View itemView) {
        super(itemView);

        // The six text fields map in order to the layout's text views one to six; a lookup that
        // finds no such id leaves its field null.
        titleText = (TextView)itemView.findViewById(R.id.appointment_recycler_item_textView1);
        subtitleText = (TextView)itemView.findViewById(R.id.appointment_recycler_item_textView2);
        extraText1 = (TextView)itemView.findViewById(R.id.appointment_recycler_item_textView3);
        extraText2 = (TextView) itemView.findViewById(R.id.appointment_recycler_item_textView4);
        extraText3 = (TextView) itemView.findViewById(R.id.appointment_recycler_item_textView5);
        footerText = (TextView) itemView.findViewById(R.id.appointment_recycler_item_textView6);
        statusImage = (ImageView)itemView.findViewById(R.id.appointment_recycler_item_imageViewStatus);
    }
}
