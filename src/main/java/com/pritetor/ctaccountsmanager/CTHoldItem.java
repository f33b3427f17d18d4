package com.pritetor.ctaccountsmanager;

/**
 * One hold a patron has placed.
 */
public class CTHoldItem {
    /**
     * This is the value to pass in manageItems' recordIds to act on this hold.
     */
    public String recordId;
    public String title;
    public String status;
    public boolean isReady;
    public boolean isFrozen;
}
