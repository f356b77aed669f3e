/*
 * Enumerates main-menu actions, with an UNKNOWN value alongside the named ones.
 */
package ru.talmefen.tadriver.nonmarket

enum class MainMenuAction {
	START_FROM_THE_CURB,
	CALL_TO_DISPATCHER,
	MY_MESSAGES,
	RECHARGE_BALANCE,
	BUY_SHIFT,
	WITHDRAW_MONEY,
	ACCOUNT_HISTORY,
	CHOOSE_CAR,
	SETTINGS,
	INVITE_FRIEND,
	SEND_FEEDBACK_MENU,
	SHOW_ALARM_HELP,
	ABOUT,
	UNKNOWN
}
