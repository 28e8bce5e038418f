/*
 * Verifies that the Gson type adapters for Report, Settlement and Book turn server JSON into
 * models. It also checks that Country parses its comma-separated line. Each adapter is registered
 * on its own fresh GsonBuilder, so a test exercises only the adapter it names. Sparse entries and
 * entries with explicit nulls show which defaults each adapter leaves.
 */
package com.mivitra.taxidriver.client.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.client.core.model.book.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    @Test
    public void reportAdapterReadsTicketsAndLeavesMissingValuesAtDefaults() {
        // The second ticket gives tip and paidBy as explicit nulls and omits every other key.
        // Parsing the list must therefore not fail on nulls or on missing keys.
        List<Report> reports = new GsonBuilder()
                .registerTypeAdapter(Report.class, new Report.ReportModelTypeAdapter())
                .create().fromJson("[{bookId:'7', completedTime:'2024-05-01T10:00:00.000Z', currencyISO:'USD',"
                        + " paidBy:'cash', fare:10.5, total:13, tip:2, techFee:0.5, techFeeActive:true, netEarning:11},"
                        + " {bookId:'8', tip:null, paidBy:null}]", new TypeToken<List<Report>>() {}.getType());
        Report full = reports.get(0);
        assertEquals("7", full.getBookId());
        assertEquals("USD", full.getCurrencyISO());
        // A delta of 0 works here because 10.5, 13 and 11 are exactly representable as doubles.
        assertEquals(10.5, full.getFare(), 0);
        assertEquals(13, full.getTotal(), 0);
        assertEquals(11, full.getNetEarning(), 0);
        assertTrue(full.isTechFeeActive());
        Report sparse = reports.get(1);
        // A null tip reads as 0, and a missing techFeeActive stays false. A null paidBy stays null
        // rather than becoming an empty string.
        assertEquals(0, sparse.getTip(), 0);
        assertNull(sparse.getPaidBy());
        assertFalse(sparse.isTechFeeActive());
    }

    @Test
    public void settlementAdapterReadsAmountAndDates() {
        List<Settlement> settlements = new GsonBuilder()
                .registerTypeAdapter(Settlement.class, new Settlement.SettlementModelTypeAdapter())
                .create().fromJson("[{paidAmount:250.75, rangeFrom:'2024-04-01T00:00:00.000Z',"
                        + " rangeTo:'2024-04-30T23:59:59.000Z', settledDate:'2024-05-02T08:00:00.000Z'}, {rangeTo:null}]",
                        new TypeToken<List<Settlement>>() {}.getType());
        assertEquals(250.75, settlements.get(0).getPaidAmount(), 0);
        // Dates come back as the same ISO strings the server sent, not converted to another form.
        assertEquals("2024-04-01T00:00:00.000Z", settlements.get(0).getRangeFrom());
        assertEquals("2024-05-02T08:00:00.000Z", settlements.get(0).getSettledDate());
        // The second settlement's explicit null rangeTo leaves the getter null.
        assertNull(settlements.get(1).getRangeTo());
    }

    @Test
    public void bookingWithNullDriverRepliesIsRead() {
        Book book = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookTypeAdapter()).create()
                .fromJson("{bookId:'1005', status:'booked', drvCancel:null, drvConfirm:null}", Book.class);
        assertEquals("1005", book.getBookId());
        assertEquals(0, book.getCanceled());
    }

    @Test
    public void countryIsParsedFromItsLine() {
        // The line holds name, ISO code, dialling code and an optional priority, and the second
        // argument comes back from getNum unchanged. For "Canada,CA,1,1", code 1 becomes "+1" and
        // the priority is 1.
        Country canada = new Country("Canada,CA,1,1", 38);
        assertEquals("Canada", canada.getName());
        assertEquals("CA", canada.getCountryISO());
        assertEquals(1, canada.getCountryCode());
        assertEquals("+1", canada.getCountryCodeStr());
        assertEquals(1, canada.getPriority());
        assertEquals(38, canada.getNum());

        // Without a priority the country is the main one for its code.
        Country nowhere = new Country("Nowhere,ZZ,999", 0);
        assertEquals(0, nowhere.getPriority());
        assertEquals("+999", nowhere.getCountryCodeStr());
        // For ISO code ZZ, getResId looks the country up in the app's resources and yields 0.
        assertEquals(0, nowhere.getResId(RuntimeEnvironment.getApplication().getResources()));
    }
}
