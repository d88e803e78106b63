/*
 * Groups one uid's links with its package name and TX/RX byte counts. The link list is created on
 * the first insert, so GetLinkNum reports 0 until then.
 */
package com.valririo.networkmonitor;

import java.util.ArrayList;

public class UtilLinkCollection {

	String mPackageName;
	public ArrayList<UtilSingleLink> m_processLinkColleciton = null;
	int mUid;
	long mTxBytes = 0; 
	long mRxBytes = 0;

	public int GetLinkNum() {
		return (m_processLinkColleciton==null)? 0 : m_processLinkColleciton.size(); 
	}
	
	public void InsertUtilSingleLink(UtilSingleLink link){
		if (m_processLinkColleciton==null) {
			m_processLinkColleciton = new ArrayList<UtilSingleLink>();
		}
		
		m_processLinkColleciton.add(link);
		
	}
	
	public void UpdatePackageInfo(int uid, long tx, long rx){
		mUid = uid;
		mTxBytes = tx;
		mRxBytes = rx;
	}
}
