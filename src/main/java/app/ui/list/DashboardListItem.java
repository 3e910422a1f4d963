/*
 * Base for dashboard rows: each item owns one ProductSnapshot, created in the constructor and
 * stamped with the item's event, which getState hands out and the setters fill. setImageLoader
 * stores a loader in that state and then calls one of two hooks that do nothing here, for
 * subclasses to override.
 */
package app.ui.list;

import app.list.DashboardItemType;
import app.list.ListItemImage;
import app.list.ProductSnapshot;

public abstract class DashboardListItem extends BaseItem implements ItemBinding {

    private ProductSnapshot itemState;

    public DashboardListItem(DashboardItemType event, String id, Integer backgroundColor, Listener listener) {
        super(id, backgroundColor, listener);
        itemState = new ProductSnapshot();
        itemState.event = event;
    }

    @Override
    public ProductSnapshot getState() {
        return itemState;
    }

    @Override
    public void setImageLoader(ListItemImage imageBinder) {
        itemState.imageBinder = imageBinder;

        if (imageBinder == null) {
            onImageLoaderCleared();
        }
        else {
            onImageLoaderSet(imageBinder);
        }
    }

    public void onImageLoaderCleared() {
    }

    public void onImageLoaderSet(ListItemImage imageLoader) {

    }

    public void setCount(Integer count) {
        itemState.count = count;
    }
}
