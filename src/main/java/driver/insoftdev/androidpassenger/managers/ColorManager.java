package driver.insoftdev.androidpassenger.managers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * App colours as "#RRGGBB" text for Color.parseColor, the bold font, and tinting helpers.
 */
public class ColorManager {
    public static String controlsColor = "#1976D2";
    public static String labelsColor = "#212121";
    public static String backgroundColor = "#FAFAFA";
    public static String subviewsColor = "#FFFFFF";
    public static String textColor = "#212121";
    public static Typeface appFont_bold = Typeface.DEFAULT_BOLD;

    public static void setColorForImageView(ImageView imageView, String color) {
        imageView.setColorFilter(Color.parseColor(color));
    }

    /** Tints the button and picks white or black text, whichever reads better on that colour. */
    public static void setColorForButton(Button button, String color) {
        int c = Color.parseColor(color);
        button.setBackgroundTintList(ColorStateList.valueOf(c));
        double luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        button.setTextColor(luminance < 150 ? Color.WHITE : Color.BLACK);
    }

    public static void setViewColor(View view, String color) {
        view.setBackgroundColor(Color.parseColor(color));
    }
}
