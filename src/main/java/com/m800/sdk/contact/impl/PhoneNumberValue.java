/*
 * Three constants naming phone number components: nation code, region code, national number.
 */
package com.m800.sdk.contact.impl;

enum PhoneNumberValue {
    NationCode, RegionCode, NationalNumber;
}
