/*
 * Checks the scan configuration's text rules against OCR lines that the test builds itself. line
 * gives each line a box with no rotation, and stack places several lines one under another. action
 * and read wrap a rule fragment in a FieldAction whose region covers the whole page, then apply
 * its filter and match steps. The last test feeds whole frames to a TextParser. That parser writes
 * into a DocumentResultTracker, and the assertions then read the document, page count, fields and
 * completeness from the tracker.
 */
package app.textparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.ocr.OcrResult.OcrLine;
import auth.DocumentRules;
import auth.FieldAction;
import auth.Region;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import scan.document.DocumentResultTracker;

/** The scan configuration's rules on OCR lines, as ML Kit gives them (text, box, corners). */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    static OcrLine line(String text, int left, int top, int right, int bottom) {
        // Corners run top-left, top-right, bottom-right, bottom-left, matching the Rect exactly,
        // so every test line is upright and unrotated.
        return new OcrLine(text, new Rect(left, top, right, bottom), new Point[] {new Point(left, top),
                new Point(right, top), new Point(right, bottom), new Point(left, bottom)});
    }

    /** Lines stacked down the left edge, 30 px apart. */
    static ArrayList<OcrLine> stack(String... texts) {
        ArrayList<OcrLine> lines = new ArrayList<>();
        // Each line is 20 px tall with a 10 px gap; for example the third text (i = 2) spans y 70
        // to 90, and all share x 10 to 300.
        for (int i = 0; i < texts.length; i++) lines.add(line(texts[i], 10, 10 + 30 * i, 300, 30 + 30 * i));
        return lines;
    }

    static FieldAction action(String json) throws Exception {
        HashMap<String, Region> regions = new HashMap<>();
        // In the same fractional coordinates the rules JSON uses (0 to 1 on each axis), this
        // region spans the whole frame, so the region never excludes a line.
        regions.put("all", new Region(0, 0, 1, 1));
        // Adding key and region here lets each test pass only the rule fields it cares about;
        // JSONObject.put replaces any key or region already in the JSON.
        return FieldAction.parse(new JSONObject(json).put("key", "k").put("region", "all"), regions);
    }

    static String read(String json, ArrayList<OcrLine> lines) throws Exception {
        FieldAction action = action(json);
        // Filter first, then match on what the filter kept; the tests expect null when nothing
        // matches.
        return action.applyMatch(action.applyFilter(lines));
    }

    @Test
    public void transformCodesRunInOrder() throws Exception {
        // Codes split on |, comma, space or hyphen and run left to right: TR trims the padding,
        // then DR rewrites day/month/year as year-month-day; lower-case codes work too.
        assertEquals("2028-05-12", action("{\"postprocess\":\"TR|DR\"}").applyPostprocess(" 12/05/2028 "));
        assertEquals("2028-05-01", action("{\"postprocess\":\"dr\"}").applyPostprocess("Expiry 1-5-28"));
        // 31 February is not a real date, so DR yields an empty string rather than null, and UC
        // then leaves it empty.
        assertEquals("", action("{\"postprocess\":\"DR,UC\"}").applyPostprocess("31/02/2028"));
        assertEquals("2028-05-12", action("{\"postprocess\":\"DMMMR\"}").applyPostprocess("12 MAY 2028"));
        assertEquals("2028-05-12", action("{\"postprocess\":\"DMMR\"}").applyPostprocess("12-May-28"));
        assertEquals("2028-05-12", action("{\"postprocess\":\"DDOTSR\"}").applyPostprocess("12.05.2028"));
        assertEquals("0123456789", action("{\"postprocess\":\"VN\"}").applyPostprocess("No. 0123 456-789"));
        // UC then LC gives lower case, because the later code wins.
        assertEquals("drivers licence", action("{\"postprocess\":\"UC LC\"}").applyPostprocess("Drivers Licence"));
        // WS removes every run of whitespace, including the double space, before UC.
        assertEquals("NEWSOUTHWALES", action("{\"postprocess\":\"WS-UC\"}").applyPostprocess("New South  Wales"));
    }

    @Test
    public void regexTallestAndConstantActions() throws Exception {
        ArrayList<OcrLine> lines = stack("Licence No", "1234 5678", "Card 99");
        // WS joins "1234 5678" into eight digits; with a capture group, only group 1 comes back.
        assertEquals("12345678", read("{\"preprocess\":\"WS\",\"regex\":\"(\\\\d{8})\"}", lines));
        // With no capture group, the whole match comes back.
        assertEquals("Card99", read("{\"preprocess\":\"WS\",\"regex\":\"Card\\\\d+\"}", lines));
        assertNull(read("{\"regex\":\"(\\\\d{9})\"}", lines));
        // With no regex, all lines come back joined by single spaces, top to bottom.
        assertEquals("LICENCE NO 1234 5678 CARD 99", read("{\"preprocess\":\"UC\"}", lines));
        lines.add(line("CITIZEN", 10, 200, 200, 260));
        // The added line is 60 px tall against 20 px for the stacked ones, so Tallest picks it.
        assertEquals("CITIZEN", read("{\"filter\":\"Tallest\"}", lines));
        // A constant is returned even though the regex would also match.
        assertEquals("NSW", read("{\"constant\":\"NSW\",\"regex\":\"(\\\\d{8})\"}", lines));
    }

    @Test
    public void addressBlockGivesLinesStateAndPostcode() throws Exception {
        // The first line is treated as the name and skipped: line1 and line2 are the next two
        // lines. The suburb, state and postcode are split out of the last line.
        ArrayList<OcrLine> lines = stack("JANE CITIZEN", "UNIT 4", "12 EXAMPLE STREET", "RICHMOND VIC 3121");
        assertEquals("UNIT 4", read("{\"filter\":\"ausaddline1\"}", lines));
        assertEquals("12 EXAMPLE STREET", read("{\"filter\":\"ausaddline2\"}", lines));
        assertEquals("RICHMOND", read("{\"filter\":\"ausaddline3\"}", lines));
        assertEquals("VIC", read("{\"filter\":\"ausaddstate\"}", lines));
        assertEquals("3121", read("{\"filter\":\"ausaddpostcode\"}", lines));

        // With only a street and a last line, the qld filters put the suburb in line2 and have no
        // line3.
        lines = stack("12 EXAMPLE STREET", "BRISBANE QLD 4000");
        assertEquals("BRISBANE", read("{\"filter\":\"qldaddline2\"}", lines));
        assertNull(read("{\"filter\":\"qldaddline3\"}", lines));
        assertEquals("4000", read("{\"filter\":\"qldaddpostcode\"}", lines));
        // A last line with a state other than QLD gives no qld postcode, and qldaddline1 then
        // returns that whole line unsplit.
        assertNull(read("{\"filter\":\"qldaddpostcode\"}", stack("SYDNEY NSW 2000")));
        assertEquals("SYDNEY NSW 2000", read("{\"filter\":\"qldaddline1\"}", stack("SYDNEY NSW 2000")));
    }

    @Test
    public void nswNamesAreGivenNamesAboveTheFamilyName() {
        ArrayList<OcrLine> lines = stack("CITIZEN");
        // This 8 px line sits above CITIZEN (y 10 to 30): the extractor with true returns it as
        // the given names, and with false returns CITIZEN as the family name.
        lines.add(0, line("JANE MARIE", 10, 0, 300, 8));
        assertEquals("JANE MARIE", new NswNameExtractor(true).extract(lines));
        assertEquals("CITIZEN", new NswNameExtractor(false).extract(lines));
        // A single line is split at the space: true returns the first word. In the next assertion,
        // a single word yields no family name.
        assertEquals("JOHN", new NswNameExtractor(true).extract(stack("JOHN SMITH")));
        assertNull(new NswNameExtractor(false).extract(stack("SMITH")));
    }

    @Test
    public void vicAddressLabelIsGroupedIntoRows() throws Exception {
        // Rows are formed by shared vertical span: CITIZEN and the number both cover y 20 to 50,
        // and RICHMOND and "VIC 3121" both cover y 140 to 170; the title row is y 0 to 15.
        ArrayList<OcrLine> lines = new ArrayList<>(Arrays.asList(
                line("CHANGE OF ADDRESS", 10, 0, 300, 15),
                line("CITIZEN", 10, 20, 150, 50), line("012345678", 200, 20, 380, 50),
                line("UNIT 4", 10, 60, 120, 90), line("12 EXAMPLE ST", 10, 100, 260, 130),
                line("RICHMOND", 10, 140, 160, 170), line("VIC 3121", 180, 140, 300, 170)));
        assertEquals("012345678", read("{\"filter\":\"vicbackaddlicencenumber\"}", lines));
        assertEquals("CITIZEN", read("{\"filter\":\"vicbackaddlastname\"}", lines));
        assertEquals("UNIT 4", read("{\"filter\":\"vicbackaddline1\"}", lines));
        assertEquals("12 EXAMPLE ST", read("{\"filter\":\"vicbackaddline2\"}", lines));
        assertEquals("RICHMOND", read("{\"filter\":\"vicbackaddline3\"}", lines));
        assertEquals("VIC", read("{\"filter\":\"vicbackaddstate\"}", lines));
        assertEquals("3121", read("{\"filter\":\"vicbackaddpostcode\"}", lines));
        // without the title row there is no label
        assertNull(read("{\"filter\":\"vicbackaddline1\"}", new ArrayList<>(lines.subList(0, 5))));
    }

    @Test
    public void documentIsFoundByItsRulesAndValuesFixAfterEqualReads() throws Exception {
        // The top region is the upper quarter of the frame and rest is everything below it. Front
        // needs both DRIVERLICENCE (tested at the line's centre) and NSW in the top region. Its
        // licnum field must read the same twice, while middle is optional. Back completes after
        // one postcode read.
        DocumentRules rules = DocumentRules.parse(new JSONObject("{\"regions\":{"
                + "\"top\":{\"tl\":{\"x\":0,\"y\":0},\"br\":{\"x\":1,\"y\":0.25}},"
                + "\"rest\":{\"tl\":{\"x\":0,\"y\":0.25},\"br\":{\"x\":1,\"y\":1}}},"
                + "\"documents\":["
                + "{\"name\":\"Front\",\"code\":\"F\",\"type\":\"front\",\"nextcode\":\"BACK\",\"find\":["
                + "  {\"region\":\"top\",\"matchmode\":\"center\",\"preprocess\":\"UC,WS\",\"regex\":\"DRIVERLICENCE\","
                + "   \"and\":{\"region\":\"top\",\"preprocess\":\"UC\",\"regex\":\"NSW\"}}],"
                + " \"actions\":[{\"key\":\"licnum\",\"region\":\"rest\",\"regex\":\"(\\\\d{8})\",\"verifycount\":2},"
                + "  {\"key\":\"middle\",\"region\":\"rest\",\"regex\":\"MIDDLE (\\\\w+)\",\"optional\":true}]},"
                + "{\"name\":\"Back\",\"type\":\"back\",\"find\":[{\"region\":\"top\",\"regex\":\"ADDRESS\"}],"
                + " \"actions\":[{\"key\":\"postcode\",\"region\":\"rest\",\"filter\":\"ausaddpostcode\",\"verifycount\":1}]}]}"));
        DocumentResultTracker tracker = new DocumentResultTracker();
        // The parser reports what it finds into the tracker, which the assertions then inspect.
        TextParser parser = new TextParser(rules, tracker);

        // the centre of "Driver Licence" lies below the top region: no document
        parser.read(new ArrayList<>(Arrays.asList(line("NSW", 0, 0, 100, 20), line("Driver Licence", 0, 80, 300, 140),
                line("12345678", 0, 150, 200, 180))), 400, 400);
        assertFalse(tracker.hasDocument());

        // Both title lines now lie within y 0 to 30, inside the top 100 px of the 400 px frame.
        ArrayList<OcrLine> front = new ArrayList<>(Arrays.asList(line("NSW", 0, 0, 60, 30),
                line("Driver Licence", 80, 0, 300, 30), line("12345678", 0, 150, 200, 180)));
        parser.read(front, 400, 400);
        assertEquals("Front", tracker.getDocument().getName());
        assertEquals(1, tracker.getPageCount());
        assertEquals("12345678", tracker.getFields().get("licnum"));
        // licnum has been read only once against a verifycount of 2, so the document is not
        // complete yet.
        assertFalse(tracker.isComplete());

        // A frame that matches no document leaves the current document and its fields in place.
        parser.read(stack("nothing to see"), 400, 400);
        assertEquals("Front", tracker.getDocument().getName());
        parser.read(front, 400, 400);
        // The second equal read of licnum completes the document; the missing optional middle
        // field does not block it.
        assertTrue(tracker.isComplete());
        HashMap<String, String> fields = tracker.getFields();
        // The tracker adds fields for the document's code, type and nextcode, each with a leading
        // underscore.
        assertEquals("F", fields.get("_doccode"));
        assertEquals("front", fields.get("_doctype"));
        assertEquals("BACK", fields.get("_docnextcode"));

        parser.read(new ArrayList<>(Arrays.asList(line("ADDRESS", 0, 0, 200, 30), line("RICHMOND VIC 3121", 0, 150, 300, 180))), 400, 400);
        assertEquals("back", tracker.getFields().get("_doctype"));
        // Recognising Back replaces the Front fields, so licnum is gone and one postcode read
        // completes Back.
        assertNull(tracker.getFields().get("licnum"));
        assertEquals("3121", tracker.getFields().get("postcode"));
        assertTrue(tracker.isComplete());
    }
}
