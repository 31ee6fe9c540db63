/*
 * Holds fixed tables of int ids in named static arrays, plus int index constants that each pick
 * one position inside an array. Nothing here computes anything: a caller reads an id by indexing
 * an array with a constant, so STYLEABLE_G1 read at 3 yields 2130969385. The code does not record
 * which constant belongs to which array. That pairing lives only at the call sites, and a constant
 * is valid only against an array with more entries than its value. All state is static and is set
 * once when the class is initialized, so there is no call order to respect.
 */
package app.styles;

/**
 * Styleable attribute id arrays and the attribute indices into them.
 */
public abstract class StyleableIds {
    /**
     * These six are declared without initializers, so the static block below must assign each
     * exactly once; Java rejects the class if any of them is left unassigned or assigned twice.
     * Every array in this class lists its ids in ascending numeric order.
     */
    public static final int[] STYLEABLE_A5;
    public static final int[] STYLEABLE_B5;
    public static final int[] STYLEABLE_G1;
    public static final int[] STYLEABLE_G3;
    public static final int[] STYLEABLE_N5;
    public static final int[] STYLEABLE_w4;

    static {
        // The static block runs once, when the class is initialized, in textual order with the
        // inline array initializers further down. None of those initializers reads these six, so
        // the order does not change any result. A5 has 11 entries, so valid indices are 0 to 10,
        // and 2130969629 sits at index 7.
        STYLEABLE_A5 = new int[]{2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130969629, 2130969640, 2130969711, 2130969712};
        // B5 has 8 entries (indices 0 to 7), and its first five match the first five of
        // STYLEABLE_I. The shared id 2130969629 sits at index 6 here but at index 7 in A5, so one
        // index constant cannot serve both arrays for the same id.
        STYLEABLE_B5 = new int[]{16843039, 16843040, 16843840, 2130968658, 2130968684, 2130968947, 2130969629, 2130969640};
        // G1 has 5 entries (indices 0 to 4), and its last four equal the first four of
        // STYLEABLE_M1. Constants address positions, not ids. If a new id were inserted before
        // 2130969384, index 2 would read the new id and every later index would shift by one.
        STYLEABLE_G1 = new int[]{2130968658, 2130969382, 2130969384, 2130969385, 2130969386};
        // G3 has 5 entries, so only indices 0 to 4 are valid against it.
        STYLEABLE_G3 = new int[]{2130968998, 2130969000, 2130969001, 2130969003, 2130969273};
        // N5 has 17 entries (indices 0 to 16); 2130969711 and 2130969712 sit at indices 13 and 14
        // here and at 9 and 10 in A5.
        STYLEABLE_N5 = new int[]{16842804, 16843039, 16843087, 16843088, 2130968658, 2130968986, 2130968988, 2130969031, 2130969159, 2130969176, 2130969351, 2130969352, 2130969525, 2130969711, 2130969712, 2130969825, 2130969877};
        // w4 has 38 entries, so valid indices run from 0 to 37. Indexing it with any constant of
        // 38 or more throws ArrayIndexOutOfBoundsException.
        STYLEABLE_w4 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968701, 2130969000, 2130969001, 2130969021, 2130969031, 2130969045, 2130969167, 2130969230, 2130969233, 2130969236, 2130969237, 2130969238, 2130969239, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969255, 2130969257, 2130969259, 2130969260, 2130969455, 2130969629, 2130969640, 2130969697, 2130969714, 2130969715, 2130969716, 2130969717, 2130969903};
    }

    /**
     * Each ATTR_ constant is a static final int with a constant initializer, so javac copies its
     * value into every class that reads it. Editing a value here changes nothing in other classes
     * until they are recompiled as well. Every constant lies between 0 and 74.
     */
    public static final int ATTR_A = 10;
    public static final int ATTR_A0 = 17;
    public static final int ATTR_A1 = 11;
    public static final int ATTR_A2 = 22;
    public static final int ATTR_A3 = 6;
    public static final int ATTR_A4 = 4;
    public static final int ATTR_A6 = 24;
    public static final int ATTR_A7 = 2;

    public static final int ATTR_B = 11;
    public static final int ATTR_B0 = 18;
    public static final int ATTR_B1 = 12;
    public static final int ATTR_B2 = 23;
    public static final int ATTR_B3 = 7;
    public static final int ATTR_B4 = 5;
    public static final int ATTR_B6 = 25;

    public static final int ATTR_C = 12;
    public static final int ATTR_C0 = 19;
    public static final int ATTR_C1 = 15;
    public static final int ATTR_C3 = 8;
    public static final int ATTR_C4 = 6;
    public static final int ATTR_C5 = 2;
    public static final int ATTR_C6 = 26;

    public static final int ATTR_D = 13;
    public static final int ATTR_D0 = 20;
    public static final int ATTR_D1 = 16;
    /**
     * A value of 0 reads the first slot, and that works against any array in this class because
     * none of them is empty.
     */
    public static final int ATTR_D2 = 0;
    public static final int ATTR_D3 = 9;
    public static final int ATTR_D4 = 7;
    public static final int ATTR_D5 = 3;
    public static final int ATTR_D6 = 27;

    public static final int ATTR_E = 14;
    public static final int ATTR_E0 = 21;
    public static final int ATTR_E2 = 1;
    public static final int ATTR_E3 = 10;
    public static final int ATTR_E4 = 8;
    public static final int ATTR_E5 = 4;
    public static final int ATTR_E6 = 28;

    public static final int ATTR_F = 15;
    public static final int ATTR_F0 = 22;
    public static final int ATTR_F1 = 0;
    public static final int ATTR_F2 = 2;
    public static final int ATTR_F4 = 9;
    public static final int ATTR_F5 = 5;
    public static final int ATTR_F6 = 29;

    public static final int ATTR_G0 = 23;
    public static final int ATTR_G2 = 3;
    public static final int ATTR_G4 = 10;
    public static final int ATTR_G5 = 6;
    public static final int ATTR_G6 = 30;

    public static final int ATTR_H0 = 24;
    public static final int ATTR_H2 = 4;
    public static final int ATTR_H3 = 0;
    public static final int ATTR_H4 = 11;
    public static final int ATTR_H6 = 31;

    public static final int ATTR_I0 = 25;
    public static final int ATTR_I2 = 5;
    public static final int ATTR_I3 = 1;
    public static final int ATTR_I4 = 12;
    public static final int ATTR_I6 = 32;

    /**
     * Many constants share a value: ATTR_J and ATTR_J1 are both 0, and so are several others. As
     * integers they are interchangeable; the array they are used with decides which id comes back.
     */
    public static final int ATTR_J = 0;
    public static final int ATTR_J0 = 26;
    public static final int ATTR_J1 = 0;
    public static final int ATTR_J3 = 2;
    public static final int ATTR_J4 = 13;
    public static final int ATTR_J6 = 33;

    public static final int ATTR_K = 1;
    public static final int ATTR_K0 = 27;
    public static final int ATTR_K1 = 1;
    public static final int ATTR_K2 = 0;
    public static final int ATTR_K3 = 3;
    public static final int ATTR_K4 = 14;
    public static final int ATTR_K5 = 0;
    public static final int ATTR_K6 = 34;

    public static final int ATTR_L = 2;
    public static final int ATTR_L0 = 28;
    public static final int ATTR_L1 = 2;
    public static final int ATTR_L2 = 2;
    public static final int ATTR_L4 = 15;
    public static final int ATTR_L5 = 1;
    public static final int ATTR_L6 = 35;

    public static final int ATTR_M = 3;
    public static final int ATTR_M0 = 29;
    public static final int ATTR_M2 = 4;
    public static final int ATTR_M3 = 0;
    public static final int ATTR_M4 = 16;
    public static final int ATTR_M5 = 2;
    public static final int ATTR_M6 = 36;

    public static final int ATTR_N = 4;
    public static final int ATTR_N0 = 30;
    public static final int ATTR_N2 = 7;
    public static final int ATTR_N3 = 1;
    public static final int ATTR_N4 = 17;
    public static final int ATTR_N5 = 3;
    public static final int ATTR_N6 = 37;

    public static final int ATTR_O = 5;
    public static final int ATTR_O0 = 31;
    public static final int ATTR_O1 = 0;
    public static final int ATTR_O4 = 18;
    public static final int ATTR_O5 = 4;
    public static final int ATTR_O6 = 38;

    public static final int ATTR_P = 6;
    public static final int ATTR_P0 = 32;
    public static final int ATTR_P1 = 1;
    public static final int ATTR_P2 = 1;
    public static final int ATTR_P3 = 0;
    public static final int ATTR_P4 = 19;
    public static final int ATTR_P5 = 5;
    public static final int ATTR_P6 = 39;

    public static final int ATTR_Q = 7;
    public static final int ATTR_Q0 = 33;
    public static final int ATTR_Q1 = 2;
    public static final int ATTR_Q2 = 2;
    public static final int ATTR_Q3 = 1;
    public static final int ATTR_Q4 = 20;
    public static final int ATTR_Q5 = 6;
    public static final int ATTR_Q6 = 40;

    public static final int ATTR_R = 8;
    public static final int ATTR_R0 = 34;
    public static final int ATTR_R1 = 3;
    public static final int ATTR_R2 = 3;
    public static final int ATTR_R4 = 21;
    public static final int ATTR_R5 = 7;
    public static final int ATTR_R6 = 41;

    public static final int ATTR_S = 9;
    public static final int ATTR_S0 = 35;
    public static final int ATTR_S1 = 4;
    public static final int ATTR_S2 = 4;
    public static final int ATTR_S3 = 0;
    public static final int ATTR_S4 = 22;
    public static final int ATTR_S5 = 8;
    /**
     * From ATTR_S6 (42) through ATTR_Z6 (49), the values exceed the last index of STYLEABLE_j0
     * (41). Of the arrays here, only STYLEABLE_b6 is long enough to be indexed with them.
     */
    public static final int ATTR_S6 = 42;

    public static final int ATTR_T = 10;
    public static final int ATTR_T0 = 36;
    public static final int ATTR_T2 = 5;
    public static final int ATTR_T3 = 1;
    public static final int ATTR_T4 = 23;
    public static final int ATTR_T5 = 9;
    public static final int ATTR_T6 = 43;

    public static final int ATTR_U = 11;
    public static final int ATTR_U0 = 37;
    public static final int ATTR_U2 = 7;
    public static final int ATTR_U4 = 24;
    public static final int ATTR_U6 = 44;

    public static final int ATTR_V = 12;
    /**
     * ATTR_U0 is 37 and ATTR_V0 is 39, so no constant in this run holds 38.
     */
    public static final int ATTR_V0 = 39;
    public static final int ATTR_V2 = 8;
    public static final int ATTR_V3 = 0;
    public static final int ATTR_V4 = 25;
    public static final int ATTR_V5 = 0;
    public static final int ATTR_V6 = 45;

    public static final int ATTR_W = 13;
    public static final int ATTR_W0 = 40;
    public static final int ATTR_W2 = 9;
    public static final int ATTR_W3 = 1;
    public static final int ATTR_W4 = 26;
    public static final int ATTR_W6 = 46;

    public static final int ATTR_X = 14;
    public static final int ATTR_X0 = 41;
    public static final int ATTR_X1 = 0;
    public static final int ATTR_X2 = 10;
    public static final int ATTR_X3 = 2;
    public static final int ATTR_X4 = 27;
    public static final int ATTR_X6 = 47;

    public static final int ATTR_Y = 15;
    public static final int ATTR_Y1 = 1;
    public static final int ATTR_Y3 = 3;
    public static final int ATTR_Y4 = 28;
    public static final int ATTR_Y6 = 48;

    public static final int ATTR_Z = 16;
    public static final int ATTR_Z1 = 2;
    public static final int ATTR_Z2 = 0;
    public static final int ATTR_Z3 = 4;
    public static final int ATTR_Z4 = 29;
    public static final int ATTR_Z6 = 49;

    public static final int ATTR_a0 = 17;
    public static final int ATTR_a2 = 3;
    public static final int ATTR_a3 = 1;
    public static final int ATTR_a4 = 5;
    public static final int ATTR_a5 = 32;
    public static final int ATTR_a6 = 0;
    /**
     * ATTR_a7 through ATTR_w7 run from 50 to 74. Like every value above 41, each fits only
     * STYLEABLE_b6.
     */
    public static final int ATTR_a7 = 50;

    public static final int ATTR_b = 0;
    public static final int ATTR_b0 = 18;
    public static final int ATTR_b1 = 0;
    public static final int ATTR_b2 = 4;
    public static final int ATTR_b3 = 2;
    public static final int ATTR_b4 = 6;
    public static final int ATTR_b5 = 33;
    public static final int ATTR_b7 = 51;

    public static final int ATTR_c = 1;
    public static final int ATTR_c0 = 19;
    public static final int ATTR_c1 = 1;
    public static final int ATTR_c2 = 5;
    public static final int ATTR_c3 = 3;
    public static final int ATTR_c5 = 34;
    public static final int ATTR_c6 = 0;
    public static final int ATTR_c7 = 52;

    public static final int ATTR_d = 2;
    public static final int ATTR_d0 = 20;
    public static final int ATTR_d2 = 6;
    public static final int ATTR_d3 = 4;
    public static final int ATTR_d4 = 0;
    public static final int ATTR_d5 = 35;
    public static final int ATTR_d6 = 1;
    public static final int ATTR_d7 = 53;

    public static final int ATTR_e = 3;
    public static final int ATTR_e0 = 21;
    public static final int ATTR_e1 = 0;
    public static final int ATTR_e3 = 5;
    public static final int ATTR_e4 = 1;
    public static final int ATTR_e5 = 36;
    public static final int ATTR_e6 = 2;
    public static final int ATTR_e7 = 54;

    public static final int ATTR_f = 4;
    public static final int ATTR_f0 = 22;
    public static final int ATTR_f1 = 1;
    public static final int ATTR_f2 = 0;
    public static final int ATTR_f3 = 6;
    public static final int ATTR_f4 = 2;
    public static final int ATTR_f5 = 37;
    public static final int ATTR_f6 = 3;
    public static final int ATTR_f7 = 55;

    public static final int ATTR_g = 5;
    public static final int ATTR_g0 = 24;
    public static final int ATTR_g1 = 2;
    public static final int ATTR_g2 = 1;
    public static final int ATTR_g3 = 7;
    public static final int ATTR_g4 = 3;
    public static final int ATTR_g6 = 4;
    public static final int ATTR_g7 = 56;

    public static final int ATTR_h = 6;
    public static final int ATTR_h2 = 2;
    public static final int ATTR_h3 = 8;
    public static final int ATTR_h4 = 4;
    public static final int ATTR_h5 = 0;
    public static final int ATTR_h6 = 5;
    public static final int ATTR_h7 = 57;

    public static final int ATTR_i = 7;
    public static final int ATTR_i0 = 0;
    public static final int ATTR_i2 = 3;
    public static final int ATTR_i3 = 9;
    public static final int ATTR_i6 = 6;
    public static final int ATTR_i7 = 58;

    public static final int ATTR_j = 8;
    public static final int ATTR_j2 = 4;
    public static final int ATTR_j4 = 0;
    public static final int ATTR_j6 = 7;
    public static final int ATTR_j7 = 59;

    public static final int ATTR_k0 = 0;
    public static final int ATTR_k2 = 5;
    public static final int ATTR_k3 = 0;
    public static final int ATTR_k4 = 1;
    public static final int ATTR_k5 = 0;
    public static final int ATTR_k6 = 8;
    public static final int ATTR_k7 = 60;

    public static final int ATTR_l0 = 1;
    public static final int ATTR_l2 = 6;
    public static final int ATTR_l3 = 1;
    public static final int ATTR_l4 = 2;
    public static final int ATTR_l6 = 9;
    public static final int ATTR_l7 = 61;

    public static final int ATTR_m = 0;
    public static final int ATTR_m0 = 3;
    public static final int ATTR_m1 = 0;
    public static final int ATTR_m2 = 7;
    public static final int ATTR_m3 = 2;
    public static final int ATTR_m5 = 0;
    public static final int ATTR_m6 = 10;
    public static final int ATTR_m7 = 62;

    public static final int ATTR_n = 1;
    public static final int ATTR_n0 = 4;
    public static final int ATTR_n1 = 1;
    public static final int ATTR_n2 = 8;
    public static final int ATTR_n3 = 3;
    public static final int ATTR_n6 = 11;
    /**
     * ATTR_m7 is 62 and ATTR_n7 is 65, so no constant in this run holds 63 or 64.
     */
    public static final int ATTR_n7 = 65;

    public static final int ATTR_o = 2;
    public static final int ATTR_o0 = 5;
    public static final int ATTR_o2 = 9;
    public static final int ATTR_o3 = 4;
    public static final int ATTR_o4 = 0;
    public static final int ATTR_o6 = 12;
    public static final int ATTR_o7 = 66;

    public static final int ATTR_p0 = 6;
    public static final int ATTR_p1 = 0;
    public static final int ATTR_p2 = 10;
    public static final int ATTR_p3 = 5;
    public static final int ATTR_p4 = 1;
    public static final int ATTR_p6 = 13;
    public static final int ATTR_p7 = 67;

    public static final int ATTR_q0 = 7;
    public static final int ATTR_q1 = 1;
    public static final int ATTR_q2 = 11;
    public static final int ATTR_q3 = 6;
    public static final int ATTR_q4 = 2;
    public static final int ATTR_q5 = 0;
    public static final int ATTR_q6 = 14;
    public static final int ATTR_q7 = 68;

    public static final int ATTR_r = 1;
    public static final int ATTR_r0 = 8;
    public static final int ATTR_r1 = 2;
    public static final int ATTR_r2 = 12;
    public static final int ATTR_r3 = 7;
    public static final int ATTR_r4 = 3;
    public static final int ATTR_r5 = 1;
    public static final int ATTR_r6 = 15;
    public static final int ATTR_r7 = 69;

    public static final int ATTR_s = 2;
    public static final int ATTR_s0 = 9;
    public static final int ATTR_s1 = 3;
    public static final int ATTR_s2 = 13;
    public static final int ATTR_s3 = 11;
    public static final int ATTR_s4 = 4;
    public static final int ATTR_s5 = 2;
    public static final int ATTR_s6 = 16;
    public static final int ATTR_s7 = 70;

    public static final int ATTR_t = 3;
    public static final int ATTR_t0 = 10;
    public static final int ATTR_t1 = 4;
    public static final int ATTR_t2 = 14;
    public static final int ATTR_t3 = 12;
    public static final int ATTR_t5 = 3;
    public static final int ATTR_t6 = 17;
    public static final int ATTR_t7 = 71;

    public static final int ATTR_u = 4;
    public static final int ATTR_u0 = 11;
    public static final int ATTR_u1 = 5;
    public static final int ATTR_u2 = 15;
    public static final int ATTR_u5 = 4;
    public static final int ATTR_u6 = 18;
    public static final int ATTR_u7 = 72;

    public static final int ATTR_v = 5;
    public static final int ATTR_v0 = 12;
    public static final int ATTR_v1 = 6;
    public static final int ATTR_v2 = 16;
    public static final int ATTR_v3 = 0;
    public static final int ATTR_v5 = 5;
    public static final int ATTR_v6 = 19;
    public static final int ATTR_v7 = 73;

    public static final int ATTR_w = 6;
    public static final int ATTR_w0 = 13;
    public static final int ATTR_w1 = 7;
    public static final int ATTR_w2 = 17;
    public static final int ATTR_w3 = 1;
    public static final int ATTR_w5 = 6;
    public static final int ATTR_w6 = 20;
    /**
     * 74 is the last index of STYLEABLE_b6, which has 75 entries. No array here has more entries,
     * so a constant of 75 or higher would throw against all of them.
     */
    public static final int ATTR_w7 = 74;

    public static final int ATTR_x = 7;
    public static final int ATTR_x0 = 14;
    public static final int ATTR_x1 = 8;
    public static final int ATTR_x2 = 18;
    public static final int ATTR_x3 = 2;
    public static final int ATTR_x4 = 1;
    public static final int ATTR_x5 = 7;
    public static final int ATTR_x6 = 21;

    public static final int ATTR_y = 8;
    public static final int ATTR_y0 = 15;
    public static final int ATTR_y1 = 9;
    public static final int ATTR_y2 = 19;
    public static final int ATTR_y3 = 3;
    public static final int ATTR_y4 = 2;
    public static final int ATTR_y5 = 8;
    public static final int ATTR_y6 = 22;
    /**
     * After ATTR_w7 (74), the run restarts at low values: ATTR_y7 is 0 and ATTR_z7 is 1.
     */
    public static final int ATTR_y7 = 0;

    public static final int ATTR_z = 9;
    public static final int ATTR_z0 = 16;
    public static final int ATTR_z1 = 10;
    public static final int ATTR_z2 = 21;
    public static final int ATTR_z3 = 4;
    public static final int ATTR_z4 = 3;
    public static final int ATTR_z5 = 9;
    public static final int ATTR_z6 = 23;
    public static final int ATTR_z7 = 1;

    /**
     * These arrays are built inline during the same class initialization, after the static block.
     * The final modifier fixes only the reference. Every reader shares the same array object, so a
     * write into an element is seen by all other readers. STYLEABLE_a has 9 entries.
     */
    public static final int[] STYLEABLE_a = {16842964, 16843919, 16844096, 2130969031, 2130969060, 2130969351, 2130969352, 2130969353, 2130969708};
    /**
     * STYLEABLE_k has 4 entries, so only indices 0 to 3 are valid.
     */
    public static final int[] STYLEABLE_k = {2130969699, 2130969700, 2130969704, 2130969705};
    public static final int[] STYLEABLE_l = {2130969347, 2130969348, 2130969349};
    /**
     * STYLEABLE_p has 28 entries (indices 0 to 27). Its contiguous runs (2130968660 to 2130968665,
     * then 2130968667 to 2130968677) mean an index off by one still returns a neighbouring id
     * without any error.
     */
    public static final int[] STYLEABLE_p = {2130968638, 2130968650, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968665, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130969189, 2130969190, 2130969271, 2130969446, 2130969450, 2130969532, 2130969534, 2130969955, 2130969956};
    public static final int[] STYLEABLE_q = {16843065, 2130969174, 2130969213, 2130969216, 2130969221, 2130969460, 2130969653, 2130969655, 2130969908, 2130969911, 2130969928, 2130969965, 2130969971, 2130969973, 2130969974, 2130969975};
    public static final int[] STYLEABLE_G = {2130968617, 2130968658, 2130969031, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969178, 2130969456, 2130969525, 2130969546, 2130969548, 2130969549, 2130969606};
    public static final int[] STYLEABLE_H = {16843072, 2130968903, 2130969234, 2130969629, 2130969640};
    public static final int[] STYLEABLE_I = {16843039, 16843040, 16843840, 2130968658, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968691, 2130968692, 2130968693, 2130968694, 2130969163, 2130969384, 2130969385, 2130969386, 2130969546, 2130969548, 2130969549, 2130969553, 2130969629, 2130969640, 2130969652};
    public static final int[] STYLEABLE_h0 = {2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761};
    /**
     * STYLEABLE_j0 has 42 entries (indices 0 to 41), the most of any array apart from
     * STYLEABLE_b6. This is why 41 is the highest index that more than one array here can accept.
     */
    public static final int[] STYLEABLE_j0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968771, 2130968772, 2130968776, 2130968777, 2130968780, 2130968781, 2130968782, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968795, 2130968796, 2130968797, 2130968799, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130969048, 2130969175, 2130969193, 2130969198, 2130969608, 2130969629, 2130969640, 2130969658, 2130969828, 2130969843};
    public static final int[] STYLEABLE_Y0 = {2130968770, 2130968791, 2130968792, 2130968793, 2130969626, 2130969670, 2130969671};
    public static final int[] STYLEABLE_Z0 = {2130969212, 2130969215, 2130969217, 2130969219, 2130969220};
    public static final int[] STYLEABLE_a1 = {2130968810, 2130968813};
    public static final int[] STYLEABLE_d1 = {2130968811, 2130969418, 2130969627};
    public static final int[] STYLEABLE_h1 = {2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968943, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969093, 2130969158, 2130969449, 2130969615, 2130969617, 2130969709, 2130969720, 2130969722, 2130969878, 2130969880, 2130969881, 2130969888, 2130969889, 2130969892, 2130969895};
    public static final int[] STYLEABLE_i1 = {2130969285, 2130969286};
    public static final int[] STYLEABLE_j1 = {2130968658, 2130969546, 2130969553};
    public static final int[] STYLEABLE_k1 = {2130968825, 2130969031, 2130969083, 2130969084, 2130969175, 2130969658, 2130969662};
    public static final int[] STYLEABLE_l1 = {2130968682, 2130968683};
    public static final int[] STYLEABLE_o1 = {16842766, 2130968658, 2130968659, 2130968698, 2130969031, 2130969048, 2130969101, 2130969102, 2130969175, 2130969191, 2130969448, 2130969583, 2130969608, 2130969629, 2130969640, 2130969658, 2130969950};
    /**
     * STYLEABLE_E1 holds a single id, the same value as the first entry of STYLEABLE_l1. Only
     * index 0 is valid, and any other constant throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] STYLEABLE_E1 = {2130968682};
    public static final int[] STYLEABLE_H1 = {2130969186, 2130969356};
    public static final int[] STYLEABLE_I1 = {16843017, 16843264, 2130969160};
    public static final int[] STYLEABLE_M1 = {2130969382, 2130969384, 2130969385, 2130969386, 2130969546, 2130969548, 2130969549, 2130969551, 2130969553};
    public static final int[] STYLEABLE_N1 = {2130969211, 2130969218, 2130969924, 2130969926, 2130969927};
    public static final int[] STYLEABLE_T1 = {2130968910, 2130968911, 2130968926, 2130969216, 2130969220};
    public static final int[] STYLEABLE_U1 = {2130968651, 2130968652, 2130968653, 2130968654, 2130968658};
    public static final int[] STYLEABLE_V1 = {2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392};
    public static final int[] STYLEABLE_W1 = {16843296, 16843916, 2130969023, 2130969665, 2130969666, 2130969667, 2130969668};
    /**
     * STYLEABLE_e2 has 24 entries, so indices 0 to 23 are valid, and 2130969629 sits at index 19
     * here.
     */
    public static final int[] STYLEABLE_e2 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968658, 2130968659, 2130968953, 2130969031, 2130969192, 2130969194, 2130969196, 2130969197, 2130969199, 2130969200, 2130969542, 2130969608, 2130969629, 2130969640, 2130969711, 2130969712, 2130969894};
    public static final int[] STYLEABLE_C2 = {16842766, 16843027, 2130968731, 2130969223, 2130969629, 2130969640};
    public static final int[] STYLEABLE_J2 = {16842766, 16843027, 2130968769, 2130969223, 2130969626, 2130969629, 2130969640, 2130969671};
    public static final int[] STYLEABLE_O2 = {16843277, 2130968658, 2130968981, 2130968982, 2130968983, 2130968984, 2130969531, 2130969593, 2130969987, 2130969988, 2130969989};
    public static final int[] STYLEABLE_Y2 = {16843191, 16843192, 16843193, 16843194, 2130969231, 2130969245, 2130969246, 2130969253, 2130969254, 2130969259};
    public static final int[] STYLEABLE_j3 = {16843237, 2130968746, 2130968771, 2130968773, 2130968774, 2130968775, 2130968776, 2130969608, 2130969629, 2130969640, 2130969701, 2130969711, 2130969712};
    public static final int[] STYLEABLE_u3 = {16843015, 2130968723, 2130968725, 2130968727, 2130968728, 2130968734, 2130968762, 2130968778, 2130969049, 2130969056, 2130969952};
    public static final int[] STYLEABLE_F3 = {2130969702, 2130969703};
    public static final int[] STYLEABLE_L3 = {2130968734, 2130969952};
    /**
     * STYLEABLE_O3 holds only the pair 2130969629, 2130969640, which also appears in A5, B5,
     * STYLEABLE_I, STYLEABLE_j0, STYLEABLE_b6 and others, at a different position in each. Index 0
     * here and index 7 in A5 read the same id.
     */
    public static final int[] STYLEABLE_O3 = {2130969629, 2130969640};
    public static final int[] STYLEABLE_R3 = {2130968980, 2130969710};
    public static final int[] STYLEABLE_U3 = {2130969853, 2130969854, 2130969855, 2130969856, 2130969913, 2130969914, 2130969915};
    public static final int[] STYLEABLE_c4 = {16843958, 16844144, 16844159, 2130969156, 2130969355};
    public static final int[] STYLEABLE_i4 = {16842804, 16844159, 2130969355};
    public static final int[] STYLEABLE_m4 = {2130968658, 2130968812, 2130969262};
    public static final int[] STYLEABLE_n4 = {2130969376, 2130969378, 2130969525, 2130969721, 2130969879};
    public static final int[] STYLEABLE_t4 = {16843093, 16843097, 16843173, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969068, 2130969082, 2130969383, 2130969629};
    public static final int[] STYLEABLE_u4 = {2130968615, 2130968658, 2130969031, 2130969187, 2130969188, 2130969195, 2130969229, 2130969230, 2130969232, 2130969235, 2130969237, 2130969238, 2130969242, 2130969243, 2130969244, 2130969256, 2130969257, 2130969258, 2130969259, 2130969266, 2130969267, 2130969270, 2130969453, 2130969455};
    public static final int[] STYLEABLE_v4 = {2130968824, 2130968935, 2130969060, 2130969067, 2130969069, 2130969070, 2130969167, 2130969168, 2130969240, 2130969252, 2130969457, 2130969546, 2130969551, 2130969553, 2130969618, 2130969629, 2130969640, 2130969718};
    /**
     * STYLEABLE_g5 is single-entry, and its id 2130969418 also sits at index 1 of STYLEABLE_d1.
     */
    public static final int[] STYLEABLE_g5 = {2130969418};
    public static final int[] STYLEABLE_i5 = {2130969461, 2130969954};
    public static final int[] STYLEABLE_j5 = {2130969224};
    public static final int[] STYLEABLE_l5 = {2130968690};
    public static final int[] STYLEABLE_o5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968628, 2130968629, 2130968641, 2130968648, 2130968658, 2130968814, 2130968902, 2130968987, 2130969164, 2130969167, 2130969176, 2130969201, 2130969278, 2130969589, 2130969590, 2130969619, 2130969620, 2130969621, 2130969719, 2130969729, 2130969951, 2130969963};
    public static final int[] STYLEABLE_p5 = {2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958};
    /**
     * STYLEABLE_H5 has 41 entries, so valid indices run from 0 to 40.
     */
    public static final int[] STYLEABLE_H5 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968763, 2130969165, 2130969166, 2130969265, 2130969268, 2130969462, 2130969850, 2130969851, 2130969852, 2130969857, 2130969858, 2130969859, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969871, 2130969872, 2130969873, 2130969874, 2130969908, 2130969909, 2130969910, 2130969912, 2130969916, 2130969917, 2130969918, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923, 2130969925, 2130969927};
    public static final int[] STYLEABLE_I5 = {2130969674, 2130969675, 2130969676};
    public static final int[] STYLEABLE_J5 = {16843039, 2130968613, 2130968631, 2130968655, 2130968658, 2130968659, 2130969031, 2130969444, 2130969629, 2130969640};
    public static final int[] STYLEABLE_U5 = {2130969976};
    public static final int[] STYLEABLE_W5 = {2130969952};
    public static final int[] STYLEABLE_X5 = {16842754, 16842994, 16843087};
    /**
     * STYLEABLE_Y5 has 27 entries. The ids 2130969756 and 2130969759 are absent from its sequence,
     * so positions from index 22 onward are offset from a plain count.
     */
    public static final int[] STYLEABLE_Y5 = {2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969757, 2130969758, 2130969760, 2130969761, 2130969762};
    public static final int[] STYLEABLE_Z5 = {2130969833};
    /**
     * STYLEABLE_b6 has 75 entries (indices 0 to 74). It is the only array here that accepts
     * indices above 41, which covers the ATTR_ constants from 42 up to 74.
     */
    public static final int[] STYLEABLE_b6 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968967, 2130968968, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969057, 2130969058, 2130969066, 2130969170, 2130969171, 2130969172, 2130969173, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969570, 2130969571, 2130969572, 2130969579, 2130969580, 2130969581, 2130969629, 2130969640, 2130969690, 2130969691, 2130969692, 2130969693, 2130969694, 2130969695, 2130969696, 2130969726, 2130969727, 2130969728};
    public static final int[] STYLEABLE_x7 = {16842804, 2130969046, 2130969047};
    /**
     * STYLEABLE_B7 has 9 entries, so only indices 0 to 8 are valid against it.
     */
    public static final int[] STYLEABLE_B7 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968658, 2130969657};
}
