/*
 * Checks BarcodeEntry's freight rule for each account code, and its scan type names. valid builds
 * an entry with only the account and barcode set and returns is_valid_freight_type.
 */
package bz.agl.itrack1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeEntryTest {

    static boolean valid(String account, String barcode) {
        BarcodeEntry entry = new BarcodeEntry();
        entry.account_code = account;
        entry.barcode = barcode;
        return entry.is_valid_freight_type();
    }

    @Test
    public void eachAccountTakesItsOwnPrefixesAndLengths() {
        // F1234567 passes for FM while F12345678, one character longer, fails, so length is
        // checked as well as the prefix.
        assertTrue(valid("FM", "F1234567"));
        assertTrue(valid("FW", "6123456789012345"));
        assertFalse(valid("FM", "F12345678"));
        assertFalse(valid("FW", "X1234567"));

        // The first two BN barcodes differ only in their sixth digit, and the third is one digit
        // shorter than the first, so both the prefix and the length are checked.
        assertTrue(valid("BN", "00417123456789012345"));
        assertFalse(valid("BN", "00418123456789012345"));
        assertFalse(valid("BN", "0041712345678901234"));

        assertTrue(valid("CM", "201234567"));
        assertTrue(valid("CW", "D123456789"));
        assertFalse(valid("CM", "E12345678"));
        assertFalse(valid("CW", "14123456789"));
    }

    @Test
    public void accountsWithoutRulesTakeAnyBarcode() {
        // Even an empty barcode passes for an account without rules.
        assertTrue(valid("GM", "anything"));
        assertTrue(valid("NA", ""));
    }

    @Test
    public void scanTypeNameNamesListedIdsAndFallsBackForOthers() {
        BarcodeEntry entry = new BarcodeEntry();
        entry.scan_type_id = 103;
        // 103 maps to a named type, while 5 falls through to the fallback name.
        assertEquals("Overage Scan", entry.scan_type_name(RuntimeEnvironment.getApplication()));
        entry.scan_type_id = 5;
        assertEquals("Unknown Scan", entry.scan_type_name(RuntimeEnvironment.getApplication()));
    }
}
