/*
 * Holds a fixed table of integer constants: scalar int values in named groups, and int arrays
 * whose elements are each listed in ascending order. Nothing here computes anything, and every
 * member is public static final. The scalars are compile-time constants, so javac copies their
 * values into each class that reads them, and a changed value reaches a caller only when that
 * caller is recompiled. The arrays are built once during class initialization, and final fixes
 * only the reference, so a write to an element through it is seen by every reader of that array.
 */
package app.ui.attrs;

/**
 * Declares no constructor, so Java supplies a public no-argument one; since every member is
 * static, an instance would carry no state of its own.
 */
public final class AttrIds {
   /**
    * Scalar values repeat across names: attrGroupA and attrGroupA1 are both 2, and attrGroupF,
    * attrGroupI and attrGroupQ0 are all 0. A value is therefore not unique across the class, and
    * two names sharing one value cannot both be case labels in one switch, because javac rejects
    * that as a duplicate label.
    */
   public static final int attrGroupA = 2;
   /**
    * Names ending in 1 from attrGroupA1 through attrGroupU1 form an unbroken run, 2, 3, 4 and so
    * on up to 22 for U1, so 21 names take 21 consecutive values; a new value placed inside that
    * range would collide with an existing name.
    */
   public static final int attrGroupA1 = 2;
   public static final int attrGroupA2 = 0;
   public static final int attrGroupA3 = 1;
   public static final int attrGroupB = 3;
   public static final int attrGroupB0 = 0;
   public static final int attrGroupB1 = 3;
   public static final int attrGroupB2 = 1;
   public static final int attrGroupB3 = 2;
   public static final int attrGroupC = 4;
   public static final int attrGroupC0 = 1;
   public static final int attrGroupC1 = 4;
   public static final int attrGroupC2 = 2;
   public static final int attrGroupD = 5;
   public static final int attrGroupD0 = 86;
   public static final int attrGroupD1 = 5;
   public static final int attrGroupD2 = 3;
   public static final int attrGroupD3 = 0;
   /**
    * From here through attrGroupO0 the suffix-0 names step by one, 116 up to 126, while
    * attrGroupD0 just before them sits apart at 86.
    */
   public static final int attrGroupE0 = 116;
   public static final int attrGroupE1 = 6;
   public static final int attrGroupE2 = 4;
   public static final int attrGroupE3 = 1;
   /**
    * The unsuffixed names restart at 0 here after attrGroupD reached 5, running F = 0, G = 1, then
    * I = 0 through P = 7; each restart begins a separate sequence rather than continuing the last.
    */
   public static final int attrGroupF = 0;
   public static final int attrGroupF0 = 117;
   public static final int attrGroupF1 = 7;
   public static final int attrGroupF3 = 2;
   public static final int attrGroupG = 1;
   public static final int attrGroupG0 = 118;
   public static final int attrGroupG1 = 8;
   public static final int attrGroupH0 = 119;
   public static final int attrGroupH1 = 9;
   public static final int attrGroupH2 = 0;
   public static final int attrGroupI = 0;
   public static final int attrGroupI0 = 120;
   public static final int attrGroupI1 = 10;
   public static final int attrGroupI2 = 1;
   public static final int attrGroupJ = 1;
   public static final int attrGroupJ0 = 121;
   public static final int attrGroupJ1 = 11;
   public static final int attrGroupJ2 = 2;
   public static final int attrGroupK = 2;
   public static final int attrGroupK0 = 122;
   public static final int attrGroupK1 = 12;
   public static final int attrGroupK2 = 3;
   public static final int attrGroupL = 3;
   public static final int attrGroupL0 = 123;
   public static final int attrGroupL1 = 13;
   /**
    * The suffix-2 run jumps from attrGroupK2 = 3 to 10 here and then climbs by one to attrGroupQ2
    * = 15, so this run never uses 4 through 9.
    */
   public static final int attrGroupL2 = 10;
   public static final int attrGroupM = 4;
   public static final int attrGroupM0 = 124;
   public static final int attrGroupM1 = 14;
   public static final int attrGroupM2 = 11;
   public static final int attrGroupN = 5;
   public static final int attrGroupN0 = 125;
   public static final int attrGroupN1 = 15;
   public static final int attrGroupN2 = 12;
   public static final int attrGroupO = 6;
   public static final int attrGroupO0 = 126;
   public static final int attrGroupO1 = 16;
   public static final int attrGroupO2 = 13;
   public static final int attrGroupP = 7;
   public static final int attrGroupP1 = 17;
   public static final int attrGroupP2 = 14;
   /**
    * Suffix-0 values drop back to 0 here after attrGroupO0 = 126, then climb again to attrGroupV0
    * = 3 and restart once more at attrGroupX0 = 0.
    */
   public static final int attrGroupQ0 = 0;
   public static final int attrGroupQ1 = 18;
   public static final int attrGroupQ2 = 15;
   public static final int attrGroupR1 = 19;
   public static final int attrGroupS = 1;
   public static final int attrGroupS0 = 0;
   public static final int attrGroupS1 = 20;
   /**
    * attrGroupS2 is 0, and T2 through Z2 then take 2 up to 8 in steps of one, leaving 1 unused
    * within this run.
    */
   public static final int attrGroupS2 = 0;
   public static final int attrGroupT = 2;
   public static final int attrGroupT0 = 1;
   public static final int attrGroupT1 = 21;
   public static final int attrGroupT2 = 2;
   public static final int attrGroupU = 3;
   public static final int attrGroupU0 = 2;
   public static final int attrGroupU1 = 22;
   public static final int attrGroupU2 = 3;
   public static final int attrGroupV0 = 3;
   public static final int attrGroupV2 = 4;
   public static final int attrGroupW = 0;
   public static final int attrGroupW1 = 1;
   public static final int attrGroupW2 = 5;
   public static final int attrGroupX = 1;
   public static final int attrGroupX0 = 0;
   public static final int attrGroupX1 = 5;
   public static final int attrGroupX2 = 6;
   public static final int attrGroupY = 2;
   public static final int attrGroupY0 = 1;
   public static final int attrGroupY1 = 7;
   public static final int attrGroupY2 = 7;
   public static final int attrGroupZ = 3;
   public static final int attrGroupZ0 = 2;
   public static final int attrGroupZ1 = 8;
   public static final int attrGroupZ2 = 8;
   public static final int attrGroupLowerA1 = 3;
   /**
    * Names ending in 3 from attrGroupLowerA3 through attrGroupLowerU3 take 9 up to 29 with no gap,
    * 21 consecutive values, while attrGroupLowerW3 and attrGroupLowerZ3 fall back to 0.
    */
   public static final int attrGroupLowerA3 = 9;
   public static final int attrGroupLowerB = 0;
   public static final int attrGroupLowerB0 = 0;
   public static final int attrGroupLowerB2 = 0;
   public static final int attrGroupLowerB3 = 10;
   public static final int attrGroupLowerC = 1;
   public static final int attrGroupLowerC0 = 1;
   public static final int attrGroupLowerC2 = 2;
   public static final int attrGroupLowerC3 = 11;
   public static final int attrGroupLowerD = 2;
   public static final int attrGroupLowerD0 = 2;
   public static final int attrGroupLowerD1 = 0;
   public static final int attrGroupLowerD3 = 12;
   public static final int attrGroupLowerE = 3;
   public static final int attrGroupLowerE0 = 3;
   public static final int attrGroupLowerE1 = 1;
   public static final int attrGroupLowerE3 = 13;
   /**
    * The unsuffixed lower run goes 0 to 3 for B through E, then jumps to 7 here and keeps rising
    * with gaps (9, 10, 12, 13 and on up to 28 at attrGroupLowerS), so a name's place in the list
    * cannot be turned into its value by adding a fixed offset.
    */
   public static final int attrGroupLowerF = 7;
   public static final int attrGroupLowerF0 = 4;
   public static final int attrGroupLowerF1 = 2;
   public static final int attrGroupLowerF2 = 0;
   public static final int attrGroupLowerF3 = 14;
   public static final int attrGroupLowerG = 9;
   public static final int attrGroupLowerG0 = 5;
   public static final int attrGroupLowerG1 = 3;
   public static final int attrGroupLowerG2 = 1;
   public static final int attrGroupLowerG3 = 15;
   public static final int attrGroupLowerH = 10;
   public static final int attrGroupLowerH0 = 6;
   public static final int attrGroupLowerH1 = 4;
   public static final int attrGroupLowerH3 = 16;
   public static final int attrGroupLowerI = 12;
   public static final int attrGroupLowerI1 = 5;
   public static final int attrGroupLowerI2 = 1;
   public static final int attrGroupLowerI3 = 17;
   public static final int attrGroupLowerJ = 13;
   public static final int attrGroupLowerJ0 = 1;
   public static final int attrGroupLowerJ1 = 6;
   public static final int attrGroupLowerJ2 = 2;
   public static final int attrGroupLowerJ3 = 18;
   public static final int attrGroupLowerK = 14;
   public static final int attrGroupLowerK0 = 2;
   public static final int attrGroupLowerK1 = 7;
   public static final int attrGroupLowerK2 = 5;
   public static final int attrGroupLowerK3 = 19;
   public static final int attrGroupLowerL = 15;
   public static final int attrGroupLowerL0 = 3;
   public static final int attrGroupLowerL1 = 8;
   public static final int attrGroupLowerL2 = 6;
   public static final int attrGroupLowerL3 = 20;
   public static final int attrGroupLowerM = 17;
   public static final int attrGroupLowerM0 = 4;
   public static final int attrGroupLowerM2 = 12;
   public static final int attrGroupLowerM3 = 21;
   public static final int attrGroupLowerN = 20;
   public static final int attrGroupLowerN0 = 5;
   public static final int attrGroupLowerN2 = 13;
   public static final int attrGroupLowerN3 = 22;
   public static final int attrGroupLowerO = 22;
   public static final int attrGroupLowerO0 = 6;
   public static final int attrGroupLowerO1 = 0;
   public static final int attrGroupLowerO2 = 14;
   public static final int attrGroupLowerO3 = 23;
   public static final int attrGroupLowerP = 25;
   public static final int attrGroupLowerP0 = 7;
   public static final int attrGroupLowerP1 = 1;
   public static final int attrGroupLowerP2 = 15;
   public static final int attrGroupLowerP3 = 24;
   public static final int attrGroupLowerQ = 26;
   public static final int attrGroupLowerQ0 = 8;
   public static final int attrGroupLowerQ2 = 18;
   public static final int attrGroupLowerQ3 = 25;
   public static final int attrGroupLowerR = 27;
   public static final int attrGroupLowerR0 = 9;
   public static final int attrGroupLowerR1 = 0;
   public static final int attrGroupLowerR2 = 19;
   public static final int attrGroupLowerR3 = 26;
   public static final int attrGroupLowerS = 28;
   public static final int attrGroupLowerS0 = 10;
   public static final int attrGroupLowerS1 = 1;
   public static final int attrGroupLowerS2 = 20;
   public static final int attrGroupLowerS3 = 27;
   public static final int attrGroupLowerT0 = 11;
   public static final int attrGroupLowerT1 = 2;
   public static final int attrGroupLowerT2 = 21;
   public static final int attrGroupLowerT3 = 28;
   /**
    * Restarts at 0; attrGroupLowerW and attrGroupLowerZ are also 0, so these three names share one
    * value.
    */
   public static final int attrGroupLowerU = 0;
   public static final int attrGroupLowerU0 = 12;
   public static final int attrGroupLowerU1 = 3;
   public static final int attrGroupLowerU2 = 22;
   public static final int attrGroupLowerU3 = 29;
   public static final int attrGroupLowerV0 = 13;
   public static final int attrGroupLowerV1 = 4;
   public static final int attrGroupLowerV2 = 23;
   public static final int attrGroupLowerW = 0;
   public static final int attrGroupLowerW0 = 14;
   public static final int attrGroupLowerW1 = 5;
   public static final int attrGroupLowerW2 = 25;
   public static final int attrGroupLowerW3 = 0;
   public static final int attrGroupLowerX0 = 15;
   public static final int attrGroupLowerX2 = 26;
   public static final int attrGroupLowerX3 = 4;
   /**
    * The suffix-0 run jumps from 15 at attrGroupLowerX0 to 18 here, skipping 16 and 17.
    */
   public static final int attrGroupLowerY0 = 18;
   public static final int attrGroupLowerY1 = 0;
   public static final int attrGroupLowerY2 = 28;
   public static final int attrGroupLowerZ = 0;
   public static final int attrGroupLowerZ0 = 19;
   public static final int attrGroupLowerZ1 = 1;
   public static final int attrGroupLowerZ3 = 0;
   /**
    * Holds 29 elements in ascending order, so the valid indices are 0 to 28 and index 29 throws
    * ArrayIndexOutOfBoundsException. Its first two values, 2130968649 and 2130968656, also open
    * attrIdsY, and 2130968936 to 2130968941 reappear in attrIdsR2. Each array is a separate
    * object, so a write to one leaves the other unchanged.
    */
   public static final int[] attrIdsA = new int[]{
      2130968649,
      2130968656,
      2130968657,
      2130968936,
      2130968937,
      2130968938,
      2130968939,
      2130968940,
      2130968941,
      2130969028,
      2130969053,
      2130969054,
      2130969089,
      2130969221,
      2130969229,
      2130969235,
      2130969236,
      2130969241,
      2130969256,
      2130969280,
      2130969403,
      2130969567,
      2130969626,
      2130969633,
      2130969634,
      2130969769,
      2130969773,
      2130969900,
      2130969914
   };
   /**
    * One element, so 0 is the only valid index; its value, 16842931, is also the first element of
    * attrIdsM1.
    */
   public static final int[] attrIdsT = new int[]{
      16842931
   };
   /**
    * One element whose value, 16843071, appears in no other array here.
    */
   public static final int[] attrIdsV = new int[]{
      16843071
   };
   /**
    * Zero length: a loop over it does no work, and any index, even 0, throws
    * ArrayIndexOutOfBoundsException. It is a distinct object from attrIdsQ, so comparing the two
    * with == gives false even though Arrays.equals gives true.
    */
   public static final int[] attrIdsX = new int[0];
   /**
    * Six ascending values; every one except 2130968851 also occurs in attrIdsA.
    */
   public static final int[] attrIdsY = new int[]{
      2130968649,
      2130968656,
      2130968851,
      2130969221,
      2130969773,
      2130969914
   };
   /**
    * Two values, 2130969120 then 2130969262, kept in ascending order like every other array here.
    */
   public static final int[] attrIdsE = new int[]{
      2130969120,
      2130969262
   };
   /**
    * Eight values; 16842994, the only one below two billion, comes first because each array runs
    * from smallest to largest, and it also appears in attrIdsC3.
    */
   public static final int[] attrIdsH = new int[]{
      16842994,
      2130968724,
      2130968727,
      2130969392,
      2130969393,
      2130969563,
      2130969704,
      2130969713
   };
   /**
    * A second zero-length array with the same rules as attrIdsX: length 0 and no valid index.
    */
   public static final int[] attrIdsQ = new int[0];
   /**
    * Four values, the smaller 16843033 first and then three values above two billion.
    */
   public static final int[] attrIdsR = new int[]{
      16843033,
      2130969729,
      2130969897,
      2130969898
   };
   /**
    * Four values; the first, 16843074, also appears as the third element of attrIdsF2.
    */
   public static final int[] attrIdsVUpper = new int[]{
      16843074,
      2130969891,
      2130969892,
      2130969893
   };
   /**
    * Seven ascending values; the first, 16842804, also opens attrIdsI0 and attrIdsH2, so all three
    * arrays hold the same number at index 0.
    */
   public static final int[] attrIdsLowerA0 = new int[]{
      16842804,
      16843117,
      16843118,
      16843119,
      16843120,
      16843666,
      16843667
   };
   /**
    * 22 elements, indices 0 to 21. Its last four values, 2130969196, 2130969205, 2130969819 and
    * 2130969870, are also the last four of attrIdsG2.
    */
   public static final int[] attrIdsI0 = new int[]{
      16842804,
      2130968641,
      2130968642,
      2130968643,
      2130968644,
      2130968645,
      2130969068,
      2130969069,
      2130969070,
      2130969071,
      2130969073,
      2130969074,
      2130969075,
      2130969076,
      2130969096,
      2130969157,
      2130969196,
      2130969205,
      2130969310,
      2130969385,
      2130969819,
      2130969870
   };
   /**
    * The largest array here, 127 elements with indices 0 to 126. Values rise from 16842839 to
    * 2130969979, and that top value is below Integer.MAX_VALUE, 2147483647, so every literal fits
    * an int without overflow. The sequence skips 2130968589, which attrIdsX1 holds, so the values
    * here are not one contiguous range.
    */
   public static final int[] attrIdsA0 = new int[]{
      16842839,
      16842926,
      2130968576,
      2130968577,
      2130968578,
      2130968579,
      2130968580,
      2130968581,
      2130968582,
      2130968583,
      2130968584,
      2130968585,
      2130968586,
      2130968587,
      2130968588,
      2130968590,
      2130968591,
      2130968592,
      2130968593,
      2130968594,
      2130968595,
      2130968596,
      2130968597,
      2130968598,
      2130968599,
      2130968600,
      2130968601,
      2130968602,
      2130968603,
      2130968604,
      2130968605,
      2130968606,
      2130968607,
      2130968608,
      2130968613,
      2130968616,
      2130968617,
      2130968618,
      2130968619,
      2130968639,
      2130968696,
      2130968716,
      2130968717,
      2130968718,
      2130968719,
      2130968720,
      2130968729,
      2130968730,
      2130968793,
      2130968806,
      2130968866,
      2130968867,
      2130968868,
      2130968870,
      2130968871,
      2130968872,
      2130968873,
      2130968898,
      2130968900,
      2130968922,
      2130968951,
      2130969049,
      2130969050,
      2130969051,
      2130969056,
      2130969062,
      2130969081,
      2130969082,
      2130969085,
      2130969086,
      2130969087,
      2130969235,
      2130969254,
      2130969388,
      2130969389,
      2130969390,
      2130969391,
      2130969394,
      2130969395,
      2130969396,
      2130969397,
      2130969398,
      2130969399,
      2130969400,
      2130969401,
      2130969402,
      2130969596,
      2130969597,
      2130969598,
      2130969625,
      2130969627,
      2130969640,
      2130969643,
      2130969644,
      2130969645,
      2130969667,
      2130969668,
      2130969673,
      2130969674,
      2130969726,
      2130969727,
      2130969781,
      2130969844,
      2130969846,
      2130969847,
      2130969848,
      2130969850,
      2130969851,
      2130969852,
      2130969853,
      2130969859,
      2130969860,
      2130969917,
      2130969918,
      2130969920,
      2130969921,
      2130969961,
      2130969970,
      2130969971,
      2130969972,
      2130969973,
      2130969974,
      2130969975,
      2130969976,
      2130969977,
      2130969978,
      2130969979
   };
   /**
    * One value, 2130968620, which no other array here contains.
    */
   public static final int[] attrIdsP0 = new int[]{
      2130968620
   };
   /**
    * Four values: 16843016, then three consecutive values, 2130968790 to 2130968792; its first
    * value sits one above the first value of attrIdsW0.
    */
   public static final int[] attrIdsR0 = new int[]{
      16843016,
      2130968790,
      2130968791,
      2130968792
   };
   /**
    * Four values; the first, 16843015, is one below the first value of attrIdsR0, and the last
    * two, 2130968731 and 2130968732, are consecutive.
    */
   public static final int[] attrIdsW0 = new int[]{
      16843015,
      2130968721,
      2130968731,
      2130968732
   };
   /**
    * Eight values, all above two billion, with none shared with attrIdsI0 even where the numbers
    * fall close together.
    */
   public static final int[] attrIdsB1 = new int[]{
      2130968633,
      2130968634,
      2130968677,
      2130968865,
      2130969072,
      2130969212,
      2130969725,
      2130969875
   };
   /**
    * Nine values; 16842927 also opens attrIdsR2, and 2130969054 also occurs in attrIdsA.
    */
   public static final int[] attrIdsC1 = new int[]{
      16842927,
      16842948,
      16843046,
      16843047,
      16843048,
      2130969054,
      2130969059,
      2130969486,
      2130969700
   };
   /**
    * Four values beginning with 16842931, the same number attrIdsT holds alone.
    */
   public static final int[] attrIdsM1 = new int[]{
      16842931,
      16842996,
      16842997,
      16843137
   };
   /**
    * Two consecutive values, 16843436 and 16843437.
    */
   public static final int[] attrIdsN1 = new int[]{
      16843436,
      16843437
   };
   /**
    * Six values; five of them also appear in attrIdsX1, but 16843232 does not, so this array is
    * not a subset of that one.
    */
   public static final int[] attrIdsQ1 = new int[]{
      16842766,
      16842960,
      16843156,
      16843230,
      16843231,
      16843232
   };
   /**
    * 23 elements, indices 0 to 22; thirteen values below two billion come first, then ten above
    * it.
    */
   public static final int[] attrIdsX1 = new int[]{
      16842754,
      16842766,
      16842960,
      16843014,
      16843156,
      16843230,
      16843231,
      16843233,
      16843234,
      16843235,
      16843236,
      16843237,
      16843375,
      2130968589,
      2130968609,
      2130968611,
      2130968622,
      2130968935,
      2130969247,
      2130969248,
      2130969574,
      2130969698,
      2130969923
   };
   /**
    * Nine values; 16842926 is also the second element of attrIdsA0, and 16843052 to 16843057 are
    * six consecutive values.
    */
   public static final int[] attrIdsV1 = new int[]{
      16842926,
      16843052,
      16843053,
      16843054,
      16843055,
      16843056,
      16843057,
      2130969631,
      2130969763
   };
   /**
    * Three values; 16843126 also appears in attrIdsZ2.
    */
   public static final int[] attrIdsA2 = new int[]{
      16843126,
      16843465,
      2130969585
   };
   /**
    * One value, 2130969740, so 0 is the only valid index.
    */
   public static final int[] attrIdsD2 = new int[]{
      2130969740
   };
   /**
    * Two values, 2130969587 then 2130969594.
    */
   public static final int[] attrIdsE2 = new int[]{
      2130969587,
      2130969594
   };
   /**
    * 29 elements, the same length as attrIdsA but with different contents; it shares 16842804 at
    * index 0 with attrIdsLowerA0 and attrIdsI0.
    */
   public static final int[] attrIdsH2 = new int[]{
      16842804,
      16842970,
      16843039,
      16843087,
      16843088,
      16843296,
      16843364,
      2130968624,
      2130968625,
      2130968640,
      2130968648,
      2130968658,
      2130968844,
      2130968927,
      2130969039,
      2130969214,
      2130969220,
      2130969228,
      2130969249,
      2130969312,
      2130969637,
      2130969638,
      2130969664,
      2130969665,
      2130969666,
      2130969768,
      2130969777,
      2130969955,
      2130969963
   };
   /**
    * Five values; the last, 2130969626, also occurs in attrIdsA and attrIdsR2.
    */
   public static final int[] attrIdsZ2 = new int[]{
      16842930,
      16843126,
      16843131,
      16843362,
      2130969626
   };
   /**
    * 14 elements, indices 0 to 13; the three smaller values come first, then eleven above two
    * billion.
    */
   public static final int[] attrIdsF2 = new int[]{
      16843044,
      16843045,
      16843074,
      2130969703,
      2130969728,
      2130969779,
      2130969780,
      2130969782,
      2130969885,
      2130969886,
      2130969887,
      2130969928,
      2130969938,
      2130969939
   };
   /**
    * 16 elements: twelve values below two billion, then the same four values that end attrIdsI0.
    */
   public static final int[] attrIdsG2 = new int[]{
      16842901,
      16842902,
      16842903,
      16842904,
      16842906,
      16842907,
      16843105,
      16843106,
      16843107,
      16843108,
      16843692,
      16844165,
      2130969196,
      2130969205,
      2130969819,
      2130969870
   };
   /**
    * 30 elements, indices 0 to 29, the longest after attrIdsA0; it shares 16842927 with attrIdsC1
    * and several values with attrIdsA.
    */
   public static final int[] attrIdsR2 = new int[]{
      16842927,
      16843072,
      2130968722,
      2130968853,
      2130968854,
      2130968936,
      2130968937,
      2130968938,
      2130968939,
      2130968940,
      2130968941,
      2130969403,
      2130969405,
      2130969478,
      2130969504,
      2130969564,
      2130969565,
      2130969626,
      2130969769,
      2130969771,
      2130969772,
      2130969900,
      2130969904,
      2130969905,
      2130969906,
      2130969907,
      2130969908,
      2130969909,
      2130969911,
      2130969912
   };
   /**
    * Five values; 16842970 also appears in attrIdsH2.
    */
   public static final int[] attrIdsV3 = new int[]{
      16842752,
      16842970,
      2130969589,
      2130969592,
      2130969874
   };
   /**
    * Three values; 2130968658 also appears in attrIdsH2, and 2130968659 follows it directly.
    */
   public static final int[] attrIdsY3 = new int[]{
      16842964,
      2130968658,
      2130968659
   };
   /**
    * Three values; 16842960 also appears in attrIdsQ1 and attrIdsX1, and 16842994 in attrIdsH.
    */
   public static final int[] attrIdsC3 = new int[]{
      16842960,
      16842994,
      16842995
   };
}
