/*
 * A link collection that also records a remote IP address.
 */
package com.valririo.networkmonitor;

import java.util.ArrayList;

public class UtilIPAddrLinkCollection extends UtilLinkCollection{
	String RemoteIPaddr;
	public ArrayList<UtilSingleLink> m_processLinkColleciton;
}
