/*
 * Replaces the management server's plug-in API: a type the plug-in only passes through.
 */
package com.intel.dcm.intf.plugin.helpers;

public class LocationInfo {
}
