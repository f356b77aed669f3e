package ru.talmefen.tadriver.nonmarket

/**
 * A bank of the SBP system: id is the member id sent to the server, title the bank's name.
 */
data class SBPMemberInfo(val id: String, val title: String)
