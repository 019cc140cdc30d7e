/*
 * Gson fills the private fields by reflection, so the class needs no setters.
 */
package com.fenvora.finnsys.model.response;

// The KYC service's answer, read by Gson.
public class CheckKycResponse {

    private boolean success;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Null when the answer has no data object.
     */
    public Data getData() {
        return data;
    }

    public static class Data {

        private String kycStatus;

        public String getKycStatus() {
            return kycStatus;
        }
    }
}
