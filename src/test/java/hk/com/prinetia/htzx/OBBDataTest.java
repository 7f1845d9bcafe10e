/*
 * Checks OBBData's version lookups on the shipped xAPKS table and on edited entries, copying the
 * shipped entries back after each test because the table is shared static state.
 */
package hk.com.prinetia.htzx;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class OBBDataTest {
    private final OBBData.XAPKFile[] shipped = OBBData.xAPKS.clone();

    @After
    public void restore() {
        System.arraycopy(shipped, 0, OBBData.xAPKS, 0, shipped.length);
    }

    @Test
    public void readsTheVersionsOfTheShippedTable() {
        assertEquals(254, OBBData.getMainOBBVersion());
        assertEquals(254, OBBData.getPatchOBBVersion());
    }

    @Test
    public void eachTakesTheFirstEntryOfItsKindOrGivesZero() {
        OBBData.xAPKS[0] = new OBBData.XAPKFile(false, "7", 1L, "0");
        OBBData.xAPKS[1] = new OBBData.XAPKFile(true, "9", 1L, "0");
        assertEquals(9, OBBData.getMainOBBVersion());
        assertEquals(7, OBBData.getPatchOBBVersion());

        // With entry 1 now false, main gives 0, while patch still takes 7 from entry 0 over the
        // later 8.
        OBBData.xAPKS[1] = new OBBData.XAPKFile(false, "8", 1L, "0");
        assertEquals(0, OBBData.getMainOBBVersion());
        assertEquals(7, OBBData.getPatchOBBVersion());
    }
}
