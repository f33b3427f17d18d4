/*
 * Holds the display text, image and link fields for one digital service entry.
 */
package com.pritetor.prairiecat.ctobjects;

public class CTDigitalService {
    public String serviceImage;
    public String serviceName;
    public String serviceDescription;
    public String serviceURL;
    public String serviceSelector;
}
