/*
 * Records which legal restrictions apply, using one boolean flag per restriction and lists of unit
 * titles attached to each restriction. The flags and the lists are filled separately through their
 * own setters and add methods. hasRestrictions reads only the flags, so titles added to a list do
 * not count unless a flag is also set.
 */
package ru.talmefen.tadriver.nonmarket

import java.io.Serializable

class LawRestrictions : Serializable {

    var noContract = false
    var noSelfEmployedStatus = false
    var noEntrepreneurStatus = false
    var noTaxiLicense = false
    var noCarrierLicense = false
    var noCitizenshipRu = false
    var noEntrepreneurOkvedTaxi = false
    var noEntrepreneurOkvedCourier = false
    var noEntrepreneurOkvedCargo = false
    var noCriminalRecordsInfo = false

    /**
     * Each add method appends to its list without checking for duplicates, so the same title added
     * twice appears twice.
     */
    var noContractUnits = ArrayList<String>()
    fun addNoContractUnit(title: String) {
        noContractUnits.add(title)
    }

    /**
     * Unlike the other lists, this one has no flag of the same name.
     */
    var noLegalStatusUnits = ArrayList<String>()
    fun addNoLegalStatusUnit(title: String) {
        noLegalStatusUnits.add(title)
    }

    var noEntrepreneurOkvedTaxiUnits = ArrayList<String>()
    fun addNoEntrepreneurOkvedTaxiUnits(title: String) {
        noEntrepreneurOkvedTaxiUnits.add(title)
    }

    var noEntrepreneurOkvedCourierUnits = ArrayList<String>()
    fun addNoEntrepreneurOkvedCourierUnits(title: String) {
        noEntrepreneurOkvedCourierUnits.add(title)
    }

    var noEntrepreneurOkvedCargoUnits = ArrayList<String>()
    fun addNoEntrepreneurOkvedCargoUnits(title: String) {
        noEntrepreneurOkvedCargoUnits.add(title)
    }

    var noTaxiLicenseUnits = ArrayList<String>()
    fun addNoTaxiLicenseUnit(title: String) {
        noTaxiLicenseUnits.add(title)
    }

    var noCarrierLicenseUnits = ArrayList<String>()
    fun addNoCarrierLicenseUnit(title: String) {
        noCarrierLicenseUnits.add(title)
    }

    var noCitizenshipRuUnits = ArrayList<String>()
    fun addNoCitizenshipRuUnits(title: String) {
        noCitizenshipRuUnits.add(title)
    }

    var noCriminalRecordsInfoUnits = ArrayList<String>()
    fun addNoCriminalRecordsInfoUnits(title: String) {
        noCriminalRecordsInfoUnits.add(title)
    }

    /**
     * Returns true if any of the ten boolean flags is set. A new restriction flag has to be added
     * here as well, or it will be ignored.
     */
    fun hasRestrictions() = (noContract || noSelfEmployedStatus || noEntrepreneurStatus  || noTaxiLicense ||
            noCarrierLicense  || noCitizenshipRu || noEntrepreneurOkvedTaxi || noEntrepreneurOkvedCourier ||
            noEntrepreneurOkvedCargo || noCriminalRecordsInfo)
}
