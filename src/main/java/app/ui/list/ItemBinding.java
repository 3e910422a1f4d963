/*
 * Extends Item with access to per-item state and an image loader setter.
 */
package app.ui.list;

import app.list.ListItemImage;
import app.list.ProductSnapshot;

public interface ItemBinding extends Item {
    void setImageLoader(ListItemImage imageBinder);
    ProductSnapshot getState();
}
