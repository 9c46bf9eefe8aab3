// Stand-in for the round letter icon library's colour picker: MATERIAL.getRandomColor() gives a
// colour for a newly read contact.
package com.amulyakhare.textdrawable.util;

import java.util.Random;

public class ColorGenerator {

    /** Material design's 300 shades. */
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE
    });

    private final int[] colors;
    private final Random random = new Random();

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    /** A colour picked at random from the list. */
    public int getRandomColor() {
        return colors[random.nextInt(colors.length)];
    }
}
