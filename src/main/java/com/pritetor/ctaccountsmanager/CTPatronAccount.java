package com.pritetor.ctaccountsmanager;

/**
 * One patron account as the account web service describes it, with the password it was validated
 * with. Accounts are stored and passed between screens as Gson JSON.
 */
public class CTPatronAccount {
    public String name;
    public String barcode;
    /**
     * The service's answer does not include it. readPatron copies it in so later requests can send
     * it.
     */
    public String password;
    public String expirationDate;
    public String homeLibrary;
    public String pickupLibrary;
    /**
     * It is set on validation and replaced again on every item list fetch.
     */
    public double totalFines;
}
