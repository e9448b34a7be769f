package elritec.apps.oneminute;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's Application, with the typefaces of its texts.
 */
public class ThreeMinApplication extends Application {

    public static void setNextFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public static void setNextFontUltraLight(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
