/*
 * Holds a list drawable and an optional grid drawable. Exterior images use the grid drawable when
 * its id is positive and the list drawable otherwise.
 */
package app.list;

import android.widget.ImageView;

public class ResourceIcon extends ListItemImage {

  /**
   * Drawable resource ids; a grid id that is not positive means there is no grid image.
   */
  int listIcon = 0;
  int gridIcon = 0;

  public ResourceIcon(int listIcon, int gridIcon) {
    this.listIcon = listIcon;
    this.gridIcon = gridIcon;
  }

  @Override
  public void applyExteriorImage(ImageView imgView) {
    if ( imgView == null ) {
      return;
    }
    if ( gridIcon > 0 ) {
      imgView.setImageResource(gridIcon);
    } else {
      applyInteriorImage(imgView);
    }
  }

  @Override
  public void applyInteriorImage(ImageView imgView) {
    if ( imgView != null ) imgView.setImageResource(listIcon);
  }
}
