/*
 * Holds one network interface's name, addresses, mask, flags, status.
 */
package com.valririo.networkmonitor;

public class UtilInterface {
	int status;
	int mask;
	int flags;
	String HWAddr;
	String IPAddr;
	String name;

}
