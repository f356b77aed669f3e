package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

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
        String[] files = new File("src/main/java/ru/talmefen/tadriver/nonmarket/databinding").list();
        List<String> failed = new ArrayList<>();
        for (int theme : new int[]{R.style.DayTheme, R.style.NightTheme}) {
            ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
            LayoutInflater inflater = LayoutInflater.from(ctx);
            for (String file : files) {
                Class<?> binding = Class.forName("ru.talmefen.tadriver.nonmarket.databinding." + file.replace(".java", ""));
                try {
                    ViewBinding b = (ViewBinding) binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class,
                            boolean.class).invoke(null, inflater, new FrameLayout(ctx), false);
                    assertNotNull(b.getRoot());
                } catch (Exception e) {
                    failed.add(file + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
        assertEquals("[]", failed.toString());
    }
}
