package com.pelsabex.autocheck.ui.appointmentlist;

import dialogs.DialogUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Companies;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.Users;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;

import app.base.PermissionIdleActivity;

import session.AppSettings;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

/**
 * choose company and product for appointment
 *
 */
public class DashboardTasksChooseCompanyActivity
	extends PermissionIdleActivity
{
    /**
     * Company first, then one of its bookable products; the product screen's result is passed back
     * with CloseMode "NewAppointment".
     */
    ListItemAdapter companyAdapter;
    List<ListItem> companyItems = new ArrayList<ListItem>();
	
	
    private void onCompanySelected(ListItem item)
    {
    	try
		{
			// retrieve company, and then create dialog to choose relevant product
			final String guid = item.getKey();
			// The key is the company GUID string; an empty key does nothing.
			if (StringUtils.isEmpty(guid))
			{
				return;
			}
			
			final List<Product> products = this.getAvailableProducts(UUID.fromString(guid));
			
			if (products == null || products.isEmpty())
			{
				Toast.makeText(this, "No products available", Toast.LENGTH_SHORT).show();
				return;
			}
    	
			// convert array
			List<String> values = new ArrayList<String>();
			for (Product product : products)
			{
				values.add(product.getProductDescription());
			}
				
			DialogUtils.showItemDialog(	getText(R.string.create_new_appointment_type),
										this,
										values.toArray(new CharSequence[values.size()]),
										new DialogInterface.OnClickListener()
										{
											// which indexes products, since values was built from
											// it in the same order.
											public void onClick(DialogInterface dialog, int which)
											{
												// the product
												Product product = products.get(which);
												
												// open product settings, e.g. to book lead contact, or book job
												openProductDetail(product, guid);
											}
										});
		}
		catch(Exception ex)
		{
			ErrorNotifier.showError(ex);
		}
    }
    
    /**
     * open product detail for the chosen product and company
     */
    private void openProductDetail(final Product product, final String companyGuid)
    {
    	try
		{
        	Intent intent = new Intent(this, ProductDetailActivity.class);
        	intent.putExtra("productID", product.getProductID());
			intent.putExtra("companyGUID", companyGuid);
        	// Request code 8956 is the one onActivityResult forwards.
        	this.startActivityForResult(intent, 8956);
		}
		catch(Exception ex)
		{
			ErrorNotifier.showError(ex);
		}
    }
    
    /**
     * utility function to find whether array (of strings) contains a value
     * 
     * @param arr
     *            a string array
     * @param value
     *            a value
     * 
     * @return
     *            true, if array contains a value
     */
    private boolean arrayContains(String[] arr, String value)
    {
        // A null array, from a company with no product IDs, contains nothing. Matching is exact,
        // so an entry " 7" does not match "7".
        if (arr == null)
        {
            return false;
        }

        for (String agreedItem : arr)
        {
            if (agreedItem.equals(value))
            {
                return true;
            }
        }

        return false;
    }    
    
    
    /**
     * get list of products which we can book for this company
     * @throws AppException
     */
    private List<Product> getAvailableProducts(final UUID companyGUID) throws AppException
    {
    	// Keeps inspector products that are active, bookable ad hoc, and either listed for the
    	// company or available to all customers, in the inspector's order. E.g. IDs "3,7" with
    	// inspector products [3,5,7] give 3 and 7, plus 5 only if it is available to all. A null
    	// GUID gives an empty list.
    	List<Product> availableProducts = new ArrayList<Product>();
    	
    	// get inspector products
    	List<Integer> inspectorProducts = Users.getProductsForInspector(AppSettings.getUserName());
    	
    	if (companyGUID != null)
    	{
    		Companies company = Companies.getCompanies(companyGUID);
    		String products = company.getProductIDs();
    		// Empty ProductIDs leaves only products available to all customers.
    		String[] productIds = !StringUtils.isEmpty(products) ? products.split("\\,") : null;
    		
    		for (Integer productId : inspectorProducts)
    		{
    			// get the product
    			Product product = Product.getProduct(productId);
    			
				if (product.getInActive())
				{
					continue;
				}
    			
    			// skip products that can't be booked ad hoc
    			if (product.getDisallowAdHoc())
    			{
    				continue;
    			}
    			
    			else if (this.arrayContains(productIds, String.valueOf(productId))
						|| product.getAvailableToAllCustomers())
				{
					availableProducts.add(product);
				}
    		}
    	}
    	
    	return availableProducts;
    }
    
	private void loadCompanies()
	{
    	try
		{
	    	ListView listView = (ListView)findViewById(R.id.dashboardtaskschoosecompanyactivity_listview);
	    	
	    	this.companyItems = new ArrayList<ListItem>();
	    		
	    	List<Companies> companies = Companies.getParentLevelCompanies();
	    	for(Companies row : companies)
	    	{
	    		// The label is "Name - CRM" when a CRM number exists, else just the name.
	    		String label = StringUtils.isEmpty(row.getCRMNumber()) 
	    				? row.getCompanyName() 
	    				: String.format("%s - %s", row.getCompanyName(), row.getCRMNumber());
	       		
	       		// setting the level item
	    		this.companyItems.add(new SingleValueItem(label, row.getCompanyGUID().toString()));
	    	}

	    	this.companyAdapter = new ListItemAdapter(this, this.companyItems);
	    	listView.setAdapter(this.companyAdapter);
    	}
    	catch(Exception ex)
    	{
    		ErrorNotifier.showError(ex);
    	}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		// Other results, such as backing out of the product screen, are ignored and the screen
		// stays open.
		if (requestCode == 8956 && resultCode == Activity.RESULT_OK && data != null)
		{
			// retrieve appointment
			UUID appointmentGuid = data.hasExtra("AppointmentGuid") 
					? (UUID)data.getSerializableExtra("AppointmentGuid") : null;

			UUID inspectionGuid = data.hasExtra("InspectionGuid") 
					? (UUID)data.getSerializableExtra("InspectionGuid") : null;

			// lead contact
			UUID leadContactGuid = data.hasExtra("LeadContactGuid") 
					? (UUID)data.getSerializableExtra("LeadContactGuid") : null;
			
			// licences
        	ArrayList<?> licencesToAttach = data.hasExtra("licencesToAttach")
						? (ArrayList<?>)data.getSerializableExtra("licencesToAttach") : null;
			
			// so pass back to dashboard, to open appointment detail
			Intent intent = getIntent();	
		
			// return appointment & inspection & lead contact
			intent.putExtra("CloseMode", "NewAppointment");
			// The result is the launching intent with these extras added, so extras it arrived
			// with go back too.
			intent.putExtra("AppointmentGuid", appointmentGuid);
			intent.putExtra("InspectionGuid", inspectionGuid);
			intent.putExtra("LeadContactGuid", leadContactGuid);
			// Licences are passed on only when the product screen returned them.
			if (licencesToAttach != null)
			{
				intent.putExtra("licencesToAttach", licencesToAttach);
			}
	        this.setResult(Activity.RESULT_OK, intent);
	        this.finish();
		}

	}
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard_tasks_choose_company);
		
		// wire up to event handler for listview
		this.companyAdapter = new ListItemAdapter(this, this.companyItems);
    	ListView listView = (ListView)findViewById(R.id.dashboardtaskschoosecompanyactivity_listview);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    	    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
    	    {
    	        ListItem item = (ListItem)parent.getItemAtPosition(position);
    	        onCompanySelected(item);
    	    }
    	});		

		this.loadCompanies();
	}	

}
