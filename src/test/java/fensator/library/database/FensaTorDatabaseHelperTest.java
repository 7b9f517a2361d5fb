/*
 * Saves sort orders for two modules in the secondary (user) database, runs checkDatabase on the
 * main database, then reads the module table back and expects both orders there. The user rows
 * must be written before checkDatabase runs, because the check is what the assertions depend on.
 */
package fensator.library.database;

import android.database.Cursor;

import fensator.library.application.FensaTorApplication;
import fensator.library.storage.tables.ModuleSaveTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FensaTorDatabaseHelperTest {

    /**
     * Reads every row's code and sort order in cursor order; if a code repeats, the later row
     * overwrites the earlier one in the map.
     */
    private static Map<String, Integer> sortOrders() {
        Map<String, Integer> orders = new LinkedHashMap<>();
        Cursor cursor = FensaTorApplication.getDatabase().query(
            "SELECT ixrivan_code, sort_order FROM module", null);
        while (cursor.moveToNext()) {
            orders.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        return orders;
    }

    @Test
    public void theCopiedContentKeepsTheUsersModuleOrder() throws Exception {
        UserDatabaseHelper user = FensaTorApplication.getSecondaryDatabase();
        ModuleSaveTable.insertModuleSave(user, "lumbar_spine", 5);
        ModuleSaveTable.insertModuleSave(user, "knee_mri", 7);

        // Runs only after both saves, so the values it must carry over are already stored.
        FensaTorApplication.getDatabase().checkDatabase();

        Map<String, Integer> orders = sortOrders();
        // A code missing from the table makes get return null, and the unboxing cast then fails
        // with a NullPointerException rather than an assertion message.
        assertEquals(5, (int) orders.get("lumbar_spine"));
        assertEquals(7, (int) orders.get("knee_mri"));
    }
}
