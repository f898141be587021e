package fr.welmevio.wfblbases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Time and day rules of the relay slots (lighting) and of the misting start/end ranges, as the
 * lines and the misting data use them.
 */
public class TimeRangeRulesTest {

    @Test
    public void relaySlotsTimesDaysAndOrder() {
        RelayData rd = new RelayData();
        RelayLine line = rd.mLines[0];
        assertTrue(rd.isReset());

        // 22:00 to 02:00 runs across midnight
        line.mSlots[0].setTime(22 * 60, 2 * 60);
        line.mSlots[0].setDays(0x1F);
        assertEquals(240, line.mSlots[0].getDuration());
        assertFalse(rd.isReset());

        // an end past 1440 unsets the slot (1440 = unused, as the screens expect)
        line.mSlots[1].setTime(600, 1500);
        int[] f = new int[1];
        int[] u = new int[1];
        line.mSlots[1].getTime(f, u);
        assertEquals(CtesWFBL.REL_TIME_UNUSED, f[0]);
        assertEquals(CtesWFBL.REL_TIME_UNUSED, u[0]);
        assertEquals(0, line.mSlots[1].getDuration());

        // a mask above the seven days is ignored
        line.mSlots[0].setDays(0x80);
        assertEquals(0x1F, line.mSlots[0].getDays());

        // an earlier slot after an empty one: sorting puts the empty slots last
        line.mSlots[2].setTime(6 * 60, 7 * 60);
        line.mSlots[2].setDays(0x60);
        line.sortSlots();
        line.mSlots[0].getTime(f, u);
        assertEquals(6 * 60, f[0]);
        line.mSlots[1].getTime(f, u);
        assertEquals(22 * 60, f[0]);
        assertTrue(line.mSlots[2].isReset());

        // copy then compare; only the days differ afterwards
        RelayData copy = new RelayData();
        rd.copyFieldsTo(copy);
        assertFalse(rd.isProgramDifferent(copy));
        copy.mLines[0].mSlots[1].setDays(0x1E);
        assertTrue(rd.isProgramDifferent(copy));

        // removing a slot as WireActivity does gives back a reset line
        line.mSlots[0].setTime(1440, 1440);
        line.mSlots[0].setDays(0);
        line.mSlots[1].setTime(1440, 1440);
        line.mSlots[1].setDays(0);
        assertTrue(rd.isReset());
    }

    @Test
    public void mistingRangesResetOrderAndJson() throws Exception {
        MistingData md = new MistingData();
        md.mStartEnds[0].setTime(18 * 60, 19 * 60);
        // 1440 is out of range for a misting range: both times go back to -1
        md.mStartEnds[1].setTime(1440, 10);
        assertEquals(-1, md.mStartEnds[1].getFromTime());
        assertEquals(-1, md.mStartEnds[1].getUptoTime());
        md.mStartEnds[2].setTime(8 * 60, 9 * 60);

        md.sortStartEnds();
        assertEquals(8 * 60, md.mStartEnds[0].getFromTime());
        assertEquals(18 * 60, md.mStartEnds[1].getFromTime());
        assertEquals(-1, md.mStartEnds[2].getFromTime());

        MistingData back = new MistingData();
        back.jsonDecode(md.jsonEncode(new JSONObject()));
        assertFalse(md.isDifferent(back));
        assertEquals(19 * 60, back.mStartEnds[1].getUptoTime());

        // only the end changes: still different
        back.mStartEnds[1].setUptoTime(19 * 60 + 1);
        assertTrue(md.isDifferent(back));
    }
}
