package com.pritetor.ctaccountsmanager;

/**
 * One item checked out to a patron, now or in the reading history.
 */
public class CTCheckoutItem {
    public String recordId;
    public String title;
    public String status;
    /**
     * This is text from the service and is never parsed as a date here.
     */
    public String checkoutDate;
    public boolean isOverdue;
}
