/*
 * Checks that the view-binding classes and the order row lay out correctly under Robolectric. The
 * first test lists the generated binding sources and loads each class by name. It calls that
 * class's static three-argument inflate under both the day and night themes, collecting each
 * failure instead of stopping at the first, so one run reports every broken layout. The second
 * test inflates the order row, fills its texts, lays it out at 320 px wide and checks that its
 * five views follow one another from top to bottom.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import ru.talmefen.tadriver.nonmarket.databinding.OrderRowBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Every layout inflates through its binding class under the app's day and night themes. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        // The path is relative to the working directory, so the test relies on running from the
        // module folder where the generated databinding sources sit.
        String[] files = new File("src/main/java/ru/talmefen/tadriver/nonmarket/databinding").list();
        List<String> failed = new ArrayList<>();
        for (int theme : new int[]{R.style.DayTheme, R.style.NightTheme}) {
            ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
            LayoutInflater inflater = LayoutInflater.from(ctx);
            for (String file : files) {
                // Turns a file name such as OrderRowBinding.java into the class to load; this call
                // sits outside the try, so a missing class stops the test instead of being
                // collected.
                Class<?> binding = Class.forName("ru.talmefen.tadriver.nonmarket.databinding." + file.replace(".java", ""));
                try {
                    // Reflection wraps anything thrown by inflate in an InvocationTargetException,
                    // which is why the failure report prefers getCause; the fresh FrameLayout only
                    // supplies layout params, since attachToParent is false.
                    ViewBinding b = (ViewBinding) binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class,
                            boolean.class).invoke(null, inflater, new FrameLayout(ctx), false);
                    assertNotNull(b.getRoot());
                } catch (Exception e) {
                    failed.add(file + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
        // Comparing the list's text with "[]" instead of asserting it is empty puts every failing
        // file and its cause into the assertion message.
        assertEquals("[]", failed.toString());
    }

    /** An order row stacks price, distance, addresses, options and comment, none drawn over another. */
    @Test
    public void orderRowStacksItsTexts() {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DayTheme);
        OrderRowBinding row = OrderRowBinding.inflate(LayoutInflater.from(ctx));
        // Without a child the address container would have no height and fail the height check
        // below.
        TextView address = new TextView(ctx);
        address.setText("Тверская ул., 7");
        row.llAddresses.addView(address);
        // The order of this array is the expected order from top to bottom.
        View[] views = {row.fixPriceStr, row.tvDistance, row.llAddresses, row.optionsTextRow, row.commentStr};
        for (View v : views) {
            if (v instanceof TextView) {
                ((TextView) v).setText("x");
            }
        }
        // An exact width of 320 and an unspecified height let the root take its natural height,
        // and the layout pass then sets the tops and bottoms compared below.
        row.getRoot().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.getRoot().layout(0, 0, 320, row.getRoot().getMeasuredHeight());
        for (int i = 1; i < views.length; i++) {
            // Each view must start at or below the bottom of the one before it and have some
            // height; for example "2 overlaps" means llAddresses begins above tvDistance's bottom
            // or is empty.
            assertTrue(i + " overlaps", views[i].getTop() >= views[i - 1].getBottom() && views[i].getHeight() > 0);
        }
    }
}
