/*
 * Holds build identification strings as package-private constants.
 */
package com.brirevex.agar;

class version {
	final static String version = "2.1.62-3ebf73e";
	final static String date = "Fri Sep 12 10:26:45 2014";
	final static String user = "builduser";
	final static String machine = "workstation";
}
