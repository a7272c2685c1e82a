/*
 * Holds plain public text fields for a device entry and its help content.
 */
package de.synevia.emotion_m25.service;

public class MyDeviceBean {

    public String title;
    public String description;
    public String label;
    public String hint;

    public String help_title;
    public String help_description;
    public String help_image;
}
