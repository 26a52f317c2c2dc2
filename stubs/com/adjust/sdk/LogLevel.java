// Stand-in for the Adjust SDK's LogLevel (no attribution server here).
package com.adjust.sdk;

/**
 * Only two of the real Adjust log levels exist here.
 */
public enum LogLevel { VERBOSE, SUPRESS }
