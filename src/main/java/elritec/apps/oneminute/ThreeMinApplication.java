/*
 * Two public setters each pick an asset path and share one private lookup keyed by that path. The
 * static map lasts for the whole process, so every TextView styled with the same path gets the
 * same Typeface object. The map is not synchronized.
 */
package elritec.apps.oneminute;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application, with the typefaces of its texts. Each font is loaded from the assets
 * once.
 */
public class ThreeMinApplication extends Application {
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    public static void setNextFont(Context context, TextView textView) {
        setFont(context, textView, "fonts/NextFont.ttf");
    }

    public static void setNextFontUltraLight(Context context, TextView textView) {
        setFont(context, textView, "fonts/NextFontUltraLight.ttf");
    }

    private static void setFont(Context context, TextView textView, String asset) {
        Typeface font = FONTS.get(asset);
        // The first call for a path reads the asset and stores it, and later calls reuse the
        // stored Typeface.
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), asset);
            FONTS.put(asset, font);
        }
        textView.setTypeface(font);
    }
}
