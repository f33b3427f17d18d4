package com.pritetor.cteventsmanager;

/**
 * One library event. iCalStart and iCalEnd are local times written as yyyyMMdd'T'HHmmss; the event
 * travels between screens as Gson JSON.
 */
public class CTEvent {
    public String title;
    public String summary;
    /**
     * date and time are display text; iCalStart and iCalEnd are the ones to parse.
     */
    public String date;
    public String time;
    public String location;
    public String library;
    public String link;
    public String iCalStart;
    public String iCalEnd;
}
