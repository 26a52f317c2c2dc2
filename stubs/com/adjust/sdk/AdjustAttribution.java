// Stand-in for the Adjust SDK's AdjustAttribution (no attribution server here): plain data.
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;
    public String trackerToken;
    public String trackerName;
    public String clickLabel;
}
