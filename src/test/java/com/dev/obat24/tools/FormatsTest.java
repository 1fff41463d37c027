/*
 * Parses a server answer with AppUtils' Gson and checks the texts the order screens show, then
 * calls the number and date formatters directly. Amounts use dots between thousands and an "Rp "
 * prefix, and zero amounts get special texts in the order summary.
 */
package com.dev.obat24.tools;

import static org.junit.Assert.assertEquals;

import com.dev.obat24.transaction.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

/**
 * Money, number and date texts in Indonesian, as the order screens and forms make them from the
 * server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    private final AppUtils appUtils = AppUtils.getInstance();

    @Test
    public void orderSummaryReadsTheServersAnswerIntoIndonesianTexts() {
        // The server wraps the order fields in "data"; this JSON holds only the fields the getters
        // below read.
        Transaction order = appUtils.gsonFormatter().fromJson("{\"data\":{\"subtotal\":1234567,\"potongan\":5000,"
                + "\"pengiriman\":0,\"pembulatan\":0,\"total\":1229567,\"cartdetail\":{\"date\":\"2020-01-06 14:30:00\"}}}", Transaction.class);

        assertEquals("06 Januari 2020", order.getDateString(false));
        assertEquals("06 Januari 2020 14:30", order.getDateString(true));
        assertEquals("Rp 1.234.567", order.getSubtotalString());
        // A discount gets a leading "- " before the amount.
        assertEquals("- Rp 5.000", order.getPotonganString());
        // Zero shipping becomes "Gratis", read from resources through the context.
        assertEquals("Gratis", order.getPengirimanStringAlterZeroToGratis(RuntimeEnvironment.getApplication()));
        // Zero rounding becomes "-" rather than an amount.
        assertEquals("-", order.getPembulatanString());
        assertEquals("Rp 1.229.567", order.getTotalString());
    }

    @Test
    public void checkoutTotalOfZeroShowsAnAmount() {
        // With these flags a zero total still shows "Rp 0".
        assertEquals("Rp 0", appUtils.summaryDoubleToString(0, false, true));
    }

    @Test
    public void numbersSentToTheServerHaveNoSeparatorsAndShownOnesAreGrouped() {
        // Without the flag no separator is added; with true, thousands are grouped with dots.
        assertEquals("12500", appUtils.standardNumberFormat(12500.0));
        assertEquals("12.500", appUtils.standardNumberFormat(12500.0, true));
    }

    @Test
    public void pickedDateShowsTheIndonesianDayName() {
        // GregorianCalendar months start at 0, so 0 is January.
        assertEquals("Senin, 6 Januari 2020", appUtils.displayHumanDateFormat(new GregorianCalendar(2020, 0, 6).getTime()));
    }
}
