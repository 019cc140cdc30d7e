/*
 * Fixed set of KYC states; valueOf throws for any other name.
 */
package com.fenvora.finnsys.model;

public enum KycStatusEnum {
    SUBMITTED, OK, ACCEPTED, UNKNOWN, FAILED, REJECTED
}
