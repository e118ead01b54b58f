package com.jalnerel.mobilecare.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SizeFormatterTest {

    @Test
    public void sizesUseTheLargestUnitThatKeepsThemAtOneOrMore() {
        assertEquals("512B", SizeFormatter.formatSize(512, 0));
        assertArrayEquals(new String[]{"1.50", "MB"}, SizeFormatter.formatSizeParts(1536 * 1024, 2));
        assertEquals("1.0GB", SizeFormatter.formatSize(1024L * 1024 * 1024, 1));
        SizeFormatter.FormattedSize decimal = SizeFormatter.format(1_500_000, 1000, SizeFormatter.UNITS);
        assertEquals(1.5f, decimal.value, 0.001f);
        assertEquals("MB", decimal.unit);
    }
}
