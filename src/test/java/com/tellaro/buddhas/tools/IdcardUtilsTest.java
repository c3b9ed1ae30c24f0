/*
 * Checks identity card number validation on 18-character and 15-digit numbers, with valid and
 * broken inputs.
 */
package com.tellaro.buddhas.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdcardUtilsTest {

    @Test
    public void validateCard() {
        // The final check character X is accepted in either case, and the 15-digit number is the
        // same one in its shorter form.
        assertTrue(IdcardUtils.validateCard("11010519491231002X"));
        assertTrue(IdcardUtils.validateCard("11010519491231002x"));
        assertTrue(IdcardUtils.validateCard("110105491231002"));
        // Wrong check character, impossible date, unknown province, wrong length, letters.
        assertFalse(IdcardUtils.validateCard("110105194912310021"));
        assertFalse(IdcardUtils.validateCard("110105194913310027"));
        assertFalse(IdcardUtils.validateCard("990105194912310027"));
        assertFalse(IdcardUtils.validateCard("1101051949123100"));
        assertFalse(IdcardUtils.validateCard("11010519491231A02X"));
        assertFalse(IdcardUtils.validateCard(""));
    }
}
