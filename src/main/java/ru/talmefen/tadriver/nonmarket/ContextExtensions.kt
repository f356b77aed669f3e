/*
 * Resolves a color attribute through the context's theme, following references by default, and
 * returns the TypedValue's raw data as an int.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

fun Context.getColorFromAttr(@AttrRes attrColor: Int,
                             typedValue: TypedValue = TypedValue(),
                             resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}
