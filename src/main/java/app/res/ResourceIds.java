/*
 * Holds fixed tables of integer ids as public static final int arrays, many followed by int
 * constants that name positions within them. A caller reads an array such as STYLEABLE_24, then
 * picks entries by position with the constants sharing its number, so STYLEABLE_24_INDEX_5 selects
 * element 5 of STYLEABLE_24 only. There are no methods; the only run-time work is building the
 * arrays when the class is first initialized. Every field is public and static, so all callers
 * share one instance of each array and one value of each constant.
 */
package app.res;

/** @noinspection all*/
public abstract class ResourceIds {

   // Attribute id arrays for styled attributes; the int constants after an array are indexes into it.
   public static final int[] STYLEABLE_1 =
         new int[]{2130968668, 2130968675, 2130968676, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961,
            2130968962, 2130969020, 2130969049, 2130969050, 2130969105, 2130969246, 2130969254, 2130969260,
            2130969261, 2130969282, 2130969302, 2130969327, 2130969482, 2130969623, 2130969726, 2130969746,
            2130969747, 2130969973, 2130969977, 2130970133, 2130970147};
   /**
    * A one-element array whose value, 16842931, is also element 0 of STYLEABLE_44, STYLEABLE_69
    * and STYLEABLE_102. Each array here is a separate object, so equal values in several arrays do
    * not link them: writing into one leaves the others unchanged.
    */
   public static final int[] STYLEABLE_2 = new int[]{16842931};
   /**
    * A single entry, so position 0 is its only valid index; 16843071 also sits at index 0 of
    * STYLEABLE_27 but at index 11 of STYLEABLE_39, so a position is only meaningful together with
    * its own array.
    */
   public static final int[] STYLEABLE_3 = new int[]{16843071};
   /**
    * An empty array, length 0, with no index constants. Any attempt to read element 0 throws
    * ArrayIndexOutOfBoundsException, so code that walks these tables must handle a zero length.
    * STYLEABLE_14 is also empty, but `new` makes a separate instance, so STYLEABLE_4 ==
    * STYLEABLE_14 is false while Arrays.equals on the two returns true.
    */
   public static final int[] STYLEABLE_4 = new int[0];
   /**
    * Six values with no index constants, so callers must use raw positions 0 to 5; the first two,
    * 2130968668 and 2130968675, also open STYLEABLE_1.
    */
   public static final int[] STYLEABLE_5 =
         new int[]{2130968668, 2130968675, 2130968868, 2130969246, 2130969977, 2130970147};
   /**
    * A two-element table with no index constants declared; valid positions are 0 and 1 only.
    */
   public static final int[] STYLEABLE_6 = new int[]{2130969137, 2130969309};
   /**
    * Eight values, one low and seven high, listed in ascending order like the other arrays checked
    * here; inserting a value in the middle would shift every later position, which matters for any
    * index used against it.
    */
   public static final int[] STYLEABLE_7 =
         new int[]{16842994, 2130968745, 2130968748, 2130969466, 2130969468, 2130969619, 2130969835, 2130969843};
   /**
    * Holds the same six values in the same order as STYLEABLE_124, yet the two are distinct array
    * objects. Reference comparison between them yields false, and a write into one is not seen
    * through the other, since neither field refers to the other's array.
    */
   public static final int[] STYLEABLE_8 =
         new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   /**
    * Two values; 16843161 is element 1 here but element 0 of STYLEABLE_10 and STYLEABLE_125, which
    * shows why an index taken from one array cannot be reused on another.
    */
   public static final int[] STYLEABLE_9 = new int[]{16842960, 16843161};
   /**
    * Four entries starting with 16843161; no constants name these positions, so readers use 0 to 3
    * directly.
    */
   public static final int[] STYLEABLE_10 = new int[]{16843161, 16843849, 16843850, 16843851};
   /**
    * Nine entries, and STYLEABLE_11_INDEX_0 through STYLEABLE_11_INDEX_8 cover every position. For
    * example STYLEABLE_11_INDEX_3 is 3, so STYLEABLE_11[STYLEABLE_11_INDEX_3] yields 2130969105,
    * and INDEX_8 yields the last value, 2130969962.
    */
   public static final int[] STYLEABLE_11 =
         new int[]{16842964, 16843919, 16844096, 2130969105, 2130969138, 2130969453, 2130969454, 2130969455,
            2130969962};
   /**
    * Each INDEX constant is a static final int set from a literal, so Java treats it as a
    * compile-time constant and copies its value into the code that uses it. Reading it does not
    * initialize this class, and changing its value has no effect on already compiled callers until
    * they are rebuilt. The value is a position in the array, not the id stored there.
    */
   public static final int STYLEABLE_11_INDEX_0 = 0;
   public static final int STYLEABLE_11_INDEX_1 = 1;
   public static final int STYLEABLE_11_INDEX_2 = 2;
   public static final int STYLEABLE_11_INDEX_3 = 3;
   public static final int STYLEABLE_11_INDEX_4 = 4;
   public static final int STYLEABLE_11_INDEX_5 = 5;
   public static final int STYLEABLE_11_INDEX_6 = 6;
   public static final int STYLEABLE_11_INDEX_7 = 7;
   public static final int STYLEABLE_11_INDEX_8 = 8;
   /**
    * Four values and no index constants; positions 0 to 3 are the valid range.
    */
   public static final int[] STYLEABLE_12 = new int[]{2130969953, 2130969954, 2130969958, 2130969959};
   /**
    * Three entries covered by INDEX_0 to INDEX_2; STYLEABLE_13[STYLEABLE_13_INDEX_2] gives
    * 2130969450, and index 3 would throw because the length is 3.
    */
   public static final int[] STYLEABLE_13 = new int[]{2130969448, 2130969449, 2130969450};
   public static final int STYLEABLE_13_INDEX_0 = 0;
   public static final int STYLEABLE_13_INDEX_1 = 1;
   public static final int STYLEABLE_13_INDEX_2 = 2;
   /**
    * Empty like STYLEABLE_4 and a separate object from it; its length is 0 and every index is out
    * of range.
    */
   public static final int[] STYLEABLE_14 = new int[0];
   /**
    * Four entries with no index constants; 16843033 is the only value below the 2130968xxx range
    * in this array.
    */
   public static final int[] STYLEABLE_15 = new int[]{16843033, 2130969942, 2130970130, 2130970131};
   /**
    * Starts with 16843074, which is also element 2 of STYLEABLE_127, so the same value sits at
    * different positions in the two tables.
    */
   public static final int[] STYLEABLE_16 = new int[]{16843074, 2130970124, 2130970125, 2130970126};
   /**
    * Seven values with no index constants; 16842804 is the first element here and in STYLEABLE_18,
    * STYLEABLE_30 and several later arrays.
    */
   public static final int[] STYLEABLE_17 =
         new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
   /**
    * Ends with the same four values as STYLEABLE_131: 2130969222, 2130969232, 2130970036 and
    * 2130970094. Here they sit at positions 18 to 21, but in STYLEABLE_131 at 12 to 15, so index
    * numbers must never be carried from one of these arrays to the other.
    */
   public static final int[] STYLEABLE_18 =
         new int[]{16842804, 2130968661, 2130968662, 2130968663, 2130968664, 2130968665, 2130969080, 2130969081,
            2130969082, 2130969083, 2130969085, 2130969086, 2130969087, 2130969088, 2130969109, 2130969184,
            2130969222, 2130969232, 2130969357, 2130969457, 2130970036, 2130970094};
   /**
    * The long attribute table has no index constants, so any reader works with raw positions;
    * because the values are kept in ascending order, a new value has to go at its sorted place,
    * moving every later entry up by one.
    */
   public static final int[] STYLEABLE_19 =
         new int[]{16842839, 16842926, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593,
            2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
            2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618,
            2130968619, 2130968620, 2130968626, 2130968630, 2130968631, 2130968632, 2130968633, 2130968659,
            2130968716, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968750, 2130968751,
            2130968813, 2130968824, 2130968881, 2130968882, 2130968883, 2130968885, 2130968886, 2130968887,
            2130968888, 2130968914, 2130968916, 2130968938, 2130968972, 2130969038, 2130969045, 2130969046,
            2130969055, 2130969060, 2130969096, 2130969097, 2130969101, 2130969102, 2130969104, 2130969260,
            2130969296, 2130969462, 2130969463, 2130969464, 2130969465, 2130969469, 2130969470, 2130969471,
            2130969472, 2130969473, 2130969474, 2130969475, 2130969476, 2130969477, 2130969658, 2130969659,
            2130969660, 2130969725, 2130969727, 2130969755, 2130969757, 2130969758, 2130969759, 2130969797,
            2130969802, 2130969804, 2130969805, 2130969930, 2130969931, 2130969999, 2130970059, 2130970061,
            2130970062, 2130970063, 2130970065, 2130970066, 2130970067, 2130970068, 2130970080, 2130970083,
            2130970150, 2130970152, 2130970155, 2130970156, 2130970206, 2130970221, 2130970222, 2130970223,
            2130970224, 2130970225, 2130970226, 2130970227, 2130970228, 2130970229, 2130970230};
   /**
    * Twenty-seven entries, all of them in the 2130968xxx to 2130970xxx range, and INDEX_0 to
    * INDEX_26 name every position. STYLEABLE_20_INDEX_26 is 26 and selects the last value,
    * 2130970205; index 27 would be past the end.
    */
   public static final int[] STYLEABLE_20 =
         new int[]{2130968657, 2130968669, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968685,
            2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693,
            2130968694, 2130968695, 2130969262, 2130969263, 2130969356, 2130969547, 2130969553, 2130969632,
            2130969634, 2130970204, 2130970205};
   public static final int STYLEABLE_20_INDEX_0 = 0;
   public static final int STYLEABLE_20_INDEX_1 = 1;
   public static final int STYLEABLE_20_INDEX_2 = 2;
   public static final int STYLEABLE_20_INDEX_3 = 3;
   public static final int STYLEABLE_20_INDEX_4 = 4;
   public static final int STYLEABLE_20_INDEX_5 = 5;
   public static final int STYLEABLE_20_INDEX_6 = 6;
   public static final int STYLEABLE_20_INDEX_7 = 7;
   public static final int STYLEABLE_20_INDEX_8 = 8;
   public static final int STYLEABLE_20_INDEX_9 = 9;
   public static final int STYLEABLE_20_INDEX_10 = 10;
   public static final int STYLEABLE_20_INDEX_11 = 11;
   public static final int STYLEABLE_20_INDEX_12 = 12;
   public static final int STYLEABLE_20_INDEX_13 = 13;
   public static final int STYLEABLE_20_INDEX_14 = 14;
   public static final int STYLEABLE_20_INDEX_15 = 15;
   public static final int STYLEABLE_20_INDEX_16 = 16;
   public static final int STYLEABLE_20_INDEX_17 = 17;
   public static final int STYLEABLE_20_INDEX_18 = 18;
   public static final int STYLEABLE_20_INDEX_19 = 19;
   public static final int STYLEABLE_20_INDEX_20 = 20;
   public static final int STYLEABLE_20_INDEX_21 = 21;
   public static final int STYLEABLE_20_INDEX_22 = 22;
   public static final int STYLEABLE_20_INDEX_23 = 23;
   public static final int STYLEABLE_20_INDEX_24 = 24;
   public static final int STYLEABLE_20_INDEX_25 = 25;
   public static final int STYLEABLE_20_INDEX_26 = 26;
   /**
    * Ten values, one low and nine high, and no index constants for this array.
    */
   public static final int[] STYLEABLE_21 =
         new int[]{16843065, 2130969251, 2130969303, 2130969308, 2130969563, 2130969823, 2130969825, 2130970164,
            2130970167, 2130970174};
   /**
    * Seventeen entries with constants for every position 0 to 16. Positions 13, 14 and 15 hold
    * 2130969650, 2130969652 and 2130969653; the same three values are at 17 to 19 in STYLEABLE_24
    * and at 3 to 5 in STYLEABLE_61, each array with its own index constants.
    */
   public static final int[] STYLEABLE_22 =
         new int[]{2130968628, 2130968677, 2130969105, 2130969156, 2130969157, 2130969158, 2130969159, 2130969161,
            2130969162, 2130969163, 2130969255, 2130969558, 2130969622, 2130969650, 2130969652, 2130969653,
            2130969770};
   public static final int STYLEABLE_22_INDEX_0 = 0;
   public static final int STYLEABLE_22_INDEX_1 = 1;
   public static final int STYLEABLE_22_INDEX_2 = 2;
   public static final int STYLEABLE_22_INDEX_3 = 3;
   public static final int STYLEABLE_22_INDEX_4 = 4;
   public static final int STYLEABLE_22_INDEX_5 = 5;
   public static final int STYLEABLE_22_INDEX_6 = 6;
   public static final int STYLEABLE_22_INDEX_7 = 7;
   public static final int STYLEABLE_22_INDEX_8 = 8;
   public static final int STYLEABLE_22_INDEX_9 = 9;
   public static final int STYLEABLE_22_INDEX_10 = 10;
   public static final int STYLEABLE_22_INDEX_11 = 11;
   public static final int STYLEABLE_22_INDEX_12 = 12;
   public static final int STYLEABLE_22_INDEX_13 = 13;
   public static final int STYLEABLE_22_INDEX_14 = 14;
   public static final int STYLEABLE_22_INDEX_15 = 15;
   public static final int STYLEABLE_22_INDEX_16 = 16;
   /**
    * Five entries, one low and four high, with no index constants.
    */
   public static final int[] STYLEABLE_23 = new int[]{16843072, 2130968946, 2130969321, 2130969809, 2130969817};
   /**
    * Twenty-four entries, positions 0 to 23. Constants exist for 0 to 21 and for 23, but none for
    * 22, where 2130969817 is stored. STYLEABLE_24_INDEX_23 picks the final value, 2130969822; a
    * reader wanting position 22 must use the literal.
    */
   public static final int[] STYLEABLE_24 =
         new int[]{16843039, 16843040, 16843840, 2130968677, 2130968702, 2130968703, 2130968704, 2130968705,
            2130968706, 2130968708, 2130968709, 2130968710, 2130968711, 2130969240, 2130969494, 2130969495,
            2130969496, 2130969650, 2130969652, 2130969653, 2130969657, 2130969809, 2130969817, 2130969822};
   public static final int STYLEABLE_24_INDEX_0 = 0;
   public static final int STYLEABLE_24_INDEX_1 = 1;
   public static final int STYLEABLE_24_INDEX_2 = 2;
   public static final int STYLEABLE_24_INDEX_3 = 3;
   public static final int STYLEABLE_24_INDEX_4 = 4;
   public static final int STYLEABLE_24_INDEX_5 = 5;
   public static final int STYLEABLE_24_INDEX_6 = 6;
   public static final int STYLEABLE_24_INDEX_7 = 7;
   public static final int STYLEABLE_24_INDEX_8 = 8;
   public static final int STYLEABLE_24_INDEX_9 = 9;
   public static final int STYLEABLE_24_INDEX_10 = 10;
   public static final int STYLEABLE_24_INDEX_11 = 11;
   public static final int STYLEABLE_24_INDEX_12 = 12;
   public static final int STYLEABLE_24_INDEX_13 = 13;
   public static final int STYLEABLE_24_INDEX_14 = 14;
   public static final int STYLEABLE_24_INDEX_15 = 15;
   public static final int STYLEABLE_24_INDEX_16 = 16;
   public static final int STYLEABLE_24_INDEX_17 = 17;
   public static final int STYLEABLE_24_INDEX_18 = 18;
   public static final int STYLEABLE_24_INDEX_19 = 19;
   public static final int STYLEABLE_24_INDEX_20 = 20;
   public static final int STYLEABLE_24_INDEX_21 = 21;
   /**
    * Follows INDEX_21 directly, so position 22 has no name among these constants; INDEX_23 still
    * selects the last element because the array holds exactly 24 values.
    */
   public static final int STYLEABLE_24_INDEX_23 = 23;
   /**
    * A one-element table; only position 0 is valid.
    */
   public static final int[] STYLEABLE_25 = new int[]{2130968640};
   /**
    * Two values with no index constants.
    */
   public static final int[] STYLEABLE_26 = new int[]{2130969753, 2130969820};
   /**
    * Thirteen values; the two low ones, 16843071 and 16843072, come first and the high ones follow
    * in ascending order.
    */
   public static final int[] STYLEABLE_27 =
         new int[]{16843071, 16843072, 2130968788, 2130968789, 2130968790, 2130968792, 2130968793, 2130968794,
            2130968963, 2130968964, 2130968966, 2130968967, 2130968969};
   /**
    * Eleven consecutive-looking values, yet only one index constant follows.
    */
   public static final int[] STYLEABLE_28 =
         new int[]{2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803,
            2130968804, 2130968805, 2130968806};
   /**
    * The only named position in STYLEABLE_28; it selects 2130968796, and positions 1 to 10 are
    * reachable only by literal index.
    */
   public static final int STYLEABLE_28_INDEX_0 = 0;
   /**
    * Four entries, one low followed by three high, with no index constants.
    */
   public static final int[] STYLEABLE_29 = new int[]{16843016, 2130968810, 2130968811, 2130968812};
   /**
    * Forty-two entries, positions 0 to 41. Constants follow for every position except 2 and 38:
    * position 2 holds 16842904 and position 38 holds 2130969817. STYLEABLE_30_INDEX_41 selects the
    * last value, 2130970099, and INDEX_37 selects 2130969809.
    */
   public static final int[] STYLEABLE_30 =
         new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968816, 2130968817,
            2130968821, 2130968822, 2130968825, 2130968826, 2130968827, 2130968829, 2130968830, 2130968831,
            2130968832, 2130968833, 2130968834, 2130968835, 2130968840, 2130968841, 2130968842, 2130968844,
            2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130968867, 2130969124,
            2130969252, 2130969283, 2130969288, 2130969772, 2130969809, 2130969817, 2130969831, 2130970084,
            2130970099};
   public static final int STYLEABLE_30_INDEX_0 = 0;
   public static final int STYLEABLE_30_INDEX_1 = 1;
   /**
    * Comes right after INDEX_1, so position 2 of STYLEABLE_30 has no named constant.
    */
   public static final int STYLEABLE_30_INDEX_3 = 3;
   public static final int STYLEABLE_30_INDEX_4 = 4;
   public static final int STYLEABLE_30_INDEX_5 = 5;
   public static final int STYLEABLE_30_INDEX_6 = 6;
   public static final int STYLEABLE_30_INDEX_7 = 7;
   public static final int STYLEABLE_30_INDEX_8 = 8;
   public static final int STYLEABLE_30_INDEX_9 = 9;
   public static final int STYLEABLE_30_INDEX_10 = 10;
   public static final int STYLEABLE_30_INDEX_11 = 11;
   public static final int STYLEABLE_30_INDEX_12 = 12;
   public static final int STYLEABLE_30_INDEX_13 = 13;
   public static final int STYLEABLE_30_INDEX_14 = 14;
   public static final int STYLEABLE_30_INDEX_15 = 15;
   public static final int STYLEABLE_30_INDEX_16 = 16;
   public static final int STYLEABLE_30_INDEX_17 = 17;
   public static final int STYLEABLE_30_INDEX_18 = 18;
   public static final int STYLEABLE_30_INDEX_19 = 19;
   public static final int STYLEABLE_30_INDEX_20 = 20;
   public static final int STYLEABLE_30_INDEX_21 = 21;
   public static final int STYLEABLE_30_INDEX_22 = 22;
   public static final int STYLEABLE_30_INDEX_23 = 23;
   public static final int STYLEABLE_30_INDEX_24 = 24;
   public static final int STYLEABLE_30_INDEX_25 = 25;
   public static final int STYLEABLE_30_INDEX_26 = 26;
   public static final int STYLEABLE_30_INDEX_27 = 27;
   public static final int STYLEABLE_30_INDEX_28 = 28;
   public static final int STYLEABLE_30_INDEX_29 = 29;
   public static final int STYLEABLE_30_INDEX_30 = 30;
   public static final int STYLEABLE_30_INDEX_31 = 31;
   public static final int STYLEABLE_30_INDEX_32 = 32;
   public static final int STYLEABLE_30_INDEX_33 = 33;
   public static final int STYLEABLE_30_INDEX_34 = 34;
   public static final int STYLEABLE_30_INDEX_35 = 35;
   public static final int STYLEABLE_30_INDEX_36 = 36;
   public static final int STYLEABLE_30_INDEX_37 = 37;
   /**
    * Comes right after INDEX_37, leaving position 38, which holds 2130969817, without a named
    * constant.
    */
   public static final int STYLEABLE_30_INDEX_39 = 39;
   public static final int STYLEABLE_30_INDEX_40 = 40;
   public static final int STYLEABLE_30_INDEX_41 = 41;
   /**
    * Seven values with no index constants; 2130969806 and 2130969846 also appear in STYLEABLE_76
    * at positions 2 and 3.
    */
   public static final int[] STYLEABLE_31 =
         new int[]{2130968815, 2130968836, 2130968837, 2130968838, 2130969806, 2130969844, 2130969846};
   /**
    * Three values with no index constants.
    */
   public static final int[] STYLEABLE_32 = new int[]{2130969304, 2130969306, 2130969307};
   /**
    * Two entries, both named by the INDEX_0 and INDEX_1 constants below.
    */
   public static final int[] STYLEABLE_33 = new int[]{2130968857, 2130968860};
   public static final int STYLEABLE_33_INDEX_0 = 0;
   public static final int STYLEABLE_33_INDEX_1 = 1;
   /**
    * Three entries; STYLEABLE_34_INDEX_1 selects 2130969525, which is also the only value of
    * STYLEABLE_108, where it sits at position 0.
    */
   public static final int[] STYLEABLE_34 = new int[]{2130968858, 2130969525, 2130969807};
   public static final int STYLEABLE_34_INDEX_0 = 0;
   public static final int STYLEABLE_34_INDEX_1 = 1;
   public static final int STYLEABLE_34_INDEX_2 = 2;
   /**
    * Twenty-four entries, and INDEX_0 through INDEX_23 name all of them; STYLEABLE_35_INDEX_23
    * picks 2130970149, the last element.
    */
   public static final int[] STYLEABLE_35 =
         new int[]{2130968872, 2130968873, 2130968874, 2130968970, 2130969140, 2130969141, 2130969142, 2130969143,
            2130969144, 2130969145, 2130969146, 2130969147, 2130969155, 2130969234, 2130969551, 2130969781,
            2130969783, 2130969963, 2130970133, 2130970135, 2130970136, 2130970143, 2130970146, 2130970149};
   public static final int STYLEABLE_35_INDEX_0 = 0;
   public static final int STYLEABLE_35_INDEX_1 = 1;
   public static final int STYLEABLE_35_INDEX_2 = 2;
   public static final int STYLEABLE_35_INDEX_3 = 3;
   public static final int STYLEABLE_35_INDEX_4 = 4;
   public static final int STYLEABLE_35_INDEX_5 = 5;
   public static final int STYLEABLE_35_INDEX_6 = 6;
   public static final int STYLEABLE_35_INDEX_7 = 7;
   public static final int STYLEABLE_35_INDEX_8 = 8;
   public static final int STYLEABLE_35_INDEX_9 = 9;
   public static final int STYLEABLE_35_INDEX_10 = 10;
   public static final int STYLEABLE_35_INDEX_11 = 11;
   public static final int STYLEABLE_35_INDEX_12 = 12;
   public static final int STYLEABLE_35_INDEX_13 = 13;
   public static final int STYLEABLE_35_INDEX_14 = 14;
   public static final int STYLEABLE_35_INDEX_15 = 15;
   public static final int STYLEABLE_35_INDEX_16 = 16;
   public static final int STYLEABLE_35_INDEX_17 = 17;
   public static final int STYLEABLE_35_INDEX_18 = 18;
   public static final int STYLEABLE_35_INDEX_19 = 19;
   public static final int STYLEABLE_35_INDEX_20 = 20;
   public static final int STYLEABLE_35_INDEX_21 = 21;
   public static final int STYLEABLE_35_INDEX_22 = 22;
   public static final int STYLEABLE_35_INDEX_23 = 23;
   /**
    * Two entries, each with its own index constant.
    */
   public static final int[] STYLEABLE_36 = new int[]{2130969371, 2130969372};
   public static final int STYLEABLE_36_INDEX_0 = 0;
   public static final int STYLEABLE_36_INDEX_1 = 1;
   /**
    * Five values with no index constants; 16843551 here is at position 1, whereas it opens
    * STYLEABLE_62.
    */
   public static final int[] STYLEABLE_37 = new int[]{16843173, 16843551, 16844359, 2130968641, 2130969352};
   /**
    * Four values with no index constants; 2130968742 and 2130968752 also occur in STYLEABLE_80 at
    * positions 1 and 5.
    */
   public static final int[] STYLEABLE_38 = new int[]{16843015, 2130968742, 2130968752, 2130968753};
   /**
    * A long table that shares the run 2130969376 to 2130969434 with STYLEABLE_40, STYLEABLE_42 and
    * STYLEABLE_67. The run is not identical in each: STYLEABLE_42 leaves out 2130969394 and
    * 2130969417, and STYLEABLE_67 leaves out 2130969410. As a result the same value can sit at
    * different positions, so a position found in one of these arrays cannot be applied to another.
    */
   public static final int[] STYLEABLE_39 =
         new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968646, 2130968649,
            2130968697, 2130968698, 2130968699, 2130968808, 2130968951, 2130968952, 2130969079, 2130969202,
            2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210,
            2130969211, 2130969212, 2130969213, 2130969214, 2130969216, 2130969217, 2130969218, 2130969219,
            2130969220, 2130969242, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381,
            2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389,
            2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397,
            2130969398, 2130969399, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405,
            2130969406, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413,
            2130969414, 2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969421,
            2130969423, 2130969424, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433,
            2130969434, 2130969438, 2130969452, 2130969613, 2130969614, 2130969666, 2130969674, 2130969723,
            2130969748, 2130969749, 2130969750, 2130970177, 2130970179, 2130970181, 2130970211};
   /**
    * Shares most values with STYLEABLE_39 but starts with a different set of low values, so its
    * positions do not match those of STYLEABLE_39 for any shared id.
    */
   public static final int[] STYLEABLE_40 =
         new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968697, 2130968698, 2130968699,
            2130968808, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130968948, 2130968951,
            2130968952, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208,
            2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969216, 2130969217,
            2130969218, 2130969219, 2130969220, 2130969242, 2130969364, 2130969376, 2130969377, 2130969378,
            2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386,
            2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394,
            2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969402,
            2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410,
            2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418,
            2130969419, 2130969420, 2130969421, 2130969423, 2130969424, 2130969428, 2130969429, 2130969430,
            2130969431, 2130969432, 2130969433, 2130969434, 2130969438, 2130969443, 2130969452};
   /**
    * Two values with no index constants.
    */
   public static final int[] STYLEABLE_41 = new int[]{2130968955, 2130969679};
   /**
    * Near-copy of STYLEABLE_39 that adds 16843189 and 16843190 and lacks some high values, which
    * moves later positions; it has no index constants, so readers rely on raw positions.
    */
   public static final int[] STYLEABLE_42 =
         new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968646, 2130968649, 2130968697, 2130968698, 2130968699, 2130968808, 2130968947, 2130968951,
            2130968952, 2130969037, 2130969079, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206,
            2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214,
            2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969242, 2130969376, 2130969377,
            2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385,
            2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393,
            2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969402,
            2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410,
            2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969418, 2130969419,
            2130969420, 2130969421, 2130969423, 2130969424, 2130969428, 2130969429, 2130969430, 2130969431,
            2130969432, 2130969433, 2130969434, 2130969438, 2130969452, 2130969613, 2130969614, 2130969666,
            2130969674, 2130969723, 2130969750, 2130970179, 2130970181};
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_43 = new int[]{2130969351, 2130969961};
   /**
    * Seven entries starting with 16842931, the same value that forms all of STYLEABLE_2.
    */
   public static final int[] STYLEABLE_44 =
         new int[]{16842931, 2130969368, 2130969369, 2130969370, 2130969422, 2130969436, 2130969437};
   /**
    * Eleven values, all high, with no index constants.
    */
   public static final int[] STYLEABLE_45 =
         new int[]{2130968656, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969021,
            2130969022, 2130969023, 2130969560};
   /**
    * Eight values with no index constants.
    */
   public static final int[] STYLEABLE_46 =
         new int[]{2130968654, 2130968655, 2130968696, 2130968880, 2130969084, 2130969239, 2130969929, 2130970105};
   /**
    * One value, 2130969105, the same id found at position 3 of STYLEABLE_11, 2 of STYLEABLE_22 and
    * 4 of STYLEABLE_50.
    */
   public static final int[] STYLEABLE_47 = new int[]{2130969105};
   public static final int[] STYLEABLE_48 =
         new int[]{2130968871, 2130969105, 2130969148, 2130969149, 2130969252, 2130969831, 2130969836};
   /**
    * Two entries named by INDEX_0 and INDEX_1. Its first value, 2130968700, is also the only value
    * of STYLEABLE_51, so STYLEABLE_49_INDEX_0 and STYLEABLE_51_INDEX_0 both pick that id, but
    * STYLEABLE_49_INDEX_1 would be out of range on STYLEABLE_51.
    */
   public static final int[] STYLEABLE_49 = new int[]{2130968700, 2130968701};
   public static final int STYLEABLE_49_INDEX_0 = 0;
   public static final int STYLEABLE_49_INDEX_1 = 1;
   /**
    * Seventeen entries, positions 0 to 16. Constants cover 0 to 12 and 15 to 16; positions 13 and
    * 14, holding 2130969809 and 2130969817, have none. STYLEABLE_50_INDEX_16 selects 2130970197,
    * the last value.
    */
   public static final int[] STYLEABLE_50 =
         new int[]{16842766, 2130968677, 2130968678, 2130968715, 2130969105, 2130969124, 2130969164, 2130969169,
            2130969252, 2130969264, 2130969549, 2130969744, 2130969772, 2130969809, 2130969817, 2130969831,
            2130970197};
   public static final int STYLEABLE_50_INDEX_0 = 0;
   public static final int STYLEABLE_50_INDEX_1 = 1;
   public static final int STYLEABLE_50_INDEX_2 = 2;
   public static final int STYLEABLE_50_INDEX_3 = 3;
   public static final int STYLEABLE_50_INDEX_4 = 4;
   public static final int STYLEABLE_50_INDEX_5 = 5;
   public static final int STYLEABLE_50_INDEX_6 = 6;
   public static final int STYLEABLE_50_INDEX_7 = 7;
   public static final int STYLEABLE_50_INDEX_8 = 8;
   public static final int STYLEABLE_50_INDEX_9 = 9;
   public static final int STYLEABLE_50_INDEX_10 = 10;
   public static final int STYLEABLE_50_INDEX_11 = 11;
   public static final int STYLEABLE_50_INDEX_12 = 12;
   /**
    * Follows INDEX_12 directly, so positions 13 and 14 of STYLEABLE_50 are reachable only by
    * literal index.
    */
   public static final int STYLEABLE_50_INDEX_15 = 15;
   public static final int STYLEABLE_50_INDEX_16 = 16;
   /**
    * A one-element array whose single value matches element 0 of STYLEABLE_49; its index constant
    * is 0, the only valid position.
    */
   public static final int[] STYLEABLE_51 = new int[]{2130968700};
   public static final int STYLEABLE_51_INDEX_0 = 0;
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_52 = new int[]{2130969338, 2130969460};
   /**
    * Eight values, each one above the last, with no index constants.
    */
   public static final int[] STYLEABLE_53 =
         new int[]{2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230};
   /**
    * Ten values, five low and five high, with no index constants.
    */
   public static final int[] STYLEABLE_54 =
         new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969221, 2130969231, 2130969232, 2130969233,
            2130970186};
   /**
    * Three entries, all named by the constants below; INDEX_2 selects 2130969236.
    */
   public static final int[] STYLEABLE_55 = new int[]{16843017, 16843264, 2130969236};
   public static final int STYLEABLE_55_INDEX_0 = 0;
   public static final int STYLEABLE_55_INDEX_1 = 1;
   public static final int STYLEABLE_55_INDEX_2 = 2;
   /**
    * Three values; STYLEABLE_57 holds two of them, so 16842961 is at position 2 here but position
    * 1 there.
    */
   public static final int[] STYLEABLE_56 = new int[]{16842755, 16842960, 16842961};
   /**
    * Two values, a subset of STYLEABLE_56 that omits its middle entry, which shifts the last value
    * down one position.
    */
   public static final int[] STYLEABLE_57 = new int[]{16842755, 16842961};
   /**
    * Twelve low values with no index constants.
    */
   public static final int[] STYLEABLE_58 =
         new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
   /**
    * Two values; 16843173 also opens STYLEABLE_37 and sits at position 2 of STYLEABLE_99.
    */
   public static final int[] STYLEABLE_59 = new int[]{16843173, 16844052};
   /**
    * Fourteen high values with no index constants.
    */
   public static final int[] STYLEABLE_60 =
         new int[]{2130968643, 2130968712, 2130968734, 2130968971, 2130969007, 2130969297, 2130969298, 2130969299,
            2130969300, 2130969648, 2130969774, 2130969775, 2130969778, 2130970213};
   /**
    * Eight entries, but index constants exist only for positions 3, 4 and 5, which hold
    * 2130969650, 2130969652 and 2130969653. Positions 0 to 2 and 6 to 7 must be read by literal
    * index.
    */
   public static final int[] STYLEABLE_61 =
         new int[]{2130969494, 2130969495, 2130969496, 2130969650, 2130969652, 2130969653, 2130969655, 2130969657};
   public static final int STYLEABLE_61_INDEX_3 = 3;
   public static final int STYLEABLE_61_INDEX_4 = 4;
   public static final int STYLEABLE_61_INDEX_5 = 5;
   /**
    * Nineteen entries: ten consecutive low values, two more low values, then seven high ones. No
    * index constants are declared for it.
    */
   public static final int[] STYLEABLE_62 =
         new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130969013, 2130969238, 2130969613, 2130969615, 2130970177, 2130970179,
            2130970181};
   /**
    * Twenty-one entries ending with 2130970215 to 2130970219. STYLEABLE_65 has the same length and
    * head but ends with 2130970214 to 2130970218, so 2130970215 is at position 16 here and 17
    * there.
    */
   public static final int[] STYLEABLE_63 =
         new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130969013, 2130969238, 2130969613, 2130969615, 2130970179, 2130970181, 2130970215,
            2130970216, 2130970217, 2130970218, 2130970219};
   /**
    * Twelve high values with no index constants.
    */
   public static final int[] STYLEABLE_64 =
         new int[]{2130969013, 2130969079, 2130969238, 2130969349, 2130969615, 2130969666, 2130969668, 2130969669,
            2130969670, 2130969671, 2130969847, 2130970179};
   /**
    * Same head as STYLEABLE_63 with a tail starting one value lower; a reader switching between
    * the two must not reuse positions beyond 15.
    */
   public static final int[] STYLEABLE_65 =
         new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130969013, 2130969238, 2130969613, 2130969615, 2130970179, 2130970181, 2130970214,
            2130970215, 2130970216, 2130970217, 2130970218};
   /**
    * Thirteen values with no index constants.
    */
   public static final int[] STYLEABLE_66 =
         new int[]{2130969238, 2130969615, 2130969616, 2130969617, 2130969635, 2130969637, 2130969638, 2130970183,
            2130970184, 2130970185, 2130970208, 2130970209, 2130970210};
   /**
    * Shares the long run with STYLEABLE_39 but lacks 2130969410, so every value after that point
    * sits one position earlier than it would with the run intact.
    */
   public static final int[] STYLEABLE_67 =
         new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968697, 2130968698, 2130968699, 2130968808, 2130968951, 2130968952, 2130969242, 2130969376,
            2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384,
            2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392,
            2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400,
            2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408,
            2130969409, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417,
            2130969418, 2130969419, 2130969420, 2130969421, 2130969423, 2130969424, 2130969428, 2130969429,
            2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969438, 2130969452, 2130969548,
            2130969555, 2130969562, 2130969566};
   /**
    * Nine values with no index constants.
    */
   public static final int[] STYLEABLE_68 =
         new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130969050, 2130969058, 2130969556, 2130969829};
   /**
    * Four low values; 16842931 comes first here as in STYLEABLE_2.
    */
   public static final int[] STYLEABLE_69 = new int[]{16842931, 16842996, 16842997, 16843137};
   public static final int[] STYLEABLE_70 = new int[]{2130969301, 2130969305, 2130970173};
   public static final int[] STYLEABLE_71 = new int[]{16843436, 16843437};
   /**
    * Five entries, all named; STYLEABLE_72_INDEX_4 selects 2130968677, which also sits at position
    * 1 of STYLEABLE_22.
    */
   public static final int[] STYLEABLE_72 = new int[]{2130968670, 2130968671, 2130968672, 2130968673, 2130968677};
   public static final int STYLEABLE_72_INDEX_0 = 0;
   public static final int STYLEABLE_72_INDEX_1 = 1;
   public static final int STYLEABLE_72_INDEX_2 = 2;
   public static final int STYLEABLE_72_INDEX_3 = 3;
   public static final int STYLEABLE_72_INDEX_4 = 4;
   /**
    * Six values with no index constants.
    */
   public static final int[] STYLEABLE_73 =
         new int[]{2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502};
   /**
    * Seven entries, two low and five high, each with an index constant from 0 to 6.
    */
   public static final int[] STYLEABLE_74 =
         new int[]{16843296, 16843916, 2130969095, 2130969839, 2130969840, 2130969841, 2130969842};
   public static final int STYLEABLE_74_INDEX_0 = 0;
   public static final int STYLEABLE_74_INDEX_1 = 1;
   public static final int STYLEABLE_74_INDEX_2 = 2;
   public static final int STYLEABLE_74_INDEX_3 = 3;
   public static final int STYLEABLE_74_INDEX_4 = 4;
   public static final int STYLEABLE_74_INDEX_5 = 5;
   public static final int STYLEABLE_74_INDEX_6 = 6;
   /**
    * Twenty-two entries, positions 0 to 21. Constants exist for 0 to 16 and 19 to 21; positions 17
    * and 18, holding 2130969809 and 2130969817, have none. STYLEABLE_75_INDEX_21 selects
    * 2130970148, the last value.
    */
   public static final int[] STYLEABLE_75 =
         new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968677, 2130968678, 2130968980,
            2130969105, 2130969282, 2130969284, 2130969285, 2130969286, 2130969289, 2130969290, 2130969772,
            2130969809, 2130969817, 2130969964, 2130969965, 2130970148};
   public static final int STYLEABLE_75_INDEX_0 = 0;
   public static final int STYLEABLE_75_INDEX_1 = 1;
   public static final int STYLEABLE_75_INDEX_2 = 2;
   public static final int STYLEABLE_75_INDEX_3 = 3;
   public static final int STYLEABLE_75_INDEX_4 = 4;
   public static final int STYLEABLE_75_INDEX_5 = 5;
   public static final int STYLEABLE_75_INDEX_6 = 6;
   public static final int STYLEABLE_75_INDEX_7 = 7;
   public static final int STYLEABLE_75_INDEX_8 = 8;
   public static final int STYLEABLE_75_INDEX_9 = 9;
   public static final int STYLEABLE_75_INDEX_10 = 10;
   public static final int STYLEABLE_75_INDEX_11 = 11;
   public static final int STYLEABLE_75_INDEX_12 = 12;
   public static final int STYLEABLE_75_INDEX_13 = 13;
   public static final int STYLEABLE_75_INDEX_14 = 14;
   public static final int STYLEABLE_75_INDEX_15 = 15;
   public static final int STYLEABLE_75_INDEX_16 = 16;
   /**
    * Follows INDEX_16 directly, so positions 17 and 18 are not named by any constant.
    */
   public static final int STYLEABLE_75_INDEX_19 = 19;
   public static final int STYLEABLE_75_INDEX_20 = 20;
   public static final int STYLEABLE_75_INDEX_21 = 21;
   /**
    * Four entries, all named; positions 2 and 3 hold 2130969806 and 2130969846.
    */
   public static final int[] STYLEABLE_76 = new int[]{16842766, 2130968814, 2130969806, 2130969846};
   public static final int STYLEABLE_76_INDEX_0 = 0;
   public static final int STYLEABLE_76_INDEX_1 = 1;
   public static final int STYLEABLE_76_INDEX_2 = 2;
   public static final int STYLEABLE_76_INDEX_3 = 3;
   /**
    * Eleven entries, positions 0 to 10. Constants exist for 1 to 5 and 7 to 10; position 0
    * (16843277) and position 6 (2130969629) have none. STYLEABLE_77_INDEX_10 selects 2130970233.
    */
   public static final int[] STYLEABLE_77 =
         new int[]{16843277, 2130968677, 2130969024, 2130969025, 2130969026, 2130969027, 2130969629, 2130969756,
            2130970231, 2130970232, 2130970233};
   public static final int STYLEABLE_77_INDEX_1 = 1;
   public static final int STYLEABLE_77_INDEX_2 = 2;
   public static final int STYLEABLE_77_INDEX_3 = 3;
   public static final int STYLEABLE_77_INDEX_4 = 4;
   public static final int STYLEABLE_77_INDEX_5 = 5;
   /**
    * Follows INDEX_5 directly, so position 6 has no named constant.
    */
   public static final int STYLEABLE_77_INDEX_7 = 7;
   public static final int STYLEABLE_77_INDEX_8 = 8;
   public static final int STYLEABLE_77_INDEX_9 = 9;
   public static final int STYLEABLE_77_INDEX_10 = 10;
   /**
    * Ten entries, four low and six high, with constants for all positions 0 to 9.
    */
   public static final int[] STYLEABLE_78 =
         new int[]{16843191, 16843192, 16843193, 16843194, 2130969319, 2130969331, 2130969332, 2130969339,
            2130969340, 2130969345};
   public static final int STYLEABLE_78_INDEX_0 = 0;
   public static final int STYLEABLE_78_INDEX_1 = 1;
   public static final int STYLEABLE_78_INDEX_2 = 2;
   public static final int STYLEABLE_78_INDEX_3 = 3;
   public static final int STYLEABLE_78_INDEX_4 = 4;
   public static final int STYLEABLE_78_INDEX_5 = 5;
   public static final int STYLEABLE_78_INDEX_6 = 6;
   public static final int STYLEABLE_78_INDEX_7 = 7;
   public static final int STYLEABLE_78_INDEX_8 = 8;
   public static final int STYLEABLE_78_INDEX_9 = 9;
   /**
    * Thirteen values with no index constants; the pair 2130969809 and 2130969817 sits at positions
    * 8 and 9.
    */
   public static final int[] STYLEABLE_79 =
         new int[]{16843237, 2130968791, 2130968816, 2130968818, 2130968819, 2130968820, 2130968821, 2130969772,
            2130969809, 2130969817, 2130969955, 2130969964, 2130969965};
   /**
    * Eleven entries with constants for 0 to 4 and 6 to 10; position 5, holding 2130968752, has
    * none. STYLEABLE_80_INDEX_10 selects 2130970200.
    */
   public static final int[] STYLEABLE_80 =
         new int[]{16843015, 2130968742, 2130968744, 2130968746, 2130968747, 2130968752, 2130968807, 2130968823,
            2130969127, 2130969134, 2130970200};
   public static final int STYLEABLE_80_INDEX_0 = 0;
   public static final int STYLEABLE_80_INDEX_1 = 1;
   public static final int STYLEABLE_80_INDEX_2 = 2;
   public static final int STYLEABLE_80_INDEX_3 = 3;
   public static final int STYLEABLE_80_INDEX_4 = 4;
   /**
    * Follows INDEX_4 directly, so position 5 is not named.
    */
   public static final int STYLEABLE_80_INDEX_6 = 6;
   public static final int STYLEABLE_80_INDEX_7 = 7;
   public static final int STYLEABLE_80_INDEX_8 = 8;
   public static final int STYLEABLE_80_INDEX_9 = 9;
   public static final int STYLEABLE_80_INDEX_10 = 10;
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_81 = new int[]{2130969956, 2130969957};
   /**
    * Five values and no index constants.
    */
   public static final int[] STYLEABLE_82 = new int[]{2130969051, 2130969056, 2130969057, 2130969059, 2130969358};
   /**
    * Two entries: 2130968752 and 2130970200, which are positions 5 and 10 in STYLEABLE_80.
    * STYLEABLE_83_INDEX_1 is 1, so using it on STYLEABLE_128, whose length is 1, would throw.
    */
   public static final int[] STYLEABLE_83 = new int[]{2130968752, 2130970200};
   public static final int STYLEABLE_83_INDEX_0 = 0;
   public static final int STYLEABLE_83_INDEX_1 = 1;
   /**
    * Just the pair 2130969809 and 2130969817, at positions 0 and 1. The same pair sits at 62 and
    * 63 in STYLEABLE_133 and at 29 and 30 in STYLEABLE_102, so these constants apply to this array
    * only.
    */
   public static final int[] STYLEABLE_84 = new int[]{2130969809, 2130969817};
   public static final int STYLEABLE_84_INDEX_0 = 0;
   public static final int STYLEABLE_84_INDEX_1 = 1;
   /**
    * Seven values and no index constants.
    */
   public static final int[] STYLEABLE_85 =
         new int[]{2130970109, 2130970110, 2130970111, 2130970112, 2130970168, 2130970169, 2130970170};
   /**
    * Three entries that differ from STYLEABLE_87 only in element 0: INDEX_0 here yields 16843958,
    * while STYLEABLE_87_INDEX_0 yields 16842804.
    */
   public static final int[] STYLEABLE_86 = new int[]{16843958, 16844159, 2130969457};
   public static final int STYLEABLE_86_INDEX_0 = 0;
   public static final int STYLEABLE_86_INDEX_1 = 1;
   public static final int STYLEABLE_86_INDEX_2 = 2;
   /**
    * Positions 1 and 2 match STYLEABLE_86 value for value, so INDEX_1 and INDEX_2 give the same
    * ids in both arrays.
    */
   public static final int[] STYLEABLE_87 = new int[]{16842804, 16844159, 2130969457};
   public static final int STYLEABLE_87_INDEX_0 = 0;
   public static final int STYLEABLE_87_INDEX_1 = 1;
   public static final int STYLEABLE_87_INDEX_2 = 2;
   /**
    * Three values, no index constants.
    */
   public static final int[] STYLEABLE_88 = new int[]{2130968677, 2130968859, 2130969350};
   /**
    * Five entries, all named by INDEX_0 to INDEX_4.
    */
   public static final int[] STYLEABLE_89 = new int[]{2130969483, 2130969485, 2130969622, 2130969974, 2130970134};
   public static final int STYLEABLE_89_INDEX_0 = 0;
   public static final int STYLEABLE_89_INDEX_1 = 1;
   public static final int STYLEABLE_89_INDEX_2 = 2;
   public static final int STYLEABLE_89_INDEX_3 = 3;
   public static final int STYLEABLE_89_INDEX_4 = 4;
   /**
    * Six low values and no index constants.
    */
   public static final int[] STYLEABLE_90 =
         new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
   /**
    * Twenty-three values, thirteen low and ten high, with no index constants.
    */
   public static final int[] STYLEABLE_91 =
         new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968601, 2130968621, 2130968623, 2130968642, 2130968956,
            2130969289, 2130969290, 2130969633, 2130969824, 2130970158};
   /**
    * Nine values with no index constants.
    */
   public static final int[] STYLEABLE_92 =
         new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969743, 2130969966};
   /**
    * Six values with no index constants.
    */
   public static final int[] STYLEABLE_93 =
         new int[]{2130969567, 2130969568, 2130969569, 2130969570, 2130969571, 2130969572};
   /**
    * Ten values with no index constants.
    */
   public static final int[] STYLEABLE_94 =
         new int[]{2130968646, 2130968649, 2130969079, 2130969612, 2130969614, 2130969666, 2130969748, 2130969749,
            2130969750, 2130970179};
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_95 = new int[]{2130969636, 2130969639};
   /**
    * Six values and no index constants.
    */
   public static final int[] STYLEABLE_96 =
         new int[]{2130968652, 2130969010, 2130969364, 2130969573, 2130969613, 2130969832};
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_97 = new int[]{2130969028, 2130969365};
   /**
    * Three values and no index constants.
    */
   public static final int[] STYLEABLE_98 = new int[]{2130970033, 2130970034, 2130970035};
   /**
    * Five values and no index constants.
    */
   public static final int[] STYLEABLE_99 = new int[]{16843093, 16843097, 16843173, 2130969493, 2130969809};
   /**
    * Sixteen high values with no index constants.
    */
   public static final int[] STYLEABLE_100 =
         new int[]{2130968624, 2130968677, 2130969105, 2130969317, 2130969318, 2130969323, 2130969324, 2130969328,
            2130969329, 2130969330, 2130969342, 2130969343, 2130969344, 2130969345, 2130969355, 2130969557};
   /**
    * Eight values; the pair 2130969809 and 2130969817 closes it at positions 6 and 7.
    */
   public static final int[] STYLEABLE_101 =
         new int[]{2130969245, 2130969326, 2130969559, 2130969650, 2130969655, 2130969657, 2130969809, 2130969817};
   /**
    * Thirty-six entries, positions 0 to 35. Constants exist for 1 to 28 and 31 to 35; position 0
    * (16842931) and positions 29 and 30 (2130969809 and 2130969817) have none.
    * STYLEABLE_102_INDEX_35 selects the last value, 2130970159.
    */
   public static final int[] STYLEABLE_102 =
         new int[]{16842931, 16842964, 16842973, 16843039, 2130968718, 2130969056, 2130969057, 2130969091,
            2130969105, 2130969245, 2130969318, 2130969320, 2130969322, 2130969323, 2130969324, 2130969325,
            2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337,
            2130969341, 2130969343, 2130969345, 2130969346, 2130969557, 2130969809, 2130969817, 2130969967,
            2130969968, 2130969969, 2130969970, 2130970159};
   public static final int STYLEABLE_102_INDEX_1 = 1;
   public static final int STYLEABLE_102_INDEX_2 = 2;
   public static final int STYLEABLE_102_INDEX_3 = 3;
   public static final int STYLEABLE_102_INDEX_4 = 4;
   public static final int STYLEABLE_102_INDEX_5 = 5;
   public static final int STYLEABLE_102_INDEX_6 = 6;
   public static final int STYLEABLE_102_INDEX_7 = 7;
   public static final int STYLEABLE_102_INDEX_8 = 8;
   public static final int STYLEABLE_102_INDEX_9 = 9;
   public static final int STYLEABLE_102_INDEX_10 = 10;
   public static final int STYLEABLE_102_INDEX_11 = 11;
   public static final int STYLEABLE_102_INDEX_12 = 12;
   public static final int STYLEABLE_102_INDEX_13 = 13;
   public static final int STYLEABLE_102_INDEX_14 = 14;
   public static final int STYLEABLE_102_INDEX_15 = 15;
   public static final int STYLEABLE_102_INDEX_16 = 16;
   public static final int STYLEABLE_102_INDEX_17 = 17;
   public static final int STYLEABLE_102_INDEX_18 = 18;
   public static final int STYLEABLE_102_INDEX_19 = 19;
   public static final int STYLEABLE_102_INDEX_20 = 20;
   public static final int STYLEABLE_102_INDEX_21 = 21;
   public static final int STYLEABLE_102_INDEX_22 = 22;
   public static final int STYLEABLE_102_INDEX_23 = 23;
   public static final int STYLEABLE_102_INDEX_24 = 24;
   public static final int STYLEABLE_102_INDEX_25 = 25;
   public static final int STYLEABLE_102_INDEX_26 = 26;
   public static final int STYLEABLE_102_INDEX_27 = 27;
   public static final int STYLEABLE_102_INDEX_28 = 28;
   /**
    * Follows INDEX_28 directly, leaving positions 29 and 30 unnamed.
    */
   public static final int STYLEABLE_102_INDEX_31 = 31;
   public static final int STYLEABLE_102_INDEX_32 = 32;
   public static final int STYLEABLE_102_INDEX_33 = 33;
   public static final int STYLEABLE_102_INDEX_34 = 34;
   public static final int STYLEABLE_102_INDEX_35 = 35;
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_103 = new int[]{2130968855, 2130970032};
   /**
    * Nineteen high values with no index constants.
    */
   public static final int[] STYLEABLE_104 =
         new int[]{2130968658, 2130969076, 2130969077, 2130969078, 2130969456, 2130969544, 2130969554, 2130969618,
            2130969627, 2130969641, 2130969773, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941,
            2130970160, 2130970161, 2130970162};
   /**
    * Three values and no index constants.
    */
   public static final int[] STYLEABLE_105 = new int[]{16843126, 16843465, 2130969647};
   /**
    * One value; only position 0 is valid.
    */
   public static final int[] STYLEABLE_106 = new int[]{2130969952};
   /**
    * Five values and no index constants.
    */
   public static final int[] STYLEABLE_107 = new int[]{16842972, 16843551, 2130969410, 2130969613, 2130970211};
   /**
    * One entry, 2130969525, which is element 1 in STYLEABLE_34 but element 0 here.
    */
   public static final int[] STYLEABLE_108 = new int[]{2130969525};
   public static final int STYLEABLE_108_INDEX_0 = 0;
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_109 = new int[]{2130969564, 2130970203};
   /**
    * Two values and no index constants.
    */
   public static final int[] STYLEABLE_110 = new int[]{2130969649, 2130969656};
   /**
    * Twelve entries, but only INDEX_0 is declared; it selects 16842948. Positions 1 to 11 are
    * reachable only by literal index.
    */
   public static final int[] STYLEABLE_111 =
         new int[]{16842948, 16842987, 16842993, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174,
            2130969366, 2130969771, 2130969928, 2130969943};
   public static final int STYLEABLE_111_INDEX_0 = 0;
   /**
    * One entry; its constant is 0, the only valid position.
    */
   public static final int[] STYLEABLE_112 = new int[]{2130969311};
   public static final int STYLEABLE_112_INDEX_0 = 0;
   /**
    * One entry; its constant is 0, the only valid position.
    */
   public static final int[] STYLEABLE_113 = new int[]{2130968707};
   public static final int STYLEABLE_113_INDEX_0 = 0;
   /**
    * Thirteen values with no index constants.
    */
   public static final int[] STYLEABLE_114 =
         new int[]{16842804, 16843087, 16843088, 2130968677, 2130969029, 2130969031, 2130969105, 2130969235,
            2130969253, 2130969622, 2130969964, 2130969965, 2130970132};
   /**
    * Twenty-nine values with no index constants.
    */
   public static final int[] STYLEABLE_115 =
         new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968647, 2130968648,
            2130968660, 2130968667, 2130968677, 2130968861, 2130968945, 2130969030, 2130969241, 2130969245,
            2130969253, 2130969291, 2130969363, 2130969751, 2130969752, 2130969794, 2130969795, 2130969796,
            2130969972, 2130969981, 2130970199, 2130970212};
   /**
    * Ten entries, all named by INDEX_0 to INDEX_9; INDEX_9 selects 2130968985.
    */
   public static final int[] STYLEABLE_116 =
         new int[]{2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968981, 2130968982, 2130968983,
            2130968984, 2130968985};
   public static final int STYLEABLE_116_INDEX_0 = 0;
   public static final int STYLEABLE_116_INDEX_1 = 1;
   public static final int STYLEABLE_116_INDEX_2 = 2;
   public static final int STYLEABLE_116_INDEX_3 = 3;
   public static final int STYLEABLE_116_INDEX_4 = 4;
   public static final int STYLEABLE_116_INDEX_5 = 5;
   public static final int STYLEABLE_116_INDEX_6 = 6;
   public static final int STYLEABLE_116_INDEX_7 = 7;
   public static final int STYLEABLE_116_INDEX_8 = 8;
   public static final int STYLEABLE_116_INDEX_9 = 9;
   /**
    * Eleven entries with constants for 0 to 6 and 9 to 10; positions 7 and 8, which hold
    * 2130969809 and 2130969817, have none. INDEX_10 selects 2130969965.
    */
   public static final int[] STYLEABLE_117 =
         new int[]{2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130969809,
            2130969817, 2130969964, 2130969965};
   public static final int STYLEABLE_117_INDEX_0 = 0;
   public static final int STYLEABLE_117_INDEX_1 = 1;
   public static final int STYLEABLE_117_INDEX_2 = 2;
   public static final int STYLEABLE_117_INDEX_3 = 3;
   public static final int STYLEABLE_117_INDEX_4 = 4;
   public static final int STYLEABLE_117_INDEX_5 = 5;
   public static final int STYLEABLE_117_INDEX_6 = 6;
   /**
    * Follows INDEX_6 directly, so positions 7 and 8 are not named.
    */
   public static final int STYLEABLE_117_INDEX_9 = 9;
   public static final int STYLEABLE_117_INDEX_10 = 10;
   /**
    * Eight entries with constants only for positions 2 to 6. Position 6 holds 2130969809 and
    * position 7 holds 2130969817, which has no constant; positions 0 and 1 have none either.
    */
   public static final int[] STYLEABLE_118 =
         new int[]{16843039, 16843040, 16843840, 2130968677, 2130968702, 2130968974, 2130969809, 2130969817};
   public static final int STYLEABLE_118_INDEX_2 = 2;
   public static final int STYLEABLE_118_INDEX_3 = 3;
   public static final int STYLEABLE_118_INDEX_4 = 4;
   public static final int STYLEABLE_118_INDEX_5 = 5;
   public static final int STYLEABLE_118_INDEX_6 = 6;
   /**
    * Thirty values with no index constants.
    */
   public static final int[] STYLEABLE_119 =
         new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969243, 2130969244, 2130969353, 2130969354,
            2130969565, 2130970106, 2130970107, 2130970108, 2130970113, 2130970114, 2130970115, 2130970119,
            2130970120, 2130970121, 2130970122, 2130970123, 2130970127, 2130970128, 2130970129, 2130970164,
            2130970165, 2130970166, 2130970171, 2130970172, 2130970173};
   /**
    * Three values and no index constants.
    */
   public static final int[] STYLEABLE_120 = new int[]{2130969849, 2130969850, 2130969851};
   /**
    * Ten entries with constants for all positions 0 to 9; here the pair 2130969809 and 2130969817
    * sits at 8 and 9 and both are named.
    */
   public static final int[] STYLEABLE_121 =
         new int[]{16843039, 2130968622, 2130968650, 2130968674, 2130968677, 2130968678, 2130969105, 2130969545,
            2130969809, 2130969817};
   public static final int STYLEABLE_121_INDEX_0 = 0;
   public static final int STYLEABLE_121_INDEX_1 = 1;
   public static final int STYLEABLE_121_INDEX_2 = 2;
   public static final int STYLEABLE_121_INDEX_3 = 3;
   public static final int STYLEABLE_121_INDEX_4 = 4;
   public static final int STYLEABLE_121_INDEX_5 = 5;
   public static final int STYLEABLE_121_INDEX_6 = 6;
   public static final int STYLEABLE_121_INDEX_7 = 7;
   public static final int STYLEABLE_121_INDEX_8 = 8;
   public static final int STYLEABLE_121_INDEX_9 = 9;
   /**
    * Five values and no index constants.
    */
   public static final int[] STYLEABLE_122 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969726};
   /**
    * Two values; 2130968953 is element 1 here and element 0 of STYLEABLE_139.
    */
   public static final int[] STYLEABLE_123 = new int[]{16842960, 2130968953};
   /**
    * Same six values in the same order as STYLEABLE_8, in a separate array instance.
    */
   public static final int[] STYLEABLE_124 =
         new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   /**
    * One value, 16843161, also found in STYLEABLE_9 and STYLEABLE_10.
    */
   public static final int[] STYLEABLE_125 = new int[]{16843161};
   /**
    * One value with no index constant.
    */
   public static final int[] STYLEABLE_126 = new int[]{2130969032};
   /**
    * Fourteen values with no index constants.
    */
   public static final int[] STYLEABLE_127 =
         new int[]{16843044, 16843045, 16843074, 2130969834, 2130969936, 2130969995, 2130969996, 2130970000,
            2130970116, 2130970117, 2130970118, 2130970163, 2130970175, 2130970176};
   /**
    * One value, 2130970200, the last element of STYLEABLE_80 and element 1 of STYLEABLE_83.
    */
   public static final int[] STYLEABLE_128 = new int[]{2130970200};
   /**
    * Three low values and no index constants.
    */
   public static final int[] STYLEABLE_129 = new int[]{16842754, 16842994, 16843087};
   /**
    * Twenty-seven entries, all named by INDEX_0 to INDEX_26. STYLEABLE_130_INDEX_26 selects
    * 2130970031, and index 27 would throw.
    */
   public static final int[] STYLEABLE_130 =
         new int[]{2130970003, 2130970004, 2130970005, 2130970006, 2130970007, 2130970008, 2130970009, 2130970010,
            2130970011, 2130970012, 2130970013, 2130970014, 2130970015, 2130970016, 2130970017, 2130970018,
            2130970019, 2130970020, 2130970021, 2130970022, 2130970023, 2130970024, 2130970026, 2130970027,
            2130970029, 2130970030, 2130970031};
   public static final int STYLEABLE_130_INDEX_0 = 0;
   public static final int STYLEABLE_130_INDEX_1 = 1;
   public static final int STYLEABLE_130_INDEX_2 = 2;
   public static final int STYLEABLE_130_INDEX_3 = 3;
   public static final int STYLEABLE_130_INDEX_4 = 4;
   public static final int STYLEABLE_130_INDEX_5 = 5;
   public static final int STYLEABLE_130_INDEX_6 = 6;
   public static final int STYLEABLE_130_INDEX_7 = 7;
   public static final int STYLEABLE_130_INDEX_8 = 8;
   public static final int STYLEABLE_130_INDEX_9 = 9;
   public static final int STYLEABLE_130_INDEX_10 = 10;
   public static final int STYLEABLE_130_INDEX_11 = 11;
   public static final int STYLEABLE_130_INDEX_12 = 12;
   public static final int STYLEABLE_130_INDEX_13 = 13;
   public static final int STYLEABLE_130_INDEX_14 = 14;
   public static final int STYLEABLE_130_INDEX_15 = 15;
   public static final int STYLEABLE_130_INDEX_16 = 16;
   public static final int STYLEABLE_130_INDEX_17 = 17;
   public static final int STYLEABLE_130_INDEX_18 = 18;
   public static final int STYLEABLE_130_INDEX_19 = 19;
   public static final int STYLEABLE_130_INDEX_20 = 20;
   public static final int STYLEABLE_130_INDEX_21 = 21;
   public static final int STYLEABLE_130_INDEX_22 = 22;
   public static final int STYLEABLE_130_INDEX_23 = 23;
   public static final int STYLEABLE_130_INDEX_24 = 24;
   public static final int STYLEABLE_130_INDEX_25 = 25;
   public static final int STYLEABLE_130_INDEX_26 = 26;
   /**
    * Sixteen entries with constants for 0 to 10, 12 and 14. Positions 11 (16844165), 13
    * (2130969232) and 15 (2130970094) have none, so INDEX_14 selects 2130970036.
    */
   public static final int[] STYLEABLE_131 =
         new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969222, 2130969232, 2130970036, 2130970094};
   public static final int STYLEABLE_131_INDEX_0 = 0;
   public static final int STYLEABLE_131_INDEX_1 = 1;
   public static final int STYLEABLE_131_INDEX_2 = 2;
   public static final int STYLEABLE_131_INDEX_3 = 3;
   public static final int STYLEABLE_131_INDEX_4 = 4;
   public static final int STYLEABLE_131_INDEX_5 = 5;
   public static final int STYLEABLE_131_INDEX_6 = 6;
   public static final int STYLEABLE_131_INDEX_7 = 7;
   public static final int STYLEABLE_131_INDEX_8 = 8;
   public static final int STYLEABLE_131_INDEX_9 = 9;
   public static final int STYLEABLE_131_INDEX_10 = 10;
   public static final int STYLEABLE_131_INDEX_12 = 12;
   public static final int STYLEABLE_131_INDEX_14 = 14;
   /**
    * One entry; its constant is 0, the only valid position.
    */
   public static final int[] STYLEABLE_132 = new int[]{2130970089};
   public static final int STYLEABLE_132_INDEX_0 = 0;
   /**
    * Seventy-four entries, positions 0 to 73. Constants cover 0 to 61 and 64 to 73; positions 62
    * and 63, holding 2130969809 and 2130969817, have none. STYLEABLE_133_INDEX_73 selects the last
    * value, 2130969980.
    */
   public static final int[] STYLEABLE_133 =
         new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968723, 2130968724,
            2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732,
            2130968733, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130969011,
            2130969012, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120,
            2130969121, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969135,
            2130969136, 2130969139, 2130969247, 2130969248, 2130969249, 2130969250, 2130969256, 2130969257,
            2130969258, 2130969259, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969676,
            2130969677, 2130969678, 2130969740, 2130969741, 2130969742, 2130969809, 2130969817, 2130969945,
            2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951, 2130969978, 2130969979,
            2130969980};
   public static final int STYLEABLE_133_INDEX_0 = 0;
   public static final int STYLEABLE_133_INDEX_1 = 1;
   public static final int STYLEABLE_133_INDEX_2 = 2;
   public static final int STYLEABLE_133_INDEX_3 = 3;
   public static final int STYLEABLE_133_INDEX_4 = 4;
   public static final int STYLEABLE_133_INDEX_5 = 5;
   public static final int STYLEABLE_133_INDEX_6 = 6;
   public static final int STYLEABLE_133_INDEX_7 = 7;
   public static final int STYLEABLE_133_INDEX_8 = 8;
   public static final int STYLEABLE_133_INDEX_9 = 9;
   public static final int STYLEABLE_133_INDEX_10 = 10;
   public static final int STYLEABLE_133_INDEX_11 = 11;
   public static final int STYLEABLE_133_INDEX_12 = 12;
   public static final int STYLEABLE_133_INDEX_13 = 13;
   public static final int STYLEABLE_133_INDEX_14 = 14;
   public static final int STYLEABLE_133_INDEX_15 = 15;
   public static final int STYLEABLE_133_INDEX_16 = 16;
   public static final int STYLEABLE_133_INDEX_17 = 17;
   public static final int STYLEABLE_133_INDEX_18 = 18;
   public static final int STYLEABLE_133_INDEX_19 = 19;
   public static final int STYLEABLE_133_INDEX_20 = 20;
   public static final int STYLEABLE_133_INDEX_21 = 21;
   public static final int STYLEABLE_133_INDEX_22 = 22;
   public static final int STYLEABLE_133_INDEX_23 = 23;
   public static final int STYLEABLE_133_INDEX_24 = 24;
   public static final int STYLEABLE_133_INDEX_25 = 25;
   public static final int STYLEABLE_133_INDEX_26 = 26;
   public static final int STYLEABLE_133_INDEX_27 = 27;
   public static final int STYLEABLE_133_INDEX_28 = 28;
   public static final int STYLEABLE_133_INDEX_29 = 29;
   public static final int STYLEABLE_133_INDEX_30 = 30;
   public static final int STYLEABLE_133_INDEX_31 = 31;
   public static final int STYLEABLE_133_INDEX_32 = 32;
   public static final int STYLEABLE_133_INDEX_33 = 33;
   public static final int STYLEABLE_133_INDEX_34 = 34;
   public static final int STYLEABLE_133_INDEX_35 = 35;
   public static final int STYLEABLE_133_INDEX_36 = 36;
   public static final int STYLEABLE_133_INDEX_37 = 37;
   public static final int STYLEABLE_133_INDEX_38 = 38;
   public static final int STYLEABLE_133_INDEX_39 = 39;
   public static final int STYLEABLE_133_INDEX_40 = 40;
   public static final int STYLEABLE_133_INDEX_41 = 41;
   public static final int STYLEABLE_133_INDEX_42 = 42;
   public static final int STYLEABLE_133_INDEX_43 = 43;
   public static final int STYLEABLE_133_INDEX_44 = 44;
   public static final int STYLEABLE_133_INDEX_45 = 45;
   public static final int STYLEABLE_133_INDEX_46 = 46;
   public static final int STYLEABLE_133_INDEX_47 = 47;
   public static final int STYLEABLE_133_INDEX_48 = 48;
   public static final int STYLEABLE_133_INDEX_49 = 49;
   public static final int STYLEABLE_133_INDEX_50 = 50;
   public static final int STYLEABLE_133_INDEX_51 = 51;
   public static final int STYLEABLE_133_INDEX_52 = 52;
   public static final int STYLEABLE_133_INDEX_53 = 53;
   public static final int STYLEABLE_133_INDEX_54 = 54;
   public static final int STYLEABLE_133_INDEX_55 = 55;
   public static final int STYLEABLE_133_INDEX_56 = 56;
   public static final int STYLEABLE_133_INDEX_57 = 57;
   public static final int STYLEABLE_133_INDEX_58 = 58;
   public static final int STYLEABLE_133_INDEX_59 = 59;
   public static final int STYLEABLE_133_INDEX_60 = 60;
   public static final int STYLEABLE_133_INDEX_61 = 61;
   /**
    * Follows INDEX_61 directly, leaving positions 62 and 63 without named constants.
    */
   public static final int STYLEABLE_133_INDEX_64 = 64;
   public static final int STYLEABLE_133_INDEX_65 = 65;
   public static final int STYLEABLE_133_INDEX_66 = 66;
   public static final int STYLEABLE_133_INDEX_67 = 67;
   public static final int STYLEABLE_133_INDEX_68 = 68;
   public static final int STYLEABLE_133_INDEX_69 = 69;
   public static final int STYLEABLE_133_INDEX_70 = 70;
   public static final int STYLEABLE_133_INDEX_71 = 71;
   public static final int STYLEABLE_133_INDEX_72 = 72;
   public static final int STYLEABLE_133_INDEX_73 = 73;
   /**
    * Three entries, all named; INDEX_0 selects 16842804.
    */
   public static final int[] STYLEABLE_134 = new int[]{16842804, 2130969122, 2130969123};
   public static final int STYLEABLE_134_INDEX_0 = 0;
   public static final int STYLEABLE_134_INDEX_1 = 1;
   public static final int STYLEABLE_134_INDEX_2 = 2;
   /**
    * Thirty values with no index constants.
    */
   public static final int[] STYLEABLE_135 =
         new int[]{16842927, 16843072, 2130968743, 2130968869, 2130968870, 2130968957, 2130968958, 2130968959,
            2130968960, 2130968961, 2130968962, 2130969482, 2130969484, 2130969546, 2130969557, 2130969620,
            2130969621, 2130969726, 2130969973, 2130969975, 2130969976, 2130970133, 2130970137, 2130970138,
            2130970139, 2130970140, 2130970141, 2130970142, 2130970144, 2130970145};
   /**
    * Nine values and no index constants.
    */
   public static final int[] STYLEABLE_136 =
         new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968677, 2130969830};
   /**
    * Twelve values: a run of nine consecutive low ids, two more low ids, then 2130970177.
    */
   public static final int[] STYLEABLE_137 =
         new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130970177};
   /**
    * Eleven values and no index constants.
    */
   public static final int[] STYLEABLE_138 =
         new int[]{16842960, 2130968666, 2130968949, 2130968950, 2130969099, 2130969365, 2130969610, 2130969666,
            2130969944, 2130970178, 2130970180};
   /**
    * Five values and no index constants.
    */
   public static final int[] STYLEABLE_139 = new int[]{2130968953, 2130969765, 2130969766, 2130969767, 2130969768};
   /**
    * Five values and no index constants.
    */
   public static final int[] STYLEABLE_140 = new int[]{16842752, 16842970, 2130969651, 2130969654, 2130970104};
   /**
    * Three values and no index constants.
    */
   public static final int[] STYLEABLE_141 = new int[]{16842964, 2130968677, 2130968678};
   /**
    * One value, 16842948, also the first element of STYLEABLE_39, STYLEABLE_40 and STYLEABLE_42.
    */
   public static final int[] STYLEABLE_142 = new int[]{16842948};
   /**
    * Three low values with no index constants; this is the last table in the class.
    */
   public static final int[] STYLEABLE_143 = new int[]{16842960, 16842994, 16842995};
}
