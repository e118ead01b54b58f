/*
 * Groups integer resource ids by kind in nested holder classes whose private constructors keep
 * them from being instantiated, so values are read through static fields. StyleableIds pairs an id
 * array with index fields naming positions in it.
 */
package app.res.ids;

public final class ResourceIds {
    private ResourceIds() {
    }

    /**
     * attr1 to attr6 and attr8 to attr12 also appear, in the same order, as entries 2 to 7 and 8
     * to 12 of StyleableIds.styleableAttrs.
     */
    public static final class AttrIds {
        private AttrIds() {
        }

        public static int attr1 = 0x7f04006f;
        public static int attr2 = 0x7f040070;
        public static int attr3 = 0x7f040071;
        public static int attr4 = 0x7f040072;
        public static int attr5 = 0x7f040073;
        public static int attr6 = 0x7f040074;
        public static int attr7 = 0x7f040075;
        public static int attr8 = 0x7f0400c3;
        public static int attr9 = 0x7f0400c4;
        public static int attr10 = 0x7f0400c5;
        public static int attr11 = 0x7f0400c6;
        public static int attr12 = 0x7f0400c7;
    }

    public static final class ColorIds {
        private ColorIds() {
        }

        public static int color1 = 0x7f06004f;
        public static int color2 = 0x7f060050;
        public static int color3 = 0x7f060051;
        public static int color4 = 0x7f060052;
    }

    public static final class DimenIds {
        private DimenIds() {
        }

        public static int dimen1 = 0x7f07005d;
        public static int dimen2 = 0x7f07005e;
        public static int dimen3 = 0x7f07005f;
    }

    public static final class StringIds {
        private StringIds() {
        }

        public static int string1 = 0x7f11000e;
        public static int string2 = 0x7f1100a6;
        public static int string3 = 0x7f1100a7;
        public static int string4 = 0x7f1100a8;
    }

    public static final class StyleableIds {
        private StyleableIds() {
        }

        /**
         * Each indexN equals N, its position in styleableAttrs: index2 selects 0x7f04006f, the
         * same value as AttrIds.attr1, and index8 selects 0x7f0400c3, which is AttrIds.attr8.
         */
        public static int index0 = 0;
        public static int index1 = 1;
        public static int index2 = 2;
        public static int index3 = 3;
        public static int index4 = 4;
        public static int index5 = 5;
        public static int index6 = 6;
        public static int index7 = 7;
        public static int index8 = 8;
        public static int index9 = 9;
        public static int index10 = 10;
        public static int index11 = 11;
        public static int index12 = 12;
        /**
         * Thirteen entries, one per index field; the first two are ids that no AttrIds field
         * holds.
         */
        public static int[] styleableAttrs = {
                0x0101013f, 0x01010140, 0x7f04006f, 0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073, 0x7f040074,
                0x7f0400c3, 0x7f0400c4, 0x7f0400c5, 0x7f0400c6, 0x7f0400c7
        };
    }
}
