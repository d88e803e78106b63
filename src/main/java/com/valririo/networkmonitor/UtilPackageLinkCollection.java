/*
 * Holds link data for a whole package rather than for single processes, starting with a package
 * record whose uid is 0.
 */
package com.valririo.networkmonitor;

public class UtilPackageLinkCollection extends UtilLinkCollection {
    PackageConn mPkgInfo;

    public UtilPackageLinkCollection() {
        super();
        m_processLinkColleciton = null;
        mPkgInfo = new PackageConn();
        mPkgInfo.mUid = 0;
    }

}
