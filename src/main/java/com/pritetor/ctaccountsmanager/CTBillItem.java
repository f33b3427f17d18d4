package com.pritetor.ctaccountsmanager;

/**
 * One bill on a patron's account; the amount is the text the service gives, e.g. "$1.50".
 */
public class CTBillItem {
    public String description;
    /**
     * This is text as the service sends it and is never parsed into a number here.
     */
    public String amount;
}
