/*
 * Converts a name with one substring and one character replacement, keeping no state.
 */
package fensator.library.session;

/**
 * Maps the logical image names built by ModuleManager to entry names inside a module zip
 * (v5/.files/&lt;code&gt;.zip).
 *
 * A logical name is "&lt;code&gt;#&lt;rest&gt;". The entry name is &lt;rest&gt; with every '#' turned
 * into '/', so each series part becomes a folder at the root of the zip:
 * <ul>
 * <li>slice image: "&lt;code&gt;#&lt;contrast&gt;#images-NNNN.jpg" -&gt; "&lt;contrast&gt;/images-NNNN.jpg"
 * (contrast code, e.g. "contraste_/images-0007.jpg"; NNNN is the slice sort order, padded to at
 * least four digits)</li>
 * <li>thumbnail: "&lt;code&gt;#thumb#images-NNNN.jpg" -&gt; "thumb/images-NNNN.jpg"</li>
 * <li>filter layer: "&lt;code&gt;#&lt;layer&gt;#images-NNNN.png" -&gt; "&lt;layer&gt;/images-NNNN.png"</li>
 * <li>cross reference: "&lt;code&gt;#crossref-A-B.jpg" -&gt; "crossref-A-B.jpg" (A: the series sort
 * order, B: the cross reference 1 to 3, both unpadded, as CrossReferenceLayout passes them)</li>
 * </ul>
 * A name without '#' is returned as it is.
 */
public class EntryNames {

    public static String toEntryName(String logicalName) {
        // Only the first '#' separates the module code; any later ones become folder separators.
        int codeEnd = logicalName.indexOf('#');
        String rest = codeEnd < 0 ? logicalName : logicalName.substring(codeEnd + 1);
        // Example: "ab#thumb#images-0001.jpg" gives rest "thumb#images-0001.jpg", then
        // "thumb/images-0001.jpg"; "ab#" gives an empty name.
        return rest.replace('#', '/');
    }
}
