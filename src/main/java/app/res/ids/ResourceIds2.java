/*
 * Holds a second set of integer resource ids grouped by kind in nested holders with private
 * constructors. StyleableIds2 packs two id arrays together with index fields: index0 to index2
 * name positions in attrs1, index3 to index5 name the same positions in attrs2, and the entries of
 * both arrays are AttrIds2 values.
 */
package app.res.ids;

public final class ResourceIds2 {
    private ResourceIds2() {
    }

    /**
     * The six ids ascend, and each is used once across StyleableIds2.attrs1 and attrs2.
     */
    public static final class AttrIds2 {
        private AttrIds2() {
        }

        public static int attr1 = 0x7f040068;
        public static int attr2 = 0x7f040089;
        public static int attr3 = 0x7f0400a2;
        public static int attr4 = 0x7f04014a;
        public static int attr5 = 0x7f04014b;
        public static int attr6 = 0x7f04022c;
    }

    /**
     * color1 to color11 are eleven consecutive ids, each one above the previous.
     */
    public static final class ColorIds2 {
        private ColorIds2() {
        }

        public static int color1 = 0x7f060067;
        public static int color2 = 0x7f060068;
        public static int color3 = 0x7f060069;
        public static int color4 = 0x7f06006a;
        public static int color5 = 0x7f06006b;
        public static int color6 = 0x7f06006c;
        public static int color7 = 0x7f06006d;
        public static int color8 = 0x7f06006e;
        public static int color9 = 0x7f06006f;
        public static int color10 = 0x7f060070;
        public static int color11 = 0x7f060071;
    }

    /**
     * drawable1 to drawable19 run consecutively, then drawable20 and drawable21 form a second
     * consecutive pair further on.
     */
    public static final class DrawableIds {
        private DrawableIds() {
        }

        public static int drawable1 = 0x7f080095;
        public static int drawable2 = 0x7f080096;
        public static int drawable3 = 0x7f080097;
        public static int drawable4 = 0x7f080098;
        public static int drawable5 = 0x7f080099;
        public static int drawable6 = 0x7f08009a;
        public static int drawable7 = 0x7f08009b;
        public static int drawable8 = 0x7f08009c;
        public static int drawable9 = 0x7f08009d;
        public static int drawable10 = 0x7f08009e;
        public static int drawable11 = 0x7f08009f;
        public static int drawable12 = 0x7f0800a0;
        public static int drawable13 = 0x7f0800a1;
        public static int drawable14 = 0x7f0800a2;
        public static int drawable15 = 0x7f0800a3;
        public static int drawable16 = 0x7f0800a4;
        public static int drawable17 = 0x7f0800a5;
        public static int drawable18 = 0x7f0800a6;
        public static int drawable19 = 0x7f0800a7;
        public static int drawable20 = 0x7f0800ca;
        public static int drawable21 = 0x7f0800cb;
    }

    public static final class StringIds2 {
        private StringIds2() {
        }

        public static int string1 = 0x7f090078;
        public static int string2 = 0x7f090079;
        public static int string3 = 0x7f0900b7;
        public static int string4 = 0x7f0901b5;
        public static int string5 = 0x7f090258;
        public static int string6 = 0x7f0902ea;
        public static int string7 = 0x7f090330;
        public static int string8 = 0x7f09042b;
        public static int string9 = 0x7f09058c;
    }

    /**
     * id1 to id8 and id9 to id17 form two consecutive runs, with one value between them that no
     * field holds.
     */
    public static final class IdIds {
        private IdIds() {
        }

        public static int id1 = 0x7f10017f;
        public static int id2 = 0x7f100180;
        public static int id3 = 0x7f100181;
        public static int id4 = 0x7f100182;
        public static int id5 = 0x7f100183;
        public static int id6 = 0x7f100184;
        public static int id7 = 0x7f100185;
        public static int id8 = 0x7f100186;
        public static int id9 = 0x7f100188;
        public static int id10 = 0x7f100189;
        public static int id11 = 0x7f10018a;
        public static int id12 = 0x7f10018b;
        public static int id13 = 0x7f10018c;
        public static int id14 = 0x7f10018d;
        public static int id15 = 0x7f10018e;
        public static int id16 = 0x7f10018f;
        public static int id17 = 0x7f100190;
    }

    public static final class StyleableIds2 {
        private StyleableIds2() {
        }

        /**
         * These three index attrs1: index1 selects 0x7f04014a, which is AttrIds2.attr4.
         */
        public static int index0 = 0;
        public static int index1 = 1;
        public static int index2 = 2;
        /**
         * These restart at 0 because they index attrs2, not attrs1: index4 is 1 and selects
         * 0x7f0400a2, which is AttrIds2.attr3.
         */
        public static int index3 = 0;
        public static int index4 = 1;
        public static int index5 = 2;
        /**
         * Holds AttrIds2.attr2, attr4 and attr5 in that order, matching index0 to index2.
         */
        public static int[] attrs1 = {
                0x7f040089, 0x7f04014a, 0x7f04014b
        };
        /**
         * Holds AttrIds2.attr1, attr3 and attr6 in that order, matching index3 to index5.
         */
        public static int[] attrs2 = {
                0x7f040068, 0x7f0400a2, 0x7f04022c
        };
    }
}
