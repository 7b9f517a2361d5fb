package net.ixrivan.fensator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.ixrivan.fensator.classes.IxrivanApp;

/**
 * Classe qui affiche la zone : un carré bleu de ZONE_SIZE pixels de côté, centré au départ sur l'écran.
 */
public class ViewZoneRelativeLayout extends RelativeLayout {
	private static final String TAG = "VIEW_ZONE";
	// Taille du côté de la zone, en pixels
	private static final int ZONE_SIZE;
	private float zoneX;
	private float zoneY;

	private Paint paint = new Paint();

	static {
		IxrivanApp.getInstance();
		ZONE_SIZE = 100;
	}

	public ViewZoneRelativeLayout(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		// A layout skips onDraw unless told it draws; the square is drawn there.
		setWillNotDraw(false);
		// The stroke is 2 px wide. The 2 px margin in the invalidation rectangles covers it.
		paint.setStrokeWidth(2);
		paint.setColor(Color.BLUE);
		final String debugHeight = "height ecran : " + IxrivanApp.getInstance().getFontSize();
		// The origin is half of getFontSize() and getLineSpacing() minus half the side. For
		// example, 480 gives 240 - 50 = 190.
		zoneX = (IxrivanApp.getInstance().getFontSize() / 2) - (ZONE_SIZE / 2);
		zoneY = (IxrivanApp.getInstance().getLineSpacing() / 2) - (ZONE_SIZE / 2);
		// The zone origin is pushed to IxrivanApp through setDensity for x and setScaleFactor for
		// y, both here and on every move.
		IxrivanApp.getInstance().setDensity(zoneX);
		IxrivanApp.getInstance().setScaleFactor(zoneY);
	}

	public ViewZoneRelativeLayout(Context pContext) {
		super(pContext);
		setWillNotDraw(false);
		paint.setStrokeWidth(2);
		paint.setColor(Color.BLUE);
		final String debugHeight = "height ecran : " + IxrivanApp.getInstance().getFontSize();
		zoneX = (IxrivanApp.getInstance().getFontSize() / 2) - (ZONE_SIZE / 2);
		zoneY = (IxrivanApp.getInstance().getLineSpacing() / 2) - (ZONE_SIZE / 2);
		IxrivanApp.getInstance().setDensity(zoneX);
		IxrivanApp.getInstance().setScaleFactor(zoneY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Top, right, bottom and left edges of the square.
		canvas.drawLine(zoneX, zoneY, zoneX + ZONE_SIZE, zoneY, paint);
		canvas.drawLine(zoneX + ZONE_SIZE, zoneY, zoneX + ZONE_SIZE, zoneY + ZONE_SIZE, paint);
		canvas.drawLine(zoneX, zoneY + ZONE_SIZE, zoneX + ZONE_SIZE, zoneY + ZONE_SIZE, paint);
		canvas.drawLine(zoneX, zoneY, zoneX, zoneY + ZONE_SIZE, paint);
	}

	/**
	 * Se replace sur le layout aux nouvelles coordonnées
	 * 
	 * @param x
	 *            Nouvelle position en x de l'origine de la zone
	 * @param y
	 *            Nouvelle position en y de l'origine de la zone
	 * @param newX
	 *            Position en x d'une autre zone incluse dans la partie à redessiner
	 * @param newY
	 *            Position en y d'une autre zone incluse dans la partie à redessiner
	 * @see ZONE_SIZE
	 */
	public final void setZonePosition(float x, float y, float newX, float newY) {
		zoneX = x;
		zoneY = y;
		// zoneX and zoneY already hold x and y here. The dirty rectangle is their union with the
		// other zone, padded by 2 px and widened to whole pixels. For a zone at 10,10 and another
		// at 50,20 it is (8, 8, 152, 122).
		invalidate((int) Math.floor(Math.min(zoneX - 2, newX - 2)), (int) Math.floor(Math.min(zoneY - 2, newY - 2)),
				(int) Math.ceil(Math.max(zoneX + ZONE_SIZE + 2, newX + ZONE_SIZE + 2)), (int) Math.ceil(Math.max(zoneY
						+ ZONE_SIZE + 2, newY + ZONE_SIZE + 2)));
		IxrivanApp.getInstance().setDensity(zoneX);
		IxrivanApp.getInstance().setScaleFactor(zoneY);
	}

	/**
	 * Redessine la partie couvrant la zone actuelle et la zone à la position donnée.
	 * 
	 * @param x
	 *            La position en x de l'origine de la zone
	 * @param y
	 *            La position en y de l'origine de la zone
	 * @see ZONE_SIZE
	 */
	private void invalidateZone(float x, float y) {
		// Same rectangle as setZonePosition: the union of the current zone and the zone at x,y,
		// padded by 2 px.
		invalidate((int) Math.floor(Math.min(zoneX - 2, x - 2)), (int) Math.floor(Math.min(zoneY - 2, y - 2)),
				(int) Math.ceil(Math.max(zoneX + ZONE_SIZE + 2, x + ZONE_SIZE + 2)), (int) Math.ceil(Math.max(zoneY
						+ ZONE_SIZE + 2, y + ZONE_SIZE + 2)));

	}
}
