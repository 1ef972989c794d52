package com.galravex.lib.bean;

/**
 * A standby domain for one DomainType (GMSDKUtil.putReserveDomainParameter).
 */
public class ReserveDomainParameter {
}
