package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.sqlite.SQLiteConfig;

/**
 * Builds the module zips that the server stand-in hands out, one per row of the content
 * database's module table, with placeholder images, in the layout the app reads
 * (fensator.library.session.EntryNames; the index NNNN is slice.sort_order, padded to four digits):
 * <ul>
 * <li>{@code <contrast>/images-NNNN.jpg}: every slice in every contrast of its series
 * (contrast.ixrivan_code), at the series' canvas_width x canvas_height;</li>
 * <li>{@code thumb/images-NNNN.jpg}: every slice, longest side 128;</li>
 * <li>{@code <layer>/images-NNNN.png}: every slice for every layer named in the module's
 * filter.layer lists (comma-separated), canvas size, transparent with one small disc on the
 * layer's first point of that slice (or a fixed spot);</li>
 * <li>{@code crossref-A-B.jpg}: one per cross_reference_titles row, A the series sort_order, B the
 * row's sort_order, 256 x 256.</li>
 * </ul>
 * A slice image is one solid shape on the series background: the hue tells slices apart, the
 * shape and lightness tell contrasts apart, and the slice number is written on it where it fits.
 * The zips are built again only when the database's bytes change (a stamp file keeps its digest).
 */
final class ModuleZips {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Changes whenever the layout or the drawing changes, so that old zips are rebuilt. */
    private static final String LAYOUT = "1";
    private static final int THUMB_SIZE = 128;
    private static final int CROSSREF_SIZE = 256;
    private static volatile boolean fontsWork = true;

    private ModuleZips() {
    }

    /** Builds (or keeps) the zips of every module; returns module code -> zip file. */
    static synchronized Map<String, Path> build(Path database, Path zipDir) throws IOException {
        if (!Files.isRegularFile(database))
            throw new IOException("No content database at " + database.toAbsolutePath() + " (build the app first)");
        Files.createDirectories(zipDir);
        Path stamp = zipDir.resolve("stamp");
        String digest = LAYOUT + ":" + digest(database);
        boolean fresh = Files.exists(stamp) && digest.equals(Files.readString(stamp));

        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        try (Connection db = config.createConnection("jdbc:sqlite:" + database.toAbsolutePath())) {
            Map<String, Path> zips = new LinkedHashMap<>();
            for (Object[] module : rows(db, "SELECT _id, ixrivan_code FROM module ORDER BY _id")) {
                String code = (String) module[1];
                Path zip = zipDir.resolve(code + ".zip");
                if (!fresh || !Files.exists(zip))
                    write(zip, entries(db, ((Number) module[0]).intValue()));
                zips.put(code, zip);
            }
            Files.writeString(stamp, digest);
            return zips;
        } catch (SQLException e) {
            throw new IOException("Cannot read " + database, e);
        }
    }

    /** The entries of one module's zip, by entry name. */
    private static Map<String, byte[]> entries(Connection db, int moduleId) throws SQLException, IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        Set<String> layers = new LinkedHashSet<>();
        for (Object[] filter : rows(db, "SELECT layer FROM filter WHERE module_id = ? AND layer IS NOT NULL", moduleId))
            for (String layer : ((String) filter[0]).split(","))
                layers.add(layer);
        List<String> layerList = new ArrayList<>(layers);

        for (Object[] series : rows(db, "SELECT _id, sort_order, canvas_width, canvas_height, background_color"
                + " FROM series WHERE module_id = ? ORDER BY sort_order", moduleId)) {
            int seriesId = ((Number) series[0]).intValue();
            int width = ((Number) series[2]).intValue();
            int height = ((Number) series[3]).intValue();
            Color background = colour((String) series[4]);
            List<Object[]> contrasts = rows(db, "SELECT ixrivan_code FROM contrast WHERE series_id = ? ORDER BY sort_order", seriesId);

            for (Object[] slice : rows(db, "SELECT _id, sort_order FROM slice WHERE series_id = ? ORDER BY sort_order", seriesId)) {
                int index = ((Number) slice[1]).intValue();
                String name = String.format("images-%04d", index);
                for (int c = 0; c < contrasts.size(); c++)
                    entries.put(contrasts.get(c)[0] + "/" + name + ".jpg", jpeg(picture(width, height, background, index, c)));
                float scale = (float) THUMB_SIZE / Math.max(width, height);
                entries.put("thumb/" + name + ".jpg", jpeg(picture(Math.round(width * scale), Math.round(height * scale), background, index, 0)));

                Map<String, int[]> spots = new HashMap<>();
                for (Object[] point : rows(db, "SELECT f.layer, p.x_pixel, p.y_pixel FROM point p JOIN filter f ON f._id = p.filter_id"
                        + " WHERE p.slice_id = ? AND f.layer IS NOT NULL ORDER BY p.priority", slice[0]))
                    for (String layer : ((String) point[0]).split(","))
                        spots.putIfAbsent(layer, new int[]{((Number) point[1]).intValue(), ((Number) point[2]).intValue()});
                for (int l = 0; l < layerList.size(); l++) {
                    int[] spot = spots.getOrDefault(layerList.get(l), new int[]{width / 4 + l * width / 8, height / 4});
                    entries.put(layerList.get(l) + "/" + name + ".png", png(layer(width, height, spot, l)));
                }
            }

            for (Object[] crossRef : rows(db, "SELECT sort_order FROM cross_reference_titles WHERE series_id = ? ORDER BY sort_order", seriesId)) {
                int slot = ((Number) crossRef[0]).intValue();
                BufferedImage image = new BufferedImage(CROSSREF_SIZE, CROSSREF_SIZE, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, 0, CROSSREF_SIZE, CROSSREF_SIZE);
                g.setColor(Color.getHSBColor(slot * 0.3f, 0.35f, 0.7f));
                g.fill(new Ellipse2D.Float(28, 28, 200, 200));
                label(g, series[1] + "-" + slot, CROSSREF_SIZE / 2, CROSSREF_SIZE / 2, 200);
                g.dispose();
                entries.put("crossref-" + series[1] + "-" + slot + ".jpg", jpeg(image));
            }
        }
        return entries;
    }

    /** A slice picture: one solid shape (per contrast) in the slice's colour, numbered. */
    static BufferedImage picture(int width, int height, Color background, int index, int contrast) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((index * 0.618034f) % 1f, 0.7f, 0.95f - 0.25f * (contrast % 3)));
        float x = width * 0.15f, y = height * 0.15f, w = width * 0.7f, h = height * 0.7f;
        Shape shape;
        switch (contrast % 3) {
            case 0: shape = new Ellipse2D.Float(x, y, w, h); break;
            case 1: shape = new RoundRectangle2D.Float(x, y, w, h, w / 4, h / 4); break;
            default: shape = new Polygon(new int[]{width / 2, Math.round(x + w), width / 2, Math.round(x)},
                    new int[]{Math.round(y), height / 2, Math.round(y + h), height / 2}, 4);
        }
        g.fill(shape);
        label(g, String.valueOf(index), width / 2, height / 2, Math.round(w * 0.6f));
        g.dispose();
        return image;
    }

    /** A filter layer: transparent, with one small disc in the layer's colour. */
    static BufferedImage layer(int width, int height, int[] spot, int layer) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int r = Math.min(width, height) / 16;
        Color colour = Color.getHSBColor(0.15f + layer * 0.35f, 0.9f, 1f);
        g.setColor(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 150));
        g.fillOval(spot[0] - r, spot[1] - r, 2 * r, 2 * r);
        g.setColor(colour);
        g.setStroke(new BasicStroke(2));
        g.drawOval(spot[0] - r, spot[1] - r, 2 * r, 2 * r);
        g.dispose();
        return image;
    }

    /** Writes text centred on (cx, cy) if it fits in maxWidth; without usable fonts, writes nothing. */
    private static void label(Graphics2D g, String text, int cx, int cy, int maxWidth) {
        if (!fontsWork)
            return;
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int size = Math.max(10, maxWidth / Math.max(2, text.length()));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(size, 96)));
            FontMetrics metrics = g.getFontMetrics();
            if (metrics.stringWidth(text) > maxWidth || metrics.getHeight() > maxWidth)
                return;
            float[] hsb = Color.RGBtoHSB(g.getColor().getRed(), g.getColor().getGreen(), g.getColor().getBlue(), null);
            g.setColor(hsb[2] > 0.6f ? Color.BLACK : Color.WHITE);
            g.drawString(text, cx - metrics.stringWidth(text) / 2, cy + (metrics.getAscent() - metrics.getDescent()) / 2);
        } catch (Throwable e) {
            // no font system on this machine (headless without fonts): pictures go unnumbered
            fontsWork = false;
        }
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        return encode(image, "jpg");
    }

    static byte[] png(BufferedImage image) throws IOException {
        return encode(image, "png");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out))
            throw new IOException("No " + format + " writer");
        return out.toByteArray();
    }

    /** Writes the zip beside its place, then moves it there, so that a reader never sees half a zip. */
    static void write(Path zip, Map<String, byte[]> entries) throws IOException {
        Path part = zip.resolveSibling(zip.getFileName() + ".part");
        try (OutputStream file = Files.newOutputStream(part); ZipOutputStream out = new ZipOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(946684800000L); // fixed, so the same content gives the same bytes
                out.putNextEntry(zipEntry);
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        Files.move(part, zip, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static List<Object[]> rows(Connection db, String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                statement.setObject(i + 1, args[i]);
            try (ResultSet result = statement.executeQuery()) {
                List<Object[]> rows = new ArrayList<>();
                int columns = result.getMetaData().getColumnCount();
                while (result.next()) {
                    Object[] row = new Object[columns];
                    for (int c = 0; c < columns; c++)
                        row[c] = result.getObject(c + 1);
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    static Color colour(String hex) {
        try {
            return new Color(Integer.parseInt(hex, 16));
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }

    static String digest(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
