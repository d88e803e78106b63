/*
 * Turns text into a table: each line is trimmed and split on whitespace into fields. The column
 * names passed in map a name to a field position for lookups.
 */
package com.valririo.networkmonitor;

import java.util.ArrayList;
import java.util.List;

public class UtilContentParser {
	String mContent;
	int mRecNum = 0;
	String [] mLine;
	List<String[]> mItemLst;
	String [] mName;
	
	public UtilContentParser (String data, String [] itemName) {
		mContent = data;
		mLine = mContent.split("\n");
		mItemLst = new ArrayList<String[]>();
		// The line count includes blank lines, and each blank line becomes a record with one empty
		// field.
		mRecNum = mLine.length;
		
		for(int i=0;i<mLine.length;i++) {
			mLine[i] = mLine[i].trim();
			String [] temp =  mLine[i].split("\\s+");
			mItemLst.add(temp);
		}
		
		mName = itemName;
	}
	
	public int getItemNum() {
		return mItemLst.size();
	}
	
	public String getItemByName(String name, int index) {
		String item = null;
		for(int i=0;i<mName.length;i++) {
			// If several names match, the last one wins. A record too short for that position
			// yields null.
			if(mName[i].equalsIgnoreCase(name) && i<mItemLst.get(index).length) {
				item = mItemLst.get(index)[i];
			}
		}
		return item;
	}
	
	public int GetItemIndByName( String name) {
		int ind;
		for(ind=0;ind<mName.length;ind++)
		{
			if(mName[ind].equalsIgnoreCase(name))
			{
				break;
			}
		}
		// Returns mName.length when no name matches.
		return ind;
	}
	
	public String[] getRecordByIndex(int index) {
		return (index<mRecNum)?mItemLst.get(index):null;
	}
	
	public String getItemByName(int itemind, int recordindex) {
		return (itemind<mItemLst.get(recordindex).length)?mItemLst.get(recordindex)[itemind]:null;
	}
}
