// Stand-in for the round letter icon library's colour picker, called under its shipped, shrunk
// names: a() gives a colour for a newly read contact.
package com.a.a.a.a;

import java.util.Random;

public class b {

    private static final int[] COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE
    };
    private static final Random RANDOM = new Random();

    /** A colour picked at random from a small fixed list. */
    public static int a() {
        return COLORS[RANDOM.nextInt(COLORS.length)];
    }
}
