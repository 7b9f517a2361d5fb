package fensator.library.views;

import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HierarchyChildrenGridViewTest {

    private static HierarchyChildrenGridView grid(AttributeSet attributes) {
        return new HierarchyChildrenGridView(RuntimeEnvironment.getApplication(), attributes);
    }

    @Test
    public void eachSizeOfTheLayoutGoesToItsOwnSetting() {
        HierarchyChildrenGridView onlyHeight = grid(Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.maxHeight, "120px").build());
        assertEquals(-1, onlyHeight.mColumnWidth);
        assertEquals(120, onlyHeight.mMaxHeight);

        HierarchyChildrenGridView both = grid(Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.maxHeight, "120px").addAttribute(android.R.attr.columnWidth, "80px").build());
        assertEquals(80, both.mColumnWidth);
        assertEquals(120, both.mMaxHeight);
    }
}
