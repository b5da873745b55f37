package dk.belnolor.PICmobile.modules.ResourcePager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ResourceXmlParserTest {
    @Test
    public void readsRangeResourcesAndBlocks() {
        ResourceXmlParser data = ResourceXmlParser.parse("<rp starttoday=\"Y\"><start>2026-12-07T00:00</start>"
                + "<end>2026-12-20T00:00</end><resource name=\"Crane 1\" color=\"#ff0000\" clickable=\"y\">"
                + "<block><start>2026-12-08T08:00</start><end>2026-12-08T12:00</end></block></resource></rp>");
        assertTrue(data.startToday);
        assertEquals(20, data.end.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, data.resources.size());
        assertEquals("Crane 1", data.resources.get(0).name);
        assertTrue(data.resources.get(0).clickable);
    }

    @Test
    public void badDateGivesNoData() {
        assertNull(ResourceXmlParser.parse("<rp><start>2026-13-07T00:00</start></rp>"));
    }
}
