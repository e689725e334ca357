package app.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The label colours: round swatches of a given size, with a last entry that stands for a custom
 * colour.
 */
public class ColorPalette {
    /** Label colours as stored in the labels table. */
    public static final String[] COLORS = {
            "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5",
            "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50",
            "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800",
            "#FF5722", "#795548", "#9E9E9E", "#607D8B", "#000000"};

    private final Context context;
    private final int sizePx;

    public ColorPalette(Context context, int dp) {
        this.context = context;
        this.sizePx = Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public Drawable getColorDrawable(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor(color));
        drawable.setSize(sizePx, sizePx);
        return drawable;
    }

    /**
     * One swatch per colour, then the custom-colour entry; the list may be changed.
     */
    public List<Drawable> getDrawables() {
        List<Drawable> drawables = new ArrayList<>(COLORS.length + 1);
        for (String color : COLORS) {
            drawables.add(getColorDrawable(color));
        }
        drawables.add(new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_palette).color(Color.GRAY).sizePx(sizePx));
        return drawables;
    }

    /** The ring behind the selected swatch. */
    public Drawable getBadgeDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(Math.max(2, sizePx / 12), Color.GRAY);
        return drawable;
    }
}
