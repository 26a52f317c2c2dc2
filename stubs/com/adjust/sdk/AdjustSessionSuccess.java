// Stand-in for the Adjust SDK's AdjustSessionSuccess (no attribution server here): plain data.
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String adid;
}
