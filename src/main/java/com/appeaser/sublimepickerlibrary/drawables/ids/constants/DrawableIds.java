/*
 * Declares six public static final int constants. Because they are compile-time constants, Java
 * copies their values into any code that refers to them.
 */
package com.appeaser.sublimepickerlibrary.drawables.ids.constants;

public final class DrawableIds {

    public static final int DRAWABLE_ID_1 = 952777655;
    public static final int DRAWABLE_ID_2 = -800862974;
    public static final int DRAWABLE_ID_3 = -190174621;
    public static final int DRAWABLE_ID_4 = -1909032212;
    public static final int DRAWABLE_ID_5 = 995325642;
    public static final int DRAWABLE_ID_6 = 765718948;
}
