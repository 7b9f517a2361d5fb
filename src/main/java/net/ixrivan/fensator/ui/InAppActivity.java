/*
 * Lists the in-app products stored in the local database as clickable rows. onCreate opens an
 * InAppManager, reads the product ids and closes it, then inflates one row per id into the list
 * container. Each row gets its title and description from string resources chosen by id, a
 * separator image above it unless it is the first, the id as its tag and a ProductClickListener.
 * buildProductList repeats the same row-building loop over productIds.
 */
package net.ixrivan.fensator.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.database.InAppManager;

/**
 * Activity with the list of product to sell through Android Market
 */
public class InAppActivity extends IxrivanActivity {

	/**
	 * Filled from the database in onCreate; its order is the order of the rows on screen.
	 */
	private String productIds[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp);

		InAppManager inappManager = new InAppManager(this);
		// open must come before getProductIds, and close follows as soon as the ids are read.
		inappManager.open();
		productIds = inappManager.getProductIds();
		inappManager.close();

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout linearList = (LinearLayout)findViewById(R.id.inapp_LinearLayout);

		for (int i = 0; i < productIds.length; i++) {
			// Inflated with a null parent, so the row is attached only later, by addView at the
			// end of the loop.
			LinearLayout linearInApp = (LinearLayout)inflater.inflate(R.layout.item_in_app_list, null);
			LinearLayout linearItemInApp = (LinearLayout)linearInApp.findViewById(R.id.linear_inapp);

			TextView titleView = (TextView) linearItemInApp.findViewById(R.id.title);
			TextView descriptionView = (TextView) linearItemInApp.findViewById(R.id.desc);

			// Ids other than 002, 003 and 004 keep whatever title and description text the item
			// layout already holds.
			if("002".equals(productIds[i])) {
				titleView.setText(R.string.title002);
				descriptionView.setText(R.string.desc002);
			} else if("003".equals(productIds[i])) {
				titleView.setText(R.string.title003);
				descriptionView.setText(R.string.desc003);
			} else if("004".equals(productIds[i])) {
				titleView.setText(R.string.title004);
				descriptionView.setText(R.string.desc004);
			}

			// A separator goes in before every row except the first, so three products give row,
			// separator, row, separator, row.
			if(i!=0) {
				ImageView imageTrait = new ImageView(this);
				imageTrait.setScaleType(ImageView.ScaleType.FIT_XY);
				imageTrait.setImageResource(R.drawable.trait_de_separation);
				linearList.addView(imageTrait, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}

			// The tag carries the product id on the row view itself, since the listener is built
			// with only the activity.
			linearInApp.setTag(productIds[i]);
			linearInApp.setOnClickListener(new ProductClickListener(this));

			linearList.addView(linearInApp);
		}
	}

	/**
	 * Appends rows to the container, it doesn't replace them, so it needs productIds loaded first,
	 * and a second call after onCreate would list every product twice.
	 */
	private void buildProductList() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout linearList = (LinearLayout)findViewById(R.id.inapp_LinearLayout);

		for (int i = 0; i < productIds.length; i++) {
			LinearLayout linearInApp = (LinearLayout)inflater.inflate(R.layout.item_in_app_list, null);
			LinearLayout linearItemInApp = (LinearLayout)linearInApp.findViewById(R.id.linear_inapp);

			TextView titleView = (TextView) linearItemInApp.findViewById(R.id.title);
			TextView descriptionView = (TextView) linearItemInApp.findViewById(R.id.desc);

			if("002".equals(productIds[i])) {
				titleView.setText(R.string.title002);
				descriptionView.setText(R.string.desc002);
			} else if("003".equals(productIds[i])) {
				titleView.setText(R.string.title003);
				descriptionView.setText(R.string.desc003);
			} else if("004".equals(productIds[i])) {
				titleView.setText(R.string.title004);
				descriptionView.setText(R.string.desc004);
			}

			if(i!=0) {
				ImageView imageTrait = new ImageView(this);
				imageTrait.setScaleType(ImageView.ScaleType.FIT_XY);
				imageTrait.setImageResource(R.drawable.trait_de_separation);
				linearList.addView(imageTrait, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}

			linearInApp.setTag(productIds[i]);
			linearInApp.setOnClickListener(new ProductClickListener(this));

			linearList.addView(linearInApp);
		}
	}
}
