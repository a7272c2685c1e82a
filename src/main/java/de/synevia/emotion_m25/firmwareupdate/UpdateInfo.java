/*
 * Describes one available update: which element it targets, a version string, download and
 * changelog links, a server id, description and warning lines, and a safety flag. The fields have
 * no setters here, so they are filled from outside the class. toString joins the fields into one
 * text block, and getVersion parses the version string into an SWVersion.
 */
package de.synevia.emotion_m25.firmwareupdate;

import de.synevia.emotion_m25.parameters.SWVersion;

import java.util.List;

public class UpdateInfo {
    private String Element;
    private String Version;
    private String DownloadURL;
    private String ChangelogURL;
    private String ServerID;
    private List<String> Description;
    private List<String> Warning;
    /**
     * Any positive value counts as safety relevant; zero and negative values do not.
     */
    private int SafetyRelevant;

    public UpdateInfo() {

    }

    public String getElement() {
        return Element;
    }
    public String getDownloadURL() {
        return  DownloadURL;
    }
    public String getChangelogURL() {
        return  ChangelogURL;
    }
    public String getServerID() {
        return  ServerID;
    }
    public List<String> getDescription() {
        return  Description;
    }
    public List<String> getWarning() {
        return  Warning;
    }
    public boolean isSafetyRelevant() { return  SafetyRelevant > 0;}

    @Override
    public String toString() {
        String descr = "";
        String warn = "";
        // Each line is followed by ", ", so the joined text keeps a trailing separator, for
        // example "a, b, ".
        for(String s: Description) {
            descr = descr + s + ", ";
        }
        for(String s: Warning) {
            warn = warn + s + ", ";
        }
        return Element + "\n" + Version + "\n"+ DownloadURL + "\n" + ChangelogURL + "\n" + ServerID + "\n"+
                descr + "\n" + warn;
    }
    public SWVersion getVersion(){
        // Expects one type character followed by three dot-separated numbers, e.g. "X1.2.3" gives
        // type 'X' and 1, 2, 3. Fewer parts throw ArrayIndexOutOfBoundsException, and non-numeric
        // parts throw NumberFormatException.
        char type = Version.charAt(0);
        String parts[] = Version.substring(1).split("\\.");
        // shortValue keeps only the low 16 bits, so numbers above 32767 wrap.
        short k = new Integer(Integer.parseInt(parts[0])).shortValue();
        short l = new Integer(Integer.parseInt(parts[1])).shortValue();
        short m = new Integer(Integer.parseInt(parts[2])).shortValue();
        return new SWVersion(type, k, l, m);
    }

}
