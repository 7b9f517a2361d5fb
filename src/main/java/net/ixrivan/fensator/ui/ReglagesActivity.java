/*
 * Settings screen that loads contrasts from ContrastDatabase, reads category groups and the
 * current contrast and language from the IxrivanApp singleton, and reads the label display mode
 * from the default SharedPreferences. populateCategories builds one row per category. Rows with
 * subcategories open a dialog built by buildSubcategoryDialog, and rows without them carry their
 * own checkbox. onClickActiveAllCats writes one state to every category and subcategory through
 * the two state stores, then rebuilds the list, while refreshActiveAllCheckbox derives the master
 * checkbox from those states. onCreate must find traitImage before loadContrasts and run
 * populateCategories before refreshActiveAllCheckbox, because each later step reads a field set by
 * the earlier one.
 */
package net.ixrivan.fensator.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.widget.ActionItem;
import net.ixrivan.fensator.widget.ActionPopup;
import net.ixrivan.fensator.db.CategoryStateStore;
import net.ixrivan.fensator.db.ContrastDatabase;
import net.ixrivan.fensator.db.SubcategoryStateStore;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.model.Category;
import net.ixrivan.fensator.ui.model.Contrast;
import net.ixrivan.fensator.ui.model.LabelSubcategory;

/**
 * Ecran de reglage. Propose contraste, choix de la langue, type d'affichage des labels et activation des catégories.
 */
public class ReglagesActivity extends IxrivanActivity {
	/**
	 * Log tag used when a category or subcategory icon asset cannot be opened.
	 */
	private static final String TAG = "REGLAGES_MOBILE_ACTIVITY";
	/**
	 * The seven language items are built in onCreate and added to a new popup on every
	 * onClickLangue.
	 */
	private ActionItem latinOption = null;
	private ActionItem englishOption = null;
	private ActionItem francaisOption = null;
	private ActionItem espanolOption = null;
	private ActionItem portugaisOption = null;
	private ActionItem japonaisOption = null;
	private ActionItem russeOption = null;
	/**
	 * Replaced by a new ActionPopup on each onClickLangue call.
	 */
	ActionPopup languagePopup;
	/**
	 * Filled by loadContrasts; onClickContrast, findContrastValue and findContrastName all loop
	 * over it, so they throw NullPointerException if it has not been loaded yet.
	 */
	Contrast[] contrasts;
	/**
	 * Set by populateCategories from IxrivanApp; the index of a category without subcategories is
	 * stored as its checkbox tag.
	 */
	Category[] categories;
	/**
	 * Loop cursor of populateCategories; once the loop ends it holds the last category.
	 */
	private Category currentCategory = null;
	/**
	 * Only assigned when the current contrast name is not "none".
	 */
	TextView currentTitleView;

	TextView typeLabel;
	private ImageView traitImage;
	SharedPreferences mPrefs;
	/**
	 * True means labels are shown as a popup, false as a toast; defaults to true when
	 * "label_popup" has never been stored.
	 */
	private boolean isCheckedType;
	private CheckBox activeAllCheckbox;
	private LinearLayout categoryLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below.
		setContentView(R.layout.reglages_mobile);

		// Each item takes its title from a string resource and gets a listener that holds this
		// activity.
		latinOption = new ActionItem();
		latinOption.setTitle(getString(R.string.latin));
		latinOption.setOnClickListener(new LatinClickListener(this));
		englishOption = new ActionItem();
		englishOption.setTitle(getString(R.string.english));
		englishOption.setOnClickListener(new EnglishClickListener(this));
		francaisOption = new ActionItem();
		francaisOption.setTitle(getString(R.string.francais));
		francaisOption.setOnClickListener(new FrenchClickListener(this));
		espanolOption = new ActionItem();
		espanolOption.setTitle(getString(R.string.espanol));
		espanolOption.setOnClickListener(new SpanishClickListener(this));
		portugaisOption = new ActionItem();
		portugaisOption.setTitle(getString(R.string.portugues));
		portugaisOption.setOnClickListener(new PortugueseClickListener(this));
		japonaisOption = new ActionItem();
		japonaisOption.setTitle(getString(R.string.japonais));
		japonaisOption.setOnClickListener(new JapaneseClickListener(this));
		russeOption = new ActionItem();
		russeOption.setTitle(getString(R.string.russe));
		russeOption.setOnClickListener(new RussianClickListener(this));

		// Both views are looked up first because loadContrasts may hide traitImage and
		// refreshActiveAllCheckbox writes to activeAllCheckbox.
		activeAllCheckbox = (CheckBox) findViewById(R.id.checkboxCategoriesActiveAll);
		traitImage = (ImageView) findViewById(R.id.trait);
		loadContrasts();
		// Must run before refreshActiveAllCheckbox, which reads the categories array filled here.
		populateCategories();
		refreshActiveAllCheckbox();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the stored flag is read here; the label text below is chosen from it.
		isCheckedType = mPrefs.getBoolean("label_popup", true);
		typeLabel = (TextView) findViewById(R.id.currentTypeLabel);
		if (isCheckedType) {
			typeLabel.setText(R.string.popup);
		} else {
			typeLabel.setText(R.string.toast);
		}
	}

	/**
	 * Charge tous les contrastes disponibles en base de données.
	 */
	final void loadContrasts() {
		// The database is opened, read and closed at once, so later lookups work only on the
		// in-memory array.
		ContrastDatabase cDAO = new ContrastDatabase(this);
		cDAO.open();
		contrasts = cDAO.getContrasts();
		cDAO.close();
		// The current contrast value is mapped back to its name; writing "none".equals(...) keeps
		// a null result, meaning no contrast has that value, out of the hiding branch.
		if ("none".equals(findContrastName(IxrivanApp.getInstance().getContrastName()))) {
			LinearLayout contrastLayout = (LinearLayout) findViewById(R.id.contrasts);
			// Hides both the contrast section and its separator line.
			contrastLayout.setVisibility(View.GONE);
			traitImage.setVisibility(View.GONE);
		} else {
			currentTitleView = (TextView) findViewById(R.id.currentTitle);
			currentTitleView.setText(findContrastName(IxrivanApp.getInstance().getContrastName()));

		}
	}

	/**
	 * Récupère la liste des Catégories de structures anatomiques de l'application et peuple la vue
	 */
	final void populateCategories() {
		Bitmap bm = null;
		LayoutInflater mInflater = LayoutInflater.from(this);
		// removeAllViews lets the method be called again, after the master toggle or a language
		// reload, without duplicating rows.
		categoryLayout = (LinearLayout) findViewById(R.id.categorie_LinearLayout);
		categoryLayout.removeAllViews();
		categories = IxrivanApp.getInstance().getGroups();
		RelativeLayout layout = null;
		// Every category adds a separator and then its row, so a separator also comes before the
		// first row.
		for (int i = 0; i < categories.length; i++) {
			currentCategory = categories[i];
			// A category with subcategories gets a clickable row tagged with the Category object.
			// Otherwise the checkbox at child 2 is tagged with the array index i and set from
			// isActive.
			if (currentCategory.hasSubcategories()) {
				layout = (RelativeLayout) mInflater.inflate(R.layout.list_categorie_subcat_reglage,
						categoryLayout, false);
				String catInfo = currentCategory.getName() + "(" + currentCategory.getSubcategories().size() + " subcats)";
				String debugLine;

				for (int j = 0; j < currentCategory.getSubcategories().size(); j++) {
					debugLine = "--> " + ((LabelSubcategory) currentCategory.getSubcategories().get(j)).getName();
				}
				// The whole row carries the Category itself so its click listener can reach the
				// subcategories.
				layout.setTag(currentCategory);
				layout.setOnClickListener(new CategoryClickListener(this));
			} else {
				// The inflated row's children are expected as 0 icon, 1 name, 2 checkbox.
				layout = (RelativeLayout) mInflater.inflate(R.layout.list_categorie_checkbox_reglage,
						categoryLayout, false);
				((CheckBox) layout.getChildAt(2)).setTag(i);
				((CheckBox) layout.getChildAt(2)).setChecked(currentCategory.isActive());
				((CheckBox) layout.getChildAt(2)).setOnClickListener(new CategoryCheckListener(this));
			}

			ImageView icon = (ImageView) layout.getChildAt(0);

			// Reset per row so a failed load never reuses the previous category's bitmap.
			bm = null;
			try {
				// For an icon name "heart" the asset read is "cats/heart.png", through an 8 KB
				// buffer.
				BufferedInputStream bufferedInputStream = new BufferedInputStream(getAssets().open(
						"cats/" + currentCategory.getIconName() + ".png"), 8 * 1024);
				bm = BitmapFactory.decodeStream(bufferedInputStream);
				bufferedInputStream.close();
			} catch (IOException e) {
				// On failure the row keeps the layout's default icon.
				Log.e(TAG, e.toString());
			}
			// decodeStream yields null for data it cannot decode, so both the view and the bitmap
			// are checked.
			if (icon != null && bm != null) {
				icon.setImageBitmap(bm);
			}
			// Affichage du nom de la categorie
			((TextView) layout.getChildAt(1)).setText(currentCategory.getName());

			// Ajout d'un separateur
			ImageView iv = new ImageView(this);
			// FIT_XY with FILL_PARENT width stretches the separator image across the list.
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.trait_de_separation);
			RelativeLayout.LayoutParams theParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			categoryLayout.addView(iv, theParams);
			// Ajout du bloc categorie
			categoryLayout.addView(layout);
		}
	}

	/**
	 * Construit la boîte de dialogue remplie avec la liste des sous-catégories de la catégorie
	 * 
	 * @param pCategory
	 *            La categorie pour laquelle afficher le dialogue
	 * @return Le dialogue.
	 */
	Dialog buildSubcategoryDialog(Category pCategory) {
		Bitmap bm = null;
		LinearLayout layout;
		LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflated without a parent because it becomes the dialog's content view.
		View dialogView = mInflater.inflate(R.layout.reglages_subcats, null);
		// get the layout in the new view
		layout = (LinearLayout) dialogView.findViewById(R.id.categorie_LinearLayout_SubCats);

		CheckBox activeAll = (CheckBox) dialogView.findViewById(R.id.checkboxSubCategoriesActiveAll);
		// Starts true and drops to false at the first inactive subcategory; an empty subcategory
		// list leaves it checked.
		boolean isActiveAll = true;
		for (int i = 0; i < pCategory.getSubcategories().size(); i++) {
			final LabelSubcategory subCat = (LabelSubcategory) pCategory.getSubcategories().get(i);
			if (!subCat.isActive()) {
				isActiveAll = false;
			}
		}
		activeAll.setChecked(isActiveAll);
		// The listener gets the master checkbox, the category and the row container so it can
		// update every row.
		activeAll.setOnClickListener(new SubcategoriesAllCheckListener(this, activeAll, pCategory,
				layout));
		RelativeLayout subLayout = null;
		for (int i = 0; i < pCategory.getSubcategories().size(); i++) {
			final LabelSubcategory subCat = (LabelSubcategory) pCategory.getSubcategories().get(i);
			subLayout = (RelativeLayout) mInflater.inflate(R.layout.list_categorie_checkbox_reglage,
					layout, false);
			CheckBox subCheckBox = ((CheckBox) subLayout.getChildAt(2));
			// The tag is the index into the subcategory list, which the row listener uses to find
			// its subcategory.
			subCheckBox.setTag(Integer.valueOf(i));
			subCheckBox.setChecked(subCat.isActive());
			// Each row listener also receives the master checkbox so it can be updated after a
			// single change.
			subCheckBox.setOnClickListener(new SubcategoryCheckListener(this, pCategory, activeAll));
			ImageView icon = (ImageView) subLayout.getChildAt(0);

			// Reset per row, as in populateCategories.
			bm = null;
			try {
				// Subcategory icons are read from the same "cats/" folder as category icons.
				BufferedInputStream bufferedInputStream = new BufferedInputStream(getAssets().open(
						"cats/" + subCat.getIconName() + ".png"), 8 * 1024);
				bm = BitmapFactory.decodeStream(bufferedInputStream);
				bufferedInputStream.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			if (icon != null && bm != null) {
				icon.setImageBitmap(bm);
			}
			// Affichage du nom de la categorie
			((TextView) subLayout.getChildAt(1)).setText(subCat.getName());

			// Ajout d'un separateur
			ImageView iv = new ImageView(this);
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.trait_de_separation);
			RelativeLayout.LayoutParams theParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layout.addView(iv, theParams);

			// Ajout du bloc categorie
			layout.addView(subLayout);
		}
		// Only built here; the caller must show the dialog, and the user can dismiss it with back
		// because it is cancelable.
		Dialog theDialog = new Dialog(this, R.style.Dialog);
		theDialog.setContentView(dialogView);
		theDialog.setCancelable(true);
		return theDialog;
	}

	/**
	 * Met a jour la checkBox "Actif/Inactif" des Catégories de structures selon l'état de chaque Catégorie de
	 * structures.
	 */
	final void refreshActiveAllCheckbox() {
		// Checked only when every category is active and every subcategory of every category that
		// has them is active; a single inactive subcategory unchecks it.
		boolean isActiveAll = true;

		for (int i = 0; i < categories.length; i++) {
			if (categories[i].hasSubcategories()) {
				for (int j = 0; j < categories[i].getSubcategories().size(); j++) {
					if (!((LabelSubcategory) categories[i].getSubcategories().get(j)).isActive()) {
						isActiveAll = false;
						final String catInfo = ((LabelSubcategory) categories[i].getSubcategories().get(j)).getName()
								+ " is desactivate";
					}
				}
			}
			if (!categories[i].isActive()) {
				isActiveAll = false;
				final String catInfo = categories[i].getName() + " is desactivate";
			}
		}
		activeAllCheckbox.setChecked(isActiveAll);
		// The computed state is also stored in IxrivanApp through setInitialized.
		IxrivanApp.getInstance().setInitialized(activeAllCheckbox.isChecked());
	}

	/**
	 * Active ou désactive toutes les categories.
	 * 
	 * @param view
	 *            Bouton actif/non actif du reglage.
	 */
	public void onClickActiveAllCats(View view) {
		// Both stores stay open for the whole loop and are closed after it.
		SubcategoryStateStore subCatStateStore = new SubcategoryStateStore(this);
		subCatStateStore.open();
		CategoryStateStore catStateStore = new CategoryStateStore(this);
		catStateStore.open();

		// The stores take an int: 1 when the clicked checkbox is checked, 0 otherwise.
		int state = 0;
		if (((CheckBox) view).isChecked()) {
			state = 1;
		}

		for (int i = 0; i < categories.length; i++) {
			if (categories[i].hasSubcategories()) {
				// A category's subcategories are updated in memory and in the store, keyed by
				// category id and subcategory id, before the category itself.
				for (int j = 0; j < categories[i].getSubcategories().size(); j++) {
					((LabelSubcategory) categories[i].getSubcategories().get(j)).setActive(((CheckBox) view).isChecked());
					subCatStateStore.setState(categories[i].getId(),
							((LabelSubcategory) categories[i].getSubcategories().get(j)).getId(), state);
				}
			}
			categories[i].setActive(((CheckBox) view).isChecked());
			catStateStore.setState(categories[i].getId(), state);
		}
		subCatStateStore.close();
		catStateStore.close();
		// Mirrors refreshActiveAllCheckbox: after this click every state equals the checkbox
		// value.
		IxrivanApp.getInstance().setInitialized(((CheckBox) view).isChecked());
		// The list is rebuilt so each row checkbox shows the new state.
		populateCategories();
	}

	/**
	 * Choisi le contraste dans une liste de contraste suite à un clic du bouton contraste.
	 * 
	 * @param pView
	 *            Bouton contraste du reglage.
	 */
	public void onClickContrast(View pView) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.contrasts);
		// Display names come from Contrast.toString in array order, so a picked index i refers to
		// contrasts[i].
		final String[] names = new String[contrasts.length];
		for (int i = 0; i < contrasts.length; i++) {
			names[i] = contrasts[i].toString();
		}
		// The listener receives the same names array that is shown in the dialog.
		ad.setItems(names, new ContrastPickListener(this, names));
		AlertDialog d = ad.create();
		d.show();
	}

	/**
	 * Retrouve la valeur d'un contraste à partir de son nom.
	 * 
	 * @param name
	 *            Le nom du contraste
	 * @return String : la valeur du contraste, ou null si aucun ne correspond
	 */
	String findContrastValue(String name) {
		// Linear search on the name that returns the first match's value.
		for (int i = 0; i < contrasts.length; i++) {
			if (contrasts[i].getName().equals(name))
				return contrasts[i].getValue();
		}
		return null;
	}

	/**
	 * Retrouve le nom d'un contraste à partir de sa valeur.
	 * 
	 * @param value
	 *            La valeur du contraste
	 * @return String : le nom du contraste, ou null si aucun ne correspond
	 */
	private String findContrastName(String value) {
		// Reverse of findContrastValue: matches on value and returns the first match's name.
		for (int i = 0; i < contrasts.length; i++) {
			if (contrasts[i].getValue().equals(value))
				return contrasts[i].getName();
		}
		return null;
	}

	/**
	 * Bouton qui a l'action de cliquer et qui permet de choisir le type de mode de label.
	 * 
	 * @param pView
	 */
	public void onClickTypeShowLabel(View pView) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.typelabel);
		// Index 0 is popup and index 1 is toast, the same two texts onCreate picks from
		// "label_popup".
		final String[] names = { getString(R.string.popup), getString(R.string.toast) };
		ad.setItems(names, new LabelPickListener(this, names));
		AlertDialog d = ad.create();
		d.show();
	}

	/**
	 * Bouton qui a l'action de cliquer et qui permet de choisir la langue.
	 * 
	 * @param pView
	 */
	public void onClickLangue(View pView) {
		// A new popup anchored to the clicked view is built each time, and the same ActionItem
		// objects are added to it again.
		languagePopup = new ActionPopup(pView, false, false);
		languagePopup.addActionItem(latinOption);
		languagePopup.addActionItem(englishOption);
		languagePopup.addActionItem(francaisOption);
		languagePopup.addActionItem(espanolOption);
		languagePopup.addActionItem(portugaisOption);
		languagePopup.addActionItem(japonaisOption);
		languagePopup.addActionItem(russeOption);

		// finishItems is called after all seven items are added and before show.
		languagePopup.finishItems();
		languagePopup.show();
	}

	/**
	 * Initialise les options de langue.
	 */
	private void initLanguageOptions() {
		// Builds the same seven items as onCreate and replaces the current fields.
		latinOption = new ActionItem();
		latinOption.setTitle(getString(R.string.latin));
		latinOption.setOnClickListener(new LatinClickListener(this));
		englishOption = new ActionItem();
		englishOption.setTitle(getString(R.string.english));
		englishOption.setOnClickListener(new EnglishClickListener(this));
		francaisOption = new ActionItem();
		francaisOption.setTitle(getString(R.string.francais));
		francaisOption.setOnClickListener(new FrenchClickListener(this));
		espanolOption = new ActionItem();
		espanolOption.setTitle(getString(R.string.espanol));
		espanolOption.setOnClickListener(new SpanishClickListener(this));
		portugaisOption = new ActionItem();
		portugaisOption.setTitle(getString(R.string.portugues));
		portugaisOption.setOnClickListener(new PortugueseClickListener(this));
		japonaisOption = new ActionItem();
		japonaisOption.setTitle(getString(R.string.japonais));
		japonaisOption.setOnClickListener(new JapaneseClickListener(this));
		russeOption = new ActionItem();
		russeOption.setTitle(getString(R.string.russe));
		russeOption.setOnClickListener(new RussianClickListener(this));
	}

	/**
	 * Recharge le reglage pour la langue choisie.
	 * 
	 * @param pLanguage
	 *            La langue choisie.
	 */
	void reloadWithLanguage(String pLanguage) {

		// The language and settings key (-1) are switched before contrasts and categories
		// are reloaded.
		IxrivanApp.getInstance().setLanguage(pLanguage);
		IxrivanApp.getInstance().setSettingsKey(-1);
		// Contrasts are reloaded before categories, and populateCategories clears and refills the
		// list from the groups IxrivanApp now returns.
		loadContrasts();
		populateCategories();
	}

}
