/*
 * Calls MainActivity's static helpers directly, without building a screen. The tests check time
 * conversion between stored 24-hour text and both display formats, parsing of a tab-separated
 * medication line into a MedicationItem, and word wrapping. They also draw a report header and
 * logo into a PDF page, save it and read it back.
 */
package com.belmelio.epilepsyjournal;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules behind the screens that MainActivity's shared helpers carry. */
public class SharedRulesTest extends AppTest {

    @Test
    public void timesConvertBetweenStorageAndBothDisplayFormats() {
        // The last argument sets the direction: false turns stored 14:05 into display text, true
        // turns display text back into storage form, and the no-time placeholder passes through
        // unchanged.
        assertEquals("02:05 PM", MainActivity.timeFormatConverter(app, "14:05", null, false));
        assertEquals("14:05", MainActivity.timeFormatConverter(app, "02:05 PM", null, true));
        assertEquals(app.getString(R.string.medication_notime),
                MainActivity.timeFormatConverter(app, app.getString(R.string.medication_notime), null, true));

        // With 24-hour format on, both directions leave 14:05 and 07:30 as they are.
        prefs().edit().putBoolean("24hourformat", true).commit();
        assertEquals("14:05", MainActivity.timeFormatConverter(app, "14:05", null, false));
        assertEquals("07:30", MainActivity.timeFormatConverter(app, "07:30", null, true));
    }

    @Test
    public void legacyMedicationLineGivesTheItemRemindersUse() throws Exception {
        // Fields map by position: the first gives the id, the fourth the name, the
        // underscore-separated sixth the times, the seventh to ninth frequency, day of week and
        // reminder flag, and the eleventh the request code.
        MedicationItem item = MainActivity.processMedication("3\t2024-01-02\t \tKeppra\t500 mg\t08:00_20:00_\t2\t4\t1\tkeppra\t777");
        assertEquals(3, item.getId());
        assertEquals("Keppra", item.getName());
        // Unused slots of the four-entry times array come back as the text "null".
        assertArrayEquals(new String[]{"08:00", "20:00", "null", "null"}, item.getTimes());
        assertEquals(2, item.getFrequency());
        assertEquals(4, item.getDayofweek());
        assertTrue(item.isReminder());
        assertEquals(777, item.getRequestCode());
    }

    @Test
    public void wrappedTitleComesBackWithSpaces() {
        // Every line must fit in 10 characters, and joining the lines with spaces must give the
        // input back, so the wrap breaks only at spaces.
        String wrapped = MainActivity.wrapString("Rescue medication given at home", 10);
        for (String line : wrapped.split("\n")) assertTrue(line, line.length() <= 10);
        assertEquals("Rescue medication given at home", wrapped.replaceAll("\n", " "));
    }

    @Test
    public void reportHeaderAndLogoAreDrawnIntoThePage() throws Exception {
        PDFBoxResourceLoader.init(app);
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        PDType0Font font = PDType0Font.load(document, app.getAssets().open("OpenSans-Regular.ttf"));
        PDPageContentStream stream = new PDPageContentStream(document, page);
        MainActivity.generateHeader(app, stream, document, page, font, "Trends report");
        MainActivity.generateCompanyLogo(app, stream, document, page);
        stream.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        document.close();

        // Reading the saved bytes back checks that the header was written as extractable text and
        // that the logo added at least one XObject to the page's resources.
        PDDocument read = PDDocument.load(out.toByteArray());
        String text = new PDFTextStripper().getText(read);
        assertTrue(text, text.contains("Trends report"));
        assertTrue(read.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        read.close();
    }
}
