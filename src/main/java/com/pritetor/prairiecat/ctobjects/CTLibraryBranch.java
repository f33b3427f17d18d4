/*
 * Holds one branch's contact, transit and opening-hours text. Most fields start as empty strings,
 * so length checks work before they are set. Call cleanValuesForWeekdays after the day fields are
 * filled, since it turns each day that is still empty into "Closed".
 */
package com.pritetor.prairiecat.ctobjects;

public class CTLibraryBranch {
    public String name = "";
    public String phone = "";
    public String address = "";
    public String position = "";
    public String bus = "";
    public String subway = "";
    public String monday = "";
    public String tuesday = "";
    public String wednesday = "";
    public String thursday = "";
    public String friday = "";
    public String saturday = "";
    public String sunday = "";
    public String hours = "";
    public String access = "";
    public String website = "";
    public String city;
    public String path;
    public boolean isSelected = false;

    /**
     * Only empty days change and days that already have text are kept, so calling this twice
     * changes nothing.
     */
    public void cleanValuesForWeekdays(){
        if(monday.length() == 0){
            monday = "Closed";
        }
        if(tuesday.length() == 0){
            tuesday = "Closed";
        }
        if(wednesday.length() == 0){
            wednesday = "Closed";
        }
        if(thursday.length() == 0){
            thursday = "Closed";
        }
        if(friday.length() == 0){
            friday = "Closed";
        }
        if(saturday.length() == 0){
            saturday = "Closed";
        }
        if(sunday.length() == 0){
            sunday = "Closed";
        }
    }
}
