/*
 * Ties the navigation drawer to the main fragment's driver panel: opening it refreshes the
 * balance, shift countdown and rating, and closing it stops the countdown thread.
 */
package ru.talmefen.tadriver.nonmarket

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import java.util.Locale

class MainDrawerToggle(private val mainActivity: MainMaterialActivity, private val fragment: MainFragment,
					   layout: DrawerLayout, toolbar: Toolbar) : ActionBarDrawerToggle(
	mainActivity,
	layout, toolbar,
	R.string.drawer_open,
	R.string.drawer_close
) {
	override fun onDrawerClosed(view: View) {
		super.onDrawerClosed(view)
		fragment.shiftCountdown?.interrupt()
		fragment.shiftCountdown = null
	}

	override fun onDrawerOpened(drawerView: View) {
		super.onDrawerOpened(drawerView)
		val service = mainActivity.talmefenService ?: return
		val units = service.units
		val currencyString: String = if (units.size > 0) fragment.getString(CommonFunctions.getCurrencyId(units[0])) else ""
		// A balance of 12.5 gives "12,50", and 100.0 gives "100,00" and then "100"; each result is
		// followed by a space and the currency text.
		val balanceText = String.format(Locale.getDefault(), "%.02f", service.balance)
			.replace(".", ",").replace(",00", "") + " $currencyString"
		fragment.binding.driverInfo.tvBalance.text = balanceText
		service.sendMessage("get_shift_left")
		val shiftLeft = service.shiftLeft
		// The old countdown is interrupted first, so at most one thread updates the shift view.
		// shiftLeft is read right after the request, with no wait between the two.
		fragment.shiftCountdown?.interrupt()
		if (shiftLeft > 0) {
			val countdown = CountdownToZeroThread(shiftLeft, fragment.shiftCountdownCallback)
			countdown.start()
			fragment.shiftCountdown = countdown
		} else {
			fragment.binding.driverInfo.tvShift.text = "-:--"
		}
		fragment.updateRating()
	}
}
