/*
 * Stand-in for the SMS billing SDK's configuration (package unnamed), written from its callers
 * GameCanvas and ArchiveData. Every value comes from the MIDlet's app properties (the JAD); none
 * is fixed here.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Dialog {
    private static MIDlet midlet;

    public Dialog(MIDlet owner) {
        midlet = owner;
    }

    private static String get(String key) {
        String value = midlet == null ? null : midlet.getAppProperty(key);
        return value == null ? "" : value.trim();
    }

    /** A property holding two values separated by a comma. */
    private static String[] pair(String key) {
        String value = get(key);
        int comma = value.indexOf(',');
        if (comma < 0) {
            return new String[] { value, "" };
        }
        return new String[] { value.substring(0, comma).trim(), value.substring(comma + 1).trim() };
    }

    public static int getChannelId() {
        try {
            return Integer.parseInt(get("Sms-ChannelId"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The code prefix and the address for one item. */
    public static String[] getCodeInfo(int item) {
        return pair("Sms-CodeInfo-" + item);
    }

    public static String getVendorCode() {
        return get("Sms-VendorCode");
    }

    public static String getChannelName() {
        return get("Sms-ChannelName");
    }

    public static String getSubCode() {
        return get("Sms-SubCode");
    }

    public static String getPortCode() {
        return get("Sms-PortCode");
    }

    public static String[] getInfoCodes() {
        return pair("Sms-InfoCodes");
    }

    public static String getCustomCode() {
        return get("Sms-CustomCode");
    }

    public static String getUrl() {
        return get("Sms-MoreGamesUrl");
    }

    /** The message body and the address for one billing code. */
    public static String[] getCodes(int code, int fee) {
        String[] info = pair("Sms-Code-" + code);
        return new String[] { info[0] + " " + fee, info[1] };
    }
}
