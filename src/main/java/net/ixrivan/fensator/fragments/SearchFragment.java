package net.ixrivan.fensator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.ImgRadioActivity;
import net.ixrivan.fensator.ui.model.IndexEntry;

// objet page de recherche
public class SearchFragment extends Fragment {

	private ArrayList items; // la liste des items présents dans l'historique
	
	HashMap itemsByLabel;
	private String[] labels; // la liste des noms latins des items présents dans l'historique,
	private View rootView;
	private ArrayAdapter adapter; // l'adapter d'auto complétion
	private TextView labelView; // item des textView présents dans le linearLayout
	AutoCompleteTextView searchField; // le champ d'autocomplétion
	
	private LinearLayout labelContainer; // LinearLayout qui contient les noms latins.

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate le view correspondant
		rootView = inflater.inflate(R.layout.search_tab, container, false);
		return rootView;
	}

	/**
	 * Requires onCreateView to have run first, since rootView must be set, and the app history
	 * must be non-null.
	 */
	public final void populate(Context context, final ImgRadioActivity imgRadioActivity) {
		
		itemsByLabel = new HashMap();
		
		searchField = (AutoCompleteTextView) rootView.findViewById(R.id.autocompletion);

		items = IxrivanApp.getInstance().getHistory();

		// Every populate overwrites the shared count with the current contrast mode.
		IxrivanApp.getInstance().setCount(IxrivanApp.getInstance().getContrastMode());

		// on crée une liste de noms latins
		LayoutInflater li = LayoutInflater.from(context);

		// boucle pour afficher les données de l'historique

		labelContainer = (LinearLayout) rootView
				.findViewById(R.id.label_LinearLayout);
		// Clears the previous rows so that calling populate again does not duplicate them.
		labelContainer.removeAllViews();

		labels = new String[items.size()]; // le tableau des noms latins
		
		for (int i = 0; i < items.size(); i++) {

			labels[i] = ((IndexEntry) items.get(i)).getLabel();
			// With duplicate labels the map keeps the last entry, while the labels array keeps
			// every copy.
			itemsByLabel.put(labels[i], items.get(i));


			// ajoute le label de l'item dans le linearLayout

			View view = li.inflate(R.layout.item_index_tab, labelContainer, false);
			// The item_index_tab root must be a LinearLayout whose first child is a TextView.
			labelView = (TextView) ((LinearLayout) view).getChildAt(0);
			labelView.setText(labels[i]);

			// A separator follows every row except the last, so 3 history entries give 5 children.
			labelContainer.addView(view);

			// affiche un séparateur si ce n'est pas le dernier item
			if (i < items.size() - 1) {
				ImageView imageSeparator = new ImageView(context);
				imageSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
				imageSeparator
						.setImageResource(R.drawable.trait_de_separation);

				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				labelContainer.addView(imageSeparator, relativeParams);
			}

			// le tag contient l'entrée d'index correspondant au nom latin du label
			((LinearLayout) view).setTag(items.get(i));

			// ajout d'un listener au clic du label
			
			((LinearLayout) view)
					.setOnClickListener(new IndexClickListener(this,imgRadioActivity));

		}

		// remplit l'autocompletion textView avec les noms latins

		adapter = new ArrayAdapter (context,
				android.R.layout.simple_dropdown_item_1line, labels);

		// Suggestions are offered in history order.
		searchField.setAdapter(adapter);
		searchField.setOnItemClickListener(new ItemSelectListener(this,imgRadioActivity));

	}

}
