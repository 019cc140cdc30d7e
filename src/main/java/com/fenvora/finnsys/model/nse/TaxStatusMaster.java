/*
 * Holds one tax status code, its description and the flags that describe the holders it allows. Of
 * these, only the nominee flag can be read back.
 */
package com.fenvora.finnsys.model.nse;

// One entry of the tax status master.
public class TaxStatusMaster {

    private String taxStatusCode;
    private String taxStatusDescription;
    /**
     * Any flag whose setter is not called stays false, the Java default for boolean.
     */
    private boolean minorFlag;
    private boolean corporateFlag;
    private boolean nomineeFlag;
    private boolean residentFlag;
    private boolean jointHoldersFlag;

    public void setTaxStatusCode(String taxStatusCode) {
        this.taxStatusCode = taxStatusCode;
    }

    public void setTaxStatusDescription(String taxStatusDescription) {
        this.taxStatusDescription = taxStatusDescription;
    }

    public void setMinorFlag(boolean minorFlag) {
        this.minorFlag = minorFlag;
    }

    public void setCorporateFlag(boolean corporateFlag) {
        this.corporateFlag = corporateFlag;
    }

    /**
     * The only getter here, so the nominee flag is the one value other code can read from this
     * class.
     */
    public boolean getNomineeFlag() {
        return nomineeFlag;
    }

    public void setNomineeFlag(boolean nomineeFlag) {
        this.nomineeFlag = nomineeFlag;
    }

    public void setResidentFlag(boolean residentFlag) {
        this.residentFlag = residentFlag;
    }

    public void setJointHoldersFlag(boolean jointHoldersFlag) {
        this.jointHoldersFlag = jointHoldersFlag;
    }
}
