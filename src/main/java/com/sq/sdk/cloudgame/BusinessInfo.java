package com.sq.sdk.cloudgame;

/** One business (product) the cloud SDK serves. */
public class BusinessInfo {
}
