package ru.talmefen.tadriver.nonmarket

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

// This file shows one part of the MainFragment class: the handler that receives
// service messages, identified by their type, and routes each to the matching
// fragment, menu, dialog or list. The members below are declared elsewhere in the class:
//   val shiftCountdownCallback: CountdownToZeroThread.Callback
//   val binding: MainViewFragmentBinding
//   private fun checkPermissions(act: MainMaterialActivity)
//   fun updateRating()
//   private fun showRechargeAccountFragment(companyInfo: String, currency: String, commission: Float, paymentCards: ArrayList<PaymentCardInfo>, canRemoveCard: Boolean, needReceiptEmail: Boolean)
//   fun showPhotoFragment()
//   fun showCurrentOrder(order_id: Long)
//   private fun showDriversServicesDialog(msg: Any?, act: MainMaterialActivity)
//   fun backToMainFragment()
class MainFragment : Fragment(), TalmefenService.TalmefenServiceCallbacks {
	private var mMainMenuAdapter: DrawerMenuAdapter? = null
	/**
	 * Bound to the main looper, so turnOffIndicator runs on the UI thread and may touch views.
	 */
	private val handler = Handler(Looper.getMainLooper())
	private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null
	private var ratingFragment: Rating_Fragment? = null
	private var photoFragment: Photo_Fragment? = null
	private var chatFragment: Chat_Fragment? = null
	private var currentOrderFragment: CurrentOrder_Fragment? = null
	private var ordersListFragment: OrdersList_Fragment? = null
	private var historyFragment: HistoryFragment? = null
	private var withdrawMoneyFragment: WithdrawMoneyFragment? = null
	private var rechargeAccountFragment: RechargeAccountFragment? = null
	private var htmlFragment: HTMLFragment? = null
	private var isGPSTurnedOn = true
	var shiftCountdown: CountdownToZeroThread? = null
	private val turnOffIndicator = Runnable {
		binding.headView.hbIndicator.setBackgroundColor(
			ContextCompat.getColor(
				requireContext(), R.color.offline_night
			)
		)
	}
	private var alert: AlertDialog? = null

	/**
	 * Dispatches one service message by its numeric type. Nothing happens unless the host is a
	 * MainMaterialActivity with a live talmefenService. Most branches touch a child fragment only
	 * when its lifecycle is at least STARTED, so updates that arrive while it is stopped or
	 * detached are dropped, not queued.
	 */
	override fun onServerMessage(type: Int, msg: Any?) {
		val act = activity as? MainMaterialActivity ?: return
		val service = act.talmefenService ?: return
		val orders = service.currentOrders
		val currentOrder = service.currentOrder
		when (type) {
			44 -> checkPermissions(act)
			68 -> {
				val newGid = msg as String
				binding.driverInfo.tvDriverLogin.text =
					newGid.ifEmpty { act.sPref.getString("login", "") ?: "" }
			}
			37 -> {
				binding.headView.hbIndicator.setBackgroundColor(
					ContextCompat.getColor(
						requireContext(), R.color.offline_night
					)
				)
				// Removing the pending reset first means only one runs, 500 ms after the most
				// recent message of this type.
				handler.removeCallbacks(turnOffIndicator)
				handler.postDelayed(turnOffIndicator, 500L)
			}
			6 -> {
				// A null message, or one that is empty after trimming spaces and control
				// characters, falls back to the generic authorization error text.
				val authMsg = (msg as String?)?.takeUnless { it.trim { c -> c <= ' ' }.isEmpty() }
					?: getString(R.string.authorization_error)
				act.returnToLogin(authMsg)
			}
			83 -> {
				binding.tvDemoMode.visibility = if (service.demoMode) View.VISIBLE else View.GONE
			}
			89 -> {
				binding.lawRestrictions.visibility =
					if (act.talmefenService.lawRestrictions.hasRestrictions()) View.VISIBLE
					else View.GONE
			}
			38 -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
				chatFragment!!.onMessages(msg as String)
			}
			39 -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				chatFragment!!.onMessageNewMessages()
			}
			28 -> {
				// Token 2 is the order id. Messages with fewer than three tokens are ignored, and
				// a non-numeric id ends the handler.
				val vals = (msg as String).split(" ")
				if (vals.size > 2) {
					val orderId: Long
					try {
						orderId = vals[2].toLong()
					} catch (e: NumberFormatException) {
						return
					}
					if (currentOrdersList != null && currentOrdersList!!.isActive) {
						val order = service.getOrderById(orderId, 0, 0)
						if (order != null) {
							currentOrdersList!!.orderTaken(order)
						}
					}

					// The current order screen is reopened only when its id matches and
					// boarding_time is non-zero.
					if (currentOrder != null && currentOrder.id == orderId && currentOrder.boarding_time != 0) {
						showCurrentOrder(orderId)
					}
				}
			}
			13 -> {
				val changeOrder = msg as? ConnectionThread.ChangeOrderInfo ?: return
				for (i in orders.indices) {
					val order = orders[i]
					// A match needs both the old id and the old extern flag. Only the first match
					// is rewritten, because of the break below.
					if (order.id != changeOrder.oldId || order.extern != changeOrder.oldExtern) continue
					order.id = changeOrder.newId
					order.extern = changeOrder.newExtern
					val oldOrder = orders.set(i, order)
					if (currentOrdersList != null && currentOrdersList!!.isActive) {
						currentOrdersList!!.changeOrderType(oldOrder, order)
					}
					break
				}
			}
			15 -> {
				val orderInfo = (msg as String).split(" ")
				if (orderInfo.size > 2) {
					val orderId: Long
					try {
						orderId = orderInfo[2].toLong()
					} catch (e: NumberFormatException) {
						return
					}
					if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
						currentOrderFragment!!.setOrderId(orderId)
					}
				}
			}
			91 -> {
				showDriversServicesDialog(msg, act)
			}
			92 -> {
				val serviceInfo = (msg as String).split(" ")
				if (serviceInfo.size > 3) {
					val serviceName = serviceInfo[2]
					// A bad value falls back to Int 0, so the dialog shows "0". A parsed value
					// prints as a float, for example "150" becomes "150.0".
					val serviceValue: Number = serviceInfo[3].toFloatOrNull() ?: 0
					var serviceTitle = ""
					// Only orders_auto_pickup switches the status to ROBOT and gets a title. Other
					// service names show the dialog with an empty title.
					if (serviceName == "orders_auto_pickup") {
						act.talmefenService.setWorkingStatus(WorkingStatus.ROBOT, false)
						serviceTitle = getString(R.string.driver_service_orders_auto_pickup)
					}
					AlertDialog.Builder(requireContext())
						.setMessage(getString(R.string.service_bought_info, serviceTitle, serviceValue.toString()))
						.setNegativeButton(R.string.close, null)
						.create()
						.show()
				}
			}
			85 -> {
				// The payload is an Int, and 1 means the connect-friend item is enabled. The menu
				// adapter is rebuilt, not updated in place.
				val connectFriendEnabled = (msg as Int) == 1
				val mainMenuAdapter =
					DrawerMenuAdapter(
						requireContext(),
						0,
						act.inKioskMode,
						connectFriendEnabled,
						act.talmefenService?.payoutProvider != null
					)
				mMainMenuAdapter = mainMenuAdapter
				binding.lvMainMenu.adapter = mainMenuAdapter
			}
			97 -> {
				val friendService = act.talmefenService
				if (friendService != null) {
					val hasPayoutProvider = friendService.payoutProvider != null
					val mainMenuAdapter =
						DrawerMenuAdapter(
							requireContext(),
							0,
							act.inKioskMode,
							friendService.connect_friend_program_enabled,
							hasPayoutProvider
						)
					mMainMenuAdapter = mainMenuAdapter
					binding.lvMainMenu.adapter = mainMenuAdapter
					// With a payout provider, an open withdraw screen is refreshed and the handler
					// stops. Without one, it returns to the main fragment.
					if (hasPayoutProvider) {
						if (withdrawMoneyFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
							withdrawMoneyFragment?.updateInfo(friendService.payoutProvider, friendService.balance)
						}
						return
					}
					backToMainFragment()
				}
			}
			94 -> {
				try {
					// The payload is URL-encoded JSON. Malformed escapes
					// (IllegalArgumentException), bad JSON and encoding errors are silently
					// dropped.
					val jsonText = URLDecoder.decode(msg as String, "UTF-8")
					val invoice = JSONObject(jsonText)
					rechargeAccountFragment?.paymentInvoice(invoice)
				} catch (e: JSONException) {
				} catch (e: UnsupportedEncodingException) {
				} catch (e: IllegalArgumentException) {
				}
			}
			93 -> {
				try {
					val jsonText = URLDecoder.decode(msg as String, "UTF-8")
					val rechargeInfo = JSONObject(jsonText)
					val available = rechargeInfo.getInt("available")
					val companyInfo = rechargeInfo.getString("requisites")
					// Defaults to "RUR" when the server sends no currency.
					var currency = "RUR"
					if (rechargeInfo.has("currency")) {
						currency = rechargeInfo.getString("currency")
					}
					val commission = rechargeInfo.optDouble("commission", 0.0).toFloat()
					// Only the presence of can_delete matters, not its value.
					val hasCardsForRemoval = rechargeInfo.has("can_delete")
					val needReceiptEmail = rechargeInfo.optInt("need_receipt_email", 0) == 1
					val paymentCards = ArrayList<PaymentCardInfo>()
					if (rechargeInfo.has("cards")) {
						val cards = rechargeInfo.getJSONArray("cards")
						val cardsCount = cards.length()
						for (i in 0 until cardsCount) {
							val cardInfo = cards.getJSONObject(i)
							// Cards missing any of id, number or type are skipped, not rejected.
							if (cardInfo.has("id") && cardInfo.has("number") && cardInfo.has("type")) {
								val id = cardInfo.getInt("id")
								val number = cardInfo.getString("number")
								val cardType = cardInfo.getString("type")
								paymentCards.add(PaymentCardInfo(id, number, cardType, false))
							}
						}
					}
					// Any value other than 1 shows the not-available dialog.
					if (available == 1) {
						showRechargeAccountFragment(
							companyInfo,
							currency,
							commission,
							paymentCards,
							hasCardsForRemoval,
							needReceiptEmail
						)
					} else {
						AlertDialog.Builder(requireContext())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.recharge_balance_via_bank)
							.setMessage(R.string.recharge_balance_via_bank_not_available)
							.setCancelable(false)
							.setNegativeButton(R.string.close, null)
							.create()
							.show()
					}
				} catch (e: JSONException) {
				} catch (e: UnsupportedEncodingException) {
				} catch (e: IllegalArgumentException) {
				}
			}
			49 -> if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				ordersListFragment!!.togglePermitsWaiting(true, isGPSTurnedOn)
			}
			50 -> if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				ordersListFragment!!.togglePermitsWaiting(false, isGPSTurnedOn)
			}
			18 -> {
				val statusMessage = (msg as String).split(" ")
				var orderId: Long
				// The order id is token 3. It is -1 when absent or non-numeric, so the orderId > 0
				// checks below skip those cases. Reading token 2 needs at least three tokens.
				if (statusMessage.size > 3) {
					try {
						orderId = statusMessage[3].toLong()
					} catch (e: Exception) {
						orderId = -1
					}
				} else {
					orderId = -1
				}
				when (statusMessage[2]) {
					"arrived_at_the_boarding" -> if (orderId > 0 && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
							Lifecycle.State.STARTED
						) == true
					) {
						currentOrderFragment!!.onArrivedACKMessage(orderId)
					}
					"boarding" -> if (orderId > 0 && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
							Lifecycle.State.STARTED
						) == true
					) {
						currentOrderFragment!!.onBoardingACKMessage(orderId)
					}
					"cancel_order" -> {
						if (orderId > 0) {
							if (currentOrdersList?.isActive == true) currentOrdersList!!.orderCanceled(
								act,
								orderId
							)
							if (currentOrderFragment != null && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
									Lifecycle.State.STARTED
								) == true
							) {
								currentOrderFragment!!.onCancelACKMessage(act, orderId)
							}
						}
					}
					"finish_order" -> {
						if (orderId > 0) {
							if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
								ordersListFragment!!.orderFinished(act, orderId)
							}
							if (currentOrderFragment != null && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
									Lifecycle.State.STARTED
								) == true
							) {
								currentOrderFragment!!.onFinishACKMessage(act, orderId)
							}
						}
					}
					"snapshot" -> if (photoFragment != null) {
						if (photoFragment!!.isAdded) {
							photoFragment!!.onSnapshotACK(act)
						}
					}
				}
			}
			75 -> {
				if (currentOrdersList?.isActive == true) currentOrdersList!!.stopsChanged(
					act,
					true
				)
			}
			95 -> {
				val coordinatesInfoArray = (msg as String).split(" ")
				if (coordinatesInfoArray.size <= 4) {
					return
				}
				// Needs at least five space-separated tokens: order id at 2, longitude at 3,
				// latitude at 4. Any unparsable value ends the handler. GeoPoint takes latitude
				// first, so "x x 7 37.6 55.7" gives GeoPoint(55.7, 37.6).
				val clientCoordinatesOrderId = coordinatesInfoArray[2].toLongOrNull() ?: return
				val clientCoordinatesLongitude = coordinatesInfoArray[3].toDoubleOrNull() ?: return
				val clientCoordinatesLatitude = coordinatesInfoArray[4].toDoubleOrNull() ?: return

				// Coordinates for an order not in currentOrders are ignored.
				val clientCoordinatesOrder = orders.find { it.id == clientCoordinatesOrderId } ?: return
				clientCoordinatesOrder.clientPosition =
					GeoPoint(clientCoordinatesLatitude, clientCoordinatesLongitude)

				if (
					currentOrderFragment != null &&
					currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
				) {
					currentOrderFragment?.onClientCoordinatesChanged(clientCoordinatesOrder)
				}
			}
			48 -> {
				showPhotoFragment()
			}
			76 -> {
				val registeredAtTheStopData = (msg as String).split(" ")
				if (registeredAtTheStopData.size > 4) {
					val orderId = registeredAtTheStopData[2].toLongOrNull() ?: return
					val status = registeredAtTheStopData[3]
					// Token 4 equal to "1" marks a server-originated result. Only then is a dialog
					// shown.
					val fromServer = registeredAtTheStopData[4] == "1"

					if (currentOrdersList != null && currentOrdersList!!.isActive) {
						currentOrdersList!!.driverRegisteredAtStop(act, orderId, status)
					}

					if (fromServer) {
						when (status) {
							"disabled" -> {
								// Dismissing the previous dialog keeps at most one
								// register-at-stop alert on screen.
								alert?.dismiss()
								alert = AlertDialog.Builder(act)
									.setMessage(R.string.register_at_the_stop_disabled)
									.setNegativeButton(R.string.close, null)
									.create()
								alert!!.show()
							}
							"success" -> {
								alert?.dismiss()
								alert = AlertDialog.Builder(act)
									.setMessage(R.string.register_at_the_stop_success)
									.setNegativeButton(R.string.close, null)
									.create()
								alert!!.show()
							}
						}
					}
				}
			}
			101 -> {
				withdrawMoneyFragment?.apply {
					if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
						try {
							val jsonText = URLDecoder.decode(msg as String, "UTF-8")
							onSBPMembersInfo(JSONArray(jsonText))
						} catch (e: JSONException) {
						} catch (e: UnsupportedEncodingException) {
						} catch (e: IllegalArgumentException) {
						}
					}
				}
			}
			102 -> {
				withdrawMoneyFragment?.apply {
					if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
						try {
							val jsonText = URLDecoder.decode(msg as String, "UTF-8")
							onAddSBPMethodAdded(JSONObject(jsonText))
						} catch (e: JSONException) {
						} catch (e: UnsupportedEncodingException) {
						} catch (e: IllegalArgumentException) {
						}
					}
				}
			}
			99 -> withdrawMoneyFragment?.apply {
				if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					onPayoutComplete(msg as String)
				}
			}
			100 -> withdrawMoneyFragment?.apply {
				if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					onPaymentDeleted(msg as String)
				}
			}
			98 -> withdrawMoneyFragment?.apply {
				if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					onCardBindingLink(msg as String)
				}
			}
			82 -> {
				val parameters = (msg as String).split(" ")
				try {
					// Tokens 2 to 5 are required, and token 6 is optional with a default of 0. Any
					// index or parse error drops the whole message.
					val orderId = parameters[2].toLong()
					val freeWaiting = parameters[3].toInt()
					val waitingTime = parameters[4].toLong()
					val taxiDistance = parameters[5].toFloat()
					val serverAlarmTimer = if (parameters.size > 6) parameters[6].toInt() else 0

					if (currentOrdersList?.isActive == true)
						currentOrdersList!!.orderPickupDistance(
							orderId,
							freeWaiting,
							waitingTime,
							taxiDistance,
							serverAlarmTimer,
						)
				} catch (ignored: Exception) {}
			}
			47 -> {
				val statusInfo = (msg as String).split(" ")
				try {
					val statusId = statusInfo[2].toLong()
					val statusOrderId = statusInfo[3].toInt()
					// Parsed as Int first, so a timestamp beyond Int range throws and the message
					// is dropped.
					val timeStamp = statusInfo[4].toInt().toLong()
					val orderStatus = statusInfo[5].toInt()

					if (currentOrdersList?.isActive == true)
						currentOrdersList!!.reserveOrderStatus(
							orderStatus,
							statusId,
							statusOrderId,
							timeStamp
						)
				} catch (e: Exception) {
					return
				}
			}
			46 -> {
				val orderParameters = (msg as String).split(" ")
				try {
					val orderId = orderParameters[2].toLong()
					val driverId = orderParameters[3].toInt()
					val timeStamp = orderParameters[4].toInt().toLong()
					val price = orderParameters[5].toInt()
					val discount = orderParameters[6].toInt()

					if (currentOrdersList?.isActive == true)
						currentOrdersList!!.orderReserved(
							orderId,
							driverId,
							timeStamp,
							price,
							discount
						)
				} catch (e: Exception) {
					return
				}
			}
			17 -> {
				val units = service.units
				// Uses the first unit's currency, or an empty string when there are no units.
				val currency = if (units.isNotEmpty()) getString(CommonFunctions.getCurrencyId(units[0])) else ""
				// remove trailing zeros
				val balance = String.format(Locale.getDefault(), "%.02f", service.balance)
					.replace(".", ",")
					.replace(",00", "")
				// Examples: 1234.5 becomes "1234.50", then "1234,50"; 1200.0 becomes "1200,00",
				// then "1200".
				binding.driverInfo.tvBalance.text = "$balance $currency"

				// A balance update closes an open HTML screen before anything else.
				if (htmlFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
					backToMainFragment()
					return
				}
				if (withdrawMoneyFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
					val payoutProvider = act.talmefenService?.payoutProvider
					// The withdraw screen is closed once no payout provider remains.
					if (payoutProvider == null) {
						backToMainFragment()
						return
					}
					(withdrawMoneyFragment ?: return).updateInfo(payoutProvider, service.balance)
				}
			}
			69 -> {
				// Any running countdown is interrupted first, so at most one thread ticks. A
				// shiftLeft of zero or less shows the placeholder instead.
				if (shiftCountdown != null) {
					shiftCountdown!!.interrupt()
					shiftCountdown = null
				}
				val shiftSeconds = service.shiftLeft
				if (shiftSeconds > 0) {
					shiftCountdown = CountdownToZeroThread(shiftSeconds, shiftCountdownCallback)
					shiftCountdown?.start()
				} else {
					binding.driverInfo.tvShift.text = "-:--"
				}
			}
			70 -> updateRating()
			71 -> {
				// Ignored unless the rating fragment is added. Rating info is token 2 and bonus is
				// token 3.
				if (ratingFragment?.isAdded != true) return
				val bonusInfo = (msg as String).split(" ")
				if (bonusInfo.size > 3) {
					val ratingInfo = bonusInfo[2]
					val bonus = bonusInfo[3]
					ratingFragment!!.onRatingInfo(ratingInfo, bonus)
				}
			}
			77 -> {
				try {
					val jsonText = msg as String?
					val decodedJSON = URLDecoder.decode(jsonText, "UTF-8")
					val orderInfo = JSONObject(decodedJSON)
					// A missing id or drivers field throws JSONException, which is only logged.
					val orderId = orderInfo.getLong("id")
					val drivers = orderInfo.getInt("drivers")
					if (currentOrdersList?.isActive == true) currentOrdersList!!.stopInfoChanged(
						orderId,
						drivers
					)
				} catch (e: JSONException) {
					e.printStackTrace()
				} catch (e: UnsupportedEncodingException) {
					e.printStackTrace()
				}
			}
			84 -> if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				currentOrderFragment?.makeScreenshot()
			}
			81 -> if (historyFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				historyFragment!!.onStatistics(msg as String)
			}
			87 -> if (historyFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				historyFragment!!.onHistory(msg as String)
			}
			26 -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				chatFragment!!.onMessage(msg as String)
			}
			40 -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				chatFragment!!.onMessageAck(msg as String)
			}
			41 -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				try {
					// The payload is a bare number. Non-numeric text is ignored.
					val date = (msg as String).toLong()
					chatFragment!!.onMessageRead(date)
				} catch (e: NumberFormatException) {
				}
			}
			19 -> {
				val statusOrderInfo = (msg as String).split(" ")
				// Each field defaults to 0 on its own when missing or unparsable. Token 3 is not
				// read.
				var orderId = 0L
				try {
					orderId = statusOrderInfo[2].toLong()
				} catch (e: Exception) {
				}
				var statusId = 0
				try {
					statusId = statusOrderInfo[4].toInt()
				} catch (e: Exception) {
				}
				var orderStatus = 0L
				try {
					orderStatus = statusOrderInfo[5].toInt().toLong()
				} catch (e: Exception) {
				}
				if (currentOrdersList?.isActive == true) {
					// getOrderById receives the status fields, and the list is updated only when
					// it returns an order.
					val order = service.getOrderById(orderId, statusId, orderStatus)
					if (order != null) {
						currentOrdersList!!.orderStatus(order)
					}
				}
			}
			73 -> {
				if (null != mMainMenuAdapter) mMainMenuAdapter!!.setAlarmEnabled(service.alarmEnabled)
			}
		}
	}
}
