/*
 * Reads a slice's text overlays for one language from the content database, and holds one overlay
 * as an immutable value. TextOverlay takes the query's columns, in the same order, as its
 * constructor arguments.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

/**
 * Text overlays of a slice: captions drawn over the image in a box, in one language, each tied to
 * a filter layer or to NO_MASK (always shown).
 */
public class TextOverlayInfo {

    /**
     * The overlays of a slice in a language, with the columns _id, slice_id, layer, value, x, y, w,
     * h, color (hex without '#'), font_size and align_id (an alignments row).
     */
    public static Cursor sliceTextOverlays(DatabaseGateway gateway, int sliceId, int langId) {
        // The column order matches the TextOverlay constructor's parameters, from _id to align_id.
        String qry = "SELECT _id,slice_id,layer,value,x,y,w,h,color,font_size,align_id FROM text_overlays WHERE slice_id = ? AND lang_id = ?";
        String[] params = new String[]{String.valueOf(sliceId), String.valueOf(langId)};
        // The caller owns the returned cursor and must close it.
        return gateway.query(qry, params);
    }

    /**
     * One overlay: its text drawn in the box at x, y of width by height, in the colour, text size
     * and alignment given.
     */
    public static class TextOverlay {
        public final int id;
        public final int sliceId;
        public final String layer;
        public final String text;
        public final int x;
        public final int y;
        public final int width;
        public final int height;
        public final int color;
        public final int textSize;
        public final int alignment;

        /**
         * Only copies the values: value becomes text, w and h become width and height, font_size
         * becomes textSize and align_id becomes alignment. The colour arrives already as an int.
         */
        public TextOverlay(int id, int sliceId, String layer, String value, int x, int y, int w, int h, int color, int fontSize, int alignId) {
            this.id = id;
            this.sliceId = sliceId;
            this.layer = layer;
            this.text = value;
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            this.color = color;
            this.textSize = fontSize;
            this.alignment = alignId;
        }
    }
}
