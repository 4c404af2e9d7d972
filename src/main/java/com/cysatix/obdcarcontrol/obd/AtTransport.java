/*
 * Declares an empty public class that has no members.
 */
package com.cysatix.obdcarcontrol.obd;

public class AtTransport {
}
