/*
 * Plain data holder that groups a product with a count, an attached appointment, a dashboard event
 * type, an image binder and notifications, with no behaviour of its own.
 */
package app.list;

import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.transactional.Notifications;

import app.util.Appointment2;

public class ProductSnapshot {
	public Product product;
	public Integer count;
	public Appointment2 attachment;
	public DashboardItemType event;
	public ListItemImage imageBinder;
	public Notifications notifications;
}
