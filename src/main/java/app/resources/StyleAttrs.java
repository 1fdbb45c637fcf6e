/*
 * Holds two kinds of fixed data: named int positions and int arrays of identifier values. Both are
 * public static finals, and the class has no methods or other state. A caller reads an element by
 * pairing an array with a position, as in attrIdsW[17]. Nothing in the class ties a position name
 * to a particular array, so every such pairing is made in the calling code. The position constants
 * are copied into callers when they compile, while each array is a single shared object read at
 * run time.
 */
package app.resources;

/**
 * Declared final and made only of static members, so it cannot be subclassed and its data is
 * reached through the class name.
 */
public final class StyleAttrs {
    /**
     * Each index constant is a plain int position, not a unique key. Values repeat across names:
     * indexA, indexB3, indexT and indexLowerE all hold 3. Two equal constants therefore prove
     * nothing about meaning the same slot. Each one is a static final int set from a literal, so
     * its value is copied into referencing classes when they compile. Editing it here changes
     * nothing for them until they are rebuilt as well.
     */
    public static final int indexA = 3;
    /**
     * The suffix-0 names in this upper-case run start at 36 and rise to 41 by indexE0. At indexG0
     * they fall back to 0, so declaration order does not follow value order.
     */
    public static final int indexA0 = 36;
    public static final int indexA1 = 5;
    public static final int indexA2 = 0;
    public static final int indexA3 = 2;
    /**
     * The suffix-4 values lie between 0 and 64. Reading position 64, as indexI4 holds, needs an
     * array of at least 65 entries. Of the arrays below only attrIdsX3 is that long, so using
     * indexI4 on any other one throws ArrayIndexOutOfBoundsException.
     */
    public static final int indexA4 = 54;
    public static final int indexB = 4;
    public static final int indexB0 = 37;
    public static final int indexB1 = 6;
    public static final int indexB2 = 1;
    public static final int indexB3 = 3;
    public static final int indexB4 = 57;
    public static final int indexC = 5;
    public static final int indexC0 = 39;
    public static final int indexC1 = 7;
    public static final int indexC2 = 2;
    public static final int indexC3 = 4;
    public static final int indexC4 = 58;
    public static final int indexD = 6;
    public static final int indexD0 = 40;
    public static final int indexD1 = 8;
    public static final int indexD3 = 5;
    public static final int indexD4 = 59;
    public static final int indexE = 7;
    public static final int indexE0 = 41;
    public static final int indexE1 = 9;
    public static final int indexE2 = 0;
    public static final int indexE3 = 6;
    public static final int indexE4 = 60;
    public static final int indexF = 8;
    public static final int indexF1 = 10;
    public static final int indexF2 = 1;
    public static final int indexF3 = 7;
    public static final int indexF4 = 61;
    public static final int indexG = 9;
    /**
     * A value of 0 selects the first element of whichever array it is used with.
     */
    public static final int indexG0 = 0;
    public static final int indexG1 = 11;
    public static final int indexG2 = 2;
    public static final int indexG3 = 8;
    public static final int indexG4 = 62;
    public static final int indexH = 10;
    public static final int indexH0 = 1;
    public static final int indexH1 = 12;
    public static final int indexH3 = 9;
    public static final int indexH4 = 63;
    public static final int indexI = 11;
    public static final int indexI0 = 2;
    public static final int indexI1 = 13;
    public static final int indexI2 = 0;
    public static final int indexI3 = 10;
    public static final int indexI4 = 64;
    public static final int indexJ = 12;
    public static final int indexJ0 = 3;
    public static final int indexJ1 = 14;
    public static final int indexJ3 = 11;
    public static final int indexK = 13;
    public static final int indexK0 = 4;
    public static final int indexK1 = 15;
    public static final int indexK2 = 0;
    public static final int indexK3 = 12;
    /**
     * indexK4, indexL4 and indexM4 drop back to 0, 1 and 2 after indexI4 reached 64.
     */
    public static final int indexK4 = 0;
    public static final int indexL = 14;
    public static final int indexL0 = 5;
    public static final int indexL1 = 16;
    public static final int indexL3 = 13;
    public static final int indexL4 = 1;
    public static final int indexM = 15;
    public static final int indexM0 = 6;
    public static final int indexM1 = 19;
    public static final int indexM2 = 0;
    public static final int indexM3 = 14;
    public static final int indexM4 = 2;
    public static final int indexN = 16;
    public static final int indexN1 = 20;
    public static final int indexN2 = 1;
    public static final int indexN3 = 15;
    public static final int indexO = 17;
    public static final int indexO0 = 0;
    public static final int indexO2 = 2;
    public static final int indexO3 = 16;
    public static final int indexP0 = 1;
    public static final int indexP1 = 0;
    public static final int indexP2 = 3;
    public static final int indexP3 = 17;
    /**
     * indexQ through indexZ hold 0 to 9, one more each step. Those small values are also held by
     * many other names, so indexQ and indexLowerB both just mean the first element. Every constant
     * here is zero or positive, so none can index below the start of an array.
     */
    public static final int indexQ = 0;
    public static final int indexQ0 = 2;
    public static final int indexQ1 = 1;
    public static final int indexQ2 = 4;
    public static final int indexQ3 = 18;
    public static final int indexR = 1;
    public static final int indexR1 = 2;
    public static final int indexR2 = 5;
    public static final int indexR3 = 19;
    public static final int indexS = 2;
    public static final int indexS0 = 0;
    public static final int indexS2 = 6;
    public static final int indexS3 = 20;
    public static final int indexT = 3;
    public static final int indexT0 = 1;
    /**
     * indexT0 and indexT1 both hold 1, so using either one reads the same slot of a given array.
     */
    public static final int indexT1 = 1;
    public static final int indexT2 = 7;
    public static final int indexT3 = 21;
    public static final int indexU = 4;
    public static final int indexU1 = 2;
    public static final int indexU2 = 8;
    public static final int indexU3 = 22;
    public static final int indexV = 5;
    public static final int indexV0 = 0;
    public static final int indexV1 = 3;
    public static final int indexV2 = 9;
    public static final int indexV3 = 23;
    public static final int indexW = 6;
    public static final int indexW0 = 1;
    public static final int indexW1 = 4;
    public static final int indexW3 = 24;
    public static final int indexX = 7;
    public static final int indexX0 = 2;
    public static final int indexX1 = 6;
    public static final int indexX2 = 0;
    public static final int indexX3 = 25;
    public static final int indexY = 8;
    public static final int indexY1 = 7;
    public static final int indexY2 = 1;
    public static final int indexY3 = 26;
    public static final int indexZ = 9;
    public static final int indexZ0 = 0;
    public static final int indexZ1 = 8;
    public static final int indexZ2 = 2;
    public static final int indexZ3 = 27;
    public static final int indexLowerA0 = 10;
    public static final int indexLowerA1 = 1;
    public static final int indexLowerA2 = 9;
    public static final int indexLowerA3 = 3;
    /**
     * The lower-case suffix-4 names start here at 28 and rise by one per letter.
     */
    public static final int indexLowerA4 = 28;
    public static final int indexLowerB = 0;
    public static final int indexLowerB0 = 11;
    public static final int indexLowerB3 = 4;
    public static final int indexLowerB4 = 29;
    public static final int indexLowerC = 1;
    public static final int indexLowerC0 = 12;
    public static final int indexLowerC1 = 0;
    public static final int indexLowerC2 = 0;
    public static final int indexLowerC3 = 5;
    public static final int indexLowerC4 = 30;
    public static final int indexLowerD = 2;
    public static final int indexLowerD0 = 13;
    public static final int indexLowerD2 = 1;
    public static final int indexLowerD3 = 6;
    public static final int indexLowerD4 = 31;
    public static final int indexLowerE = 3;
    public static final int indexLowerE0 = 14;
    public static final int indexLowerE1 = 0;
    public static final int indexLowerE2 = 2;
    public static final int indexLowerE3 = 7;
    public static final int indexLowerE4 = 32;
    public static final int indexLowerF = 4;
    public static final int indexLowerF0 = 15;
    public static final int indexLowerF1 = 1;
    public static final int indexLowerF2 = 3;
    public static final int indexLowerF4 = 33;
    public static final int indexLowerG = 5;
    public static final int indexLowerG0 = 16;
    public static final int indexLowerG2 = 4;
    public static final int indexLowerG3 = 0;
    public static final int indexLowerG4 = 34;
    public static final int indexLowerH = 6;
    public static final int indexLowerH0 = 17;
    public static final int indexLowerH1 = 0;
    public static final int indexLowerH2 = 5;
    public static final int indexLowerH4 = 35;
    public static final int indexLowerI = 7;
    public static final int indexLowerI0 = 18;
    public static final int indexLowerI1 = 1;
    public static final int indexLowerI2 = 6;
    public static final int indexLowerI3 = 0;
    public static final int indexLowerI4 = 36;
    public static final int indexLowerJ0 = 19;
    public static final int indexLowerJ1 = 2;
    public static final int indexLowerJ2 = 7;
    public static final int indexLowerJ3 = 1;
    public static final int indexLowerJ4 = 37;
    public static final int indexLowerK = 0;
    public static final int indexLowerK0 = 20;
    public static final int indexLowerK2 = 8;
    public static final int indexLowerK3 = 2;
    public static final int indexLowerK4 = 38;
    public static final int indexLowerL = 1;
    public static final int indexLowerL0 = 21;
    public static final int indexLowerL1 = 0;
    public static final int indexLowerL2 = 9;
    public static final int indexLowerL3 = 3;
    public static final int indexLowerL4 = 39;
    public static final int indexLowerM = 2;
    public static final int indexLowerM0 = 22;
    public static final int indexLowerM1 = 1;
    public static final int indexLowerM3 = 4;
    public static final int indexLowerM4 = 40;
    public static final int indexLowerN0 = 23;
    public static final int indexLowerN2 = 0;
    public static final int indexLowerN3 = 5;
    public static final int indexLowerN4 = 41;
    public static final int indexLowerO = 1;
    public static final int indexLowerO0 = 24;
    public static final int indexLowerO1 = 0;
    public static final int indexLowerO2 = 1;
    public static final int indexLowerO3 = 6;
    public static final int indexLowerO4 = 42;
    public static final int indexLowerP = 2;
    public static final int indexLowerP0 = 25;
    public static final int indexLowerP1 = 1;
    public static final int indexLowerP3 = 7;
    public static final int indexLowerP4 = 43;
    public static final int indexLowerQ = 3;
    public static final int indexLowerQ0 = 26;
    public static final int indexLowerQ1 = 2;
    public static final int indexLowerQ2 = 0;
    public static final int indexLowerQ3 = 8;
    public static final int indexLowerQ4 = 44;
    public static final int indexLowerR = 4;
    public static final int indexLowerR0 = 27;
    public static final int indexLowerR1 = 3;
    public static final int indexLowerR2 = 1;
    public static final int indexLowerR3 = 9;
    public static final int indexLowerR4 = 45;
    public static final int indexLowerS = 5;
    public static final int indexLowerS0 = 28;
    public static final int indexLowerS3 = 10;
    public static final int indexLowerS4 = 46;
    public static final int indexLowerT = 6;
    public static final int indexLowerT0 = 29;
    public static final int indexLowerT1 = 0;
    public static final int indexLowerT2 = 0;
    /**
     * No lower-case suffix-3 name holds 11 or 13, so the values step from 10 at indexLowerS3 to 12
     * here and then 14.
     */
    public static final int indexLowerT3 = 12;
    public static final int indexLowerT4 = 47;
    public static final int indexLowerU = 7;
    public static final int indexLowerU0 = 30;
    public static final int indexLowerU2 = 1;
    public static final int indexLowerU3 = 14;
    public static final int indexLowerU4 = 48;
    public static final int indexLowerV = 8;
    public static final int indexLowerV0 = 31;
    public static final int indexLowerV1 = 0;
    public static final int indexLowerV4 = 49;
    public static final int indexLowerW0 = 32;
    public static final int indexLowerW1 = 1;
    public static final int indexLowerW2 = 0;
    public static final int indexLowerW3 = 0;
    public static final int indexLowerW4 = 50;
    public static final int indexLowerX = 0;
    public static final int indexLowerX0 = 33;
    public static final int indexLowerX1 = 2;
    public static final int indexLowerX2 = 1;
    public static final int indexLowerX4 = 51;
    public static final int indexLowerY = 1;
    public static final int indexLowerY0 = 34;
    public static final int indexLowerY1 = 3;
    public static final int indexLowerY2 = 2;
    public static final int indexLowerY3 = 0;
    public static final int indexLowerY4 = 52;
    public static final int indexLowerZ = 2;
    public static final int indexLowerZ0 = 35;
    public static final int indexLowerZ1 = 4;
    public static final int indexLowerZ3 = 1;
    /**
     * The lower-case suffix-4 run ends at 53 here. With indexA4 at 54, the suffix-4 names cover
     * every value from 28 through 54 without a gap.
     */
    public static final int indexLowerZ4 = 53;

    /**
     * Each array here is a public static final reference, but final fixes only the reference. Any
     * code can still assign its elements, and every reader shares the one array object, so such a
     * write is seen everywhere. attrIdsA has 8 entries, giving valid positions 0 to 7. Its values
     * rise in numeric order, so the 0x0101 entries come before the 0x7f03 ones.
     */
    public static final int[] attrIdsA = {
        0x010100d4,
        0x0101048f,
        0x01010540,
        0x7f030165,
        0x7f03017c,
        0x7f030269,
        0x7f03026a,
        0x7f030381
    };

    /**
     * Three consecutive values, so only positions 0, 1 and 2 can be read without an exception.
     */
    public static final int[] attrIdsJ = {
        0x7f030265,
        0x7f030266,
        0x7f030267
    };

    /**
     * Nine entries, so valid positions are 0 to 8.
     */
    public static final int[] attrIdsN = {
        0x01010139,
        0x7f0301d2,
        0x7f0301f1,
        0x7f0302c6,
        0x7f030357,
        0x7f030359,
        0x7f030428,
        0x7f03042b,
        0x7f03042d
    };

    /**
     * Holds 19 values at positions 0 to 18. The value 0x7f030351 sits at position 17 here, at 37
     * in attrIdsP, 17 in attrIdsU1, 0 in attrIdsS2 and 55 in attrIdsX3. A position found for one
     * array therefore cannot be reused to find the same value in another.
     */
    public static final int[] attrIdsW = {
        0x0101011f,
        0x01010120,
        0x01010440,
        0x7f030049,
        0x7f030057,
        0x7f030058,
        0x7f030059,
        0x7f03005a,
        0x7f03005b,
        0x7f03005d,
        0x7f03005e,
        0x7f03005f,
        0x7f0301c7,
        0x7f030303,
        0x7f030305,
        0x7f030306,
        0x7f030309,
        0x7f030351,
        0x7f030354
    };

    /**
     * Holds 42 entries in ascending order. Inserting a new value in order shifts every later
     * element up by one. For example, adding a value between 0x7f03009d and 0x7f0300a0 moves
     * 0x7f0300a0 from position 9 to 10. Any position that calling code pairs with this array then
     * reads the neighbouring entry unless it is updated.
     */
    public static final int[] attrIdsP = {
        0x01010034,
        0x01010095,
        0x01010098,
        0x010100ab,
        0x0101011f,
        0x0101014f,
        0x010101e5,
        0x7f03009c,
        0x7f03009d,
        0x7f0300a0,
        0x7f0300a1,
        0x7f0300a3,
        0x7f0300a4,
        0x7f0300a5,
        0x7f0300a7,
        0x7f0300a8,
        0x7f0300a9,
        0x7f0300aa,
        0x7f0300ab,
        0x7f0300ac,
        0x7f0300ad,
        0x7f0300b2,
        0x7f0300b3,
        0x7f0300b4,
        0x7f0300b6,
        0x7f0300c4,
        0x7f0300c5,
        0x7f0300c6,
        0x7f0300c7,
        0x7f0300c8,
        0x7f0300c9,
        0x7f0300ca,
        0x7f030173,
        0x7f0301d3,
        0x7f0301e0,
        0x7f0301e4,
        0x7f03033f,
        0x7f030351,
        0x7f030354,
        0x7f03035b,
        0x7f0303e5,
        0x7f0303f4
    };

    /**
     * Seven entries. Its 0x7f03034e and 0x7f030362 sit at positions 4 and 6 here but at 1 and 2 in
     * attrIdsO1.
     */
    public static final int[] attrIdsF0 = {
        0x7f03009b,
        0x7f0300ae,
        0x7f0300af,
        0x7f0300b0,
        0x7f03034e,
        0x7f030361,
        0x7f030362
    };

    /**
     * Three entries, positions 0 to 2.
     */
    public static final int[] attrIdsN0 = {
        0x7f0301f2,
        0x7f0301f4,
        0x7f0301f5
    };

    public static final int[] attrIdsR0 = {
        0x7f0300c0,
        0x7f0300c3
    };

    /**
     * Its 0x7f0302af at position 1 is also the only entry of attrIdsH2, where it sits at position
     * 0.
     */
    public static final int[] attrIdsU0 = {
        0x7f0300c1,
        0x7f0302af,
        0x7f03034f
    };

    public static final int[] attrIdsY0 = {
        0x7f030055,
        0x7f030056
    };

    /**
     * Its single value equals attrIdsY0[0], yet it is a separate array. So attrIdsLowerB1 ==
     * attrIdsY0 is false, and only position 0 is valid here.
     */
    public static final int[] attrIdsLowerB1 = {
        0x7f030055
    };

    public static final int[] attrIdsD1 = {
        0x7f030210,
        0x7f03026d
    };

    public static final int[] attrIdsG1 = {
        0x01010109,
        0x01010200,
        0x7f0301c4
    };

    public static final int[] attrIdsK1 = {
        0x7f0301ef,
        0x7f0301f3
    };

    /**
     * Four consecutive values at positions 0 to 3.
     */
    public static final int[] attrIdsN1 = {
        0x7f030042,
        0x7f030043,
        0x7f030044,
        0x7f030045
    };

    /**
     * One element, so only position 0 is valid. It shares no value with attrIdsS1Upper, although
     * the two names differ only by a suffix.
     */
    public static final int[] attrIdsS1 = {
        0x01010220
    };

    /**
     * Holds 21 entries at positions 0 to 20. Its positions 1 to 4 hold the same four values that
     * attrIdsB2 holds at 0 to 3, so the same value sits one position further on here.
     */
    public static final int[] attrIdsU1 = {
        0x010100d4,
        0x010101b7,
        0x010101b8,
        0x010101b9,
        0x010101ba,
        0x010101e5,
        0x7f030049,
        0x7f03004a,
        0x7f03011f,
        0x7f030165,
        0x7f0301df,
        0x7f0301e1,
        0x7f0301e2,
        0x7f0301e3,
        0x7f0301e5,
        0x7f0301e6,
        0x7f03033f,
        0x7f030351,
        0x7f030354,
        0x7f030383,
        0x7f030384
    };

    public static final int[] attrIdsO1 = {
        0x7f03009a,
        0x7f03034e,
        0x7f030362
    };

    /**
     * Ten entries, positions 0 to 9, in ascending order.
     */
    public static final int[] attrIdsS1Upper = {
        0x0101020d,
        0x7f030138,
        0x7f030139,
        0x7f03013a,
        0x7f03013b,
        0x7f0302f6,
        0x7f030331,
        0x7f030458,
        0x7f030459,
        0x7f03045a
    };

    /**
     * Ten entries. Its first four values are the run also found at positions 1 to 4 of attrIdsU1.
     */
    public static final int[] attrIdsB2 = {
        0x010101b7,
        0x010101b8,
        0x010101b9,
        0x010101ba,
        0x7f0301fd,
        0x7f030209,
        0x7f03020a,
        0x7f030211,
        0x7f030212,
        0x7f030216
    };

    /**
     * attrIdsM2 and attrIdsP2 hold the same two values in the same order but are distinct objects.
     * Arrays.equals on them returns true while == returns false, and a write to one leaves the
     * other unchanged.
     */
    public static final int[] attrIdsM2 = {
        0x7f030081,
        0x7f03043c
    };

    public static final int[] attrIdsP2 = {
        0x7f030081,
        0x7f03043c
    };

    /**
     * Its two values are also the last two entries of attrIdsW, at positions 17 and 18 there.
     */
    public static final int[] attrIdsS2 = {
        0x7f030351,
        0x7f030354
    };

    public static final int[] attrIdsV2 = {
        0x010104b6,
        0x0101057f,
        0x7f03026c
    };

    /**
     * Differs from attrIdsV2 only at position 0. Positions 1 and 2 hold the same values in both
     * arrays.
     */
    public static final int[] attrIdsZ2 = {
        0x01010034,
        0x0101057f,
        0x7f03026c
    };

    public static final int[] attrIdsD2 = {
        0x7f0302f0,
        0x7f03038c,
        0x7f03040e
    };

    public static final int[] attrIdsH2 = {
        0x7f0302af
    };

    public static final int[] attrIdsJ2 = {
        0x7f03005c
    };

    /**
     * Ten entries rising by one, except that 0x7f03011f is skipped. That value appears instead at
     * position 8 of attrIdsU1.
     */
    public static final int[] attrIdsL2 = {
        0x7f03011a,
        0x7f03011b,
        0x7f03011c,
        0x7f03011d,
        0x7f03011e,
        0x7f030120,
        0x7f030121,
        0x7f030122,
        0x7f030123,
        0x7f030124
    };

    /**
     * Eight entries, positions 0 to 7. Its 0x0101011f at position 0 sits at position 2 in
     * attrIdsX3.
     */
    public static final int[] attrIdsW2 = {
        0x0101011f,
        0x7f030024,
        0x7f030031,
        0x7f030046,
        0x7f030049,
        0x7f03004a,
        0x7f030165,
        0x7f0302b9
    };

    /**
     * Its one value equals the entry at position 1 of attrIdsM2 and attrIdsP2.
     */
    public static final int[] attrIdsF3 = {
        0x7f03043c
    };

    /**
     * Sixteen entries, positions 0 to 15.
     */
    public static final int[] attrIdsH3 = {
        0x01010095,
        0x01010096,
        0x01010097,
        0x01010098,
        0x0101009a,
        0x0101009b,
        0x01010161,
        0x01010162,
        0x01010163,
        0x01010164,
        0x010103ac,
        0x01010585,
        0x7f0301b8,
        0x7f0301c1,
        0x7f0303b8,
        0x7f0303ef
    };

    public static final int[] attrIdsV3 = {
        0x7f0303ea
    };

    /**
     * At 65 entries, positions 0 to 64, this is the longest array here. It is the only one that
     * every position constant in the class fits. Its 0x7f030351 and 0x7f030354 sit at positions 55
     * and 56.
     */
    public static final int[] attrIdsX3 = {
        0x0101000e,
        0x0101009a,
        0x0101011f,
        0x0101013f,
        0x01010150,
        0x7f03006a,
        0x7f03006b,
        0x7f03006c,
        0x7f03006d,
        0x7f03006e,
        0x7f03006f,
        0x7f030070,
        0x7f030071,
        0x7f030072,
        0x7f030073,
        0x7f030074,
        0x7f030125,
        0x7f030126,
        0x7f030127,
        0x7f030128,
        0x7f030129,
        0x7f03012a,
        0x7f03016b,
        0x7f03016c,
        0x7f03016d,
        0x7f03016e,
        0x7f03016f,
        0x7f030170,
        0x7f030174,
        0x7f030175,
        0x7f030176,
        0x7f030177,
        0x7f030178,
        0x7f030179,
        0x7f03017a,
        0x7f03017d,
        0x7f0301ce,
        0x7f0301cf,
        0x7f0301d0,
        0x7f0301d1,
        0x7f0301d6,
        0x7f0301d7,
        0x7f0301d8,
        0x7f0301d9,
        0x7f03030d,
        0x7f03030e,
        0x7f03030f,
        0x7f030310,
        0x7f030311,
        0x7f03031a,
        0x7f03031b,
        0x7f03031c,
        0x7f030323,
        0x7f030324,
        0x7f030325,
        0x7f030351,
        0x7f030354,
        0x7f030375,
        0x7f030376,
        0x7f030377,
        0x7f030378,
        0x7f030379,
        0x7f030390,
        0x7f030391,
        0x7f030392
    };

    /**
     * Three entries. Its first value 0x01010034 is also position 0 of attrIdsP and attrIdsZ2.
     */
    public static final int[] attrIdsJ4 = {
        0x01010034,
        0x7f030171,
        0x7f030172
    };
}
