/*
 * Checks how HierarchyChildrenGridView reads android:columnWidth and android:maxHeight from its
 * attribute set. grid builds a view with both attributes, or with only one of them.
 */
package fensator.library.views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HierarchyChildrenGridViewTest {

    private static HierarchyChildrenGridView grid(String columnWidth, String maxHeight) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (columnWidth != null) {
            attributes.addAttribute(android.R.attr.columnWidth, columnWidth);
        }
        if (maxHeight != null) {
            attributes.addAttribute(android.R.attr.maxHeight, maxHeight);
        }
        return new HierarchyChildrenGridView(RuntimeEnvironment.getApplication(), attributes.build());
    }

    @Test
    public void eachAttributeSetsItsOwnSizeAndAnUnsetOneStaysOff() {
        HierarchyChildrenGridView both = grid("50px", "100px");
        // Pixel values are taken as given, so 50px gives 50. An attribute that is absent leaves
        // its field at -1.
        assertEquals(50, both.mColumnWidth);
        assertEquals(100, both.mMaxHeight);
        HierarchyChildrenGridView column = grid("50px", null);
        assertEquals(50, column.mColumnWidth);
        assertEquals(-1, column.mMaxHeight);
        HierarchyChildrenGridView height = grid(null, "100px");
        assertEquals(-1, height.mColumnWidth);
        assertEquals(100, height.mMaxHeight);
    }
}
