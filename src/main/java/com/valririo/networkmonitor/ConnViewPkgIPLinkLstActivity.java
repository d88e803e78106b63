/*
 * Shows the network links of one package by hosting a ConViewPkgIPLinkLstFragment in
 * R.id.fragment_container, with the package picked from the launching intent. The intent carries
 * either a list position under INTENTDETAILCONNIND or a uid string under INTENTDETAILUID. A uid is
 * mapped to a package index through UtilWholeConnectionCollection, with one rescan if no package
 * matches. onCreate adds the first fragment and records its index in mIndex. onResume rebuilds the
 * index from the latest intent (stored by onNewIntent) and swaps fragments only when the index
 * differs. Both paths print and swallow any exception.
 */
package com.valririo.networkmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.List;

public class ConnViewPkgIPLinkLstActivity extends FragmentActivity
{
	
	/**
	 * Extra key for an int position in the package list; it is checked first, so it wins when both
	 * extras are present.
	 */
	public final static String INTENTDETAILCONNIND = "com.valririo.networkmonitor.CONNECTIONINDEX";
	/**
	 * Extra key for a uid sent as a decimal string, not as an int extra.
	 */
	public final static String INTENTDETAILUID = "com.valririo.networkmonitor.NAMEINDEX";

	private static final String Tag = "ConnViewPkgIPLinkLstActivity";
	private static final Boolean DEBUG_LOGGING = false;
	


	/**
	 * Index the shown fragment was built for; onResume compares the intent's index against it to
	 * avoid rebuilding for the same package.
	 */
	private int mIndex = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if (DEBUG_LOGGING) Log.i(Tag, "onCreate");
	    try
	    {
	        Intent intent = getIntent();
	        if (intent != null) 
	        {
		        
		        // Stays -1 when neither extra is present, and the fragment is then created with
		        // -1.
		        int index = -1;
		        if (intent.hasExtra(INTENTDETAILCONNIND))
		        {
		        	index = intent.getIntExtra(INTENTDETAILCONNIND, 0);
		        	if (DEBUG_LOGGING) Log.i(Tag, "package index =" + index);
		        }
		        else if (intent.hasExtra(INTENTDETAILUID))
		        {
		        	// A missing or non-numeric string throws NumberFormatException here, so the
		        	// catch below runs before setContentView and the screen gets no layout or
		        	// fragment.
		        	int uid = Integer.parseInt(intent.getStringExtra(INTENTDETAILUID));
		        	if (DEBUG_LOGGING) Log.i(Tag, "package uid =" + uid);
		        	index = UtilWholeConnectionCollection.GetPkgIndByUid(uid);
		        	if (DEBUG_LOGGING) Log.i(Tag, "package index =" + index);
		        	// -1 means no package with that uid is in the collection yet; updateNetStatus
		        	// rescans and the lookup is retried once, which can still give -1.
		        	if (index == -1)
		        	{
		        		UtilWholeConnectionCollection.updateNetStatus(getBaseContext());
		        		index = UtilWholeConnectionCollection.GetPkgIndByUid(uid);
		        	}
		        }
		        
		        mIndex = index;
				
				setContentView(R.layout.detail_view);
				// Adds the fragment only on a fresh start; after recreation the fragment manager
				// restores the one added earlier, and adding again would stack a second copy.
				if (findViewById(R.id.fragment_container) == null || savedInstanceState == null)
				{
					FragmentManager fragmentManager	= getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

					ConViewPkgIPLinkLstFragment linkFragment = ConViewPkgIPLinkLstFragment.newInstance(index);
					fragmentTransaction.add(R.id.fragment_container, linkFragment);
					fragmentTransaction.commit();		
					
				}
					
			}
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    
	}
	
	@Override
	protected void onPause() 
	{
		
		if (DEBUG_LOGGING) Log.i(Tag, "ConnViewPkgIPLinkLstActivity onPause");
		super.onPause();
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
        // Holds the newest intent when the activity was brought back, because onNewIntent stores
        // it with setIntent.
        Intent intent = getIntent();
        if (DEBUG_LOGGING) Log.i(Tag, "onResume");
		try
		{
			if (intent != null)
			{
		        int index = -1;
		        if (intent.hasExtra(INTENTDETAILCONNIND))
		        {
		        	index = intent.getIntExtra(INTENTDETAILCONNIND, 0);
		        	if (DEBUG_LOGGING) Log.i("Orvell", "package index =" + index);
		        }
		        else if (intent.hasExtra(INTENTDETAILUID))
		        {
		        	int uid = Integer.parseInt(intent.getStringExtra(INTENTDETAILUID));
		        	if (DEBUG_LOGGING) Log.i("Orvell", "package uid =" + uid);
		        	index = UtilWholeConnectionCollection.GetPkgIndByUid(uid);
		        	if (DEBUG_LOGGING) Log.i("Orvell", "package index =" + index);
		        	if (index == -1)
		        	{
		        		UtilWholeConnectionCollection.updateNetStatus(getBaseContext());
		        		index = UtilWholeConnectionCollection.GetPkgIndByUid(uid);
		        	}
		        }
		        if (DEBUG_LOGGING) Log.i(Tag, "onResume Intent index = " + index + " mIndex = " + mIndex);
		        
		        
		        // Returns when the index matches the shown fragment, which is always the case on
		        // the resume right after onCreate; it also returns when the layout has no
		        // container.
		        if ((mIndex == index) || (findViewById(R.id.fragment_container) == null))
					return;
		        
			    FragmentManager fragmentManager	= getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
				// Removes every fragment the manager holds, skipping null entries, and commits
				// that before a second transaction adds the replacement.
				List<Fragment> fraglst = fragmentManager.getFragments();
				for (int i = 0; i < fraglst.size(); ++i)
				{
					Fragment frag = fraglst.get(i);
					if (DEBUG_LOGGING) Log.i("Orvell", "Remove fragment " + frag.toString());
					if (frag != null)
						fragmentTransaction.remove(frag);
				}
				fragmentTransaction.commit();
				
				FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
				ConViewPkgIPLinkLstFragment linkFragment = ConViewPkgIPLinkLstFragment.newInstance(index);
				if (linkFragment != null)
				{
					fragmentTransaction1.add(R.id.fragment_container, linkFragment);
					if (DEBUG_LOGGING) Log.i("Orvell", "ADD fragment " + linkFragment.toString());
				}
				else
				{
					if (DEBUG_LOGGING) Log.e(Tag, "Need check linkFragment why is null");
				}
				fragmentTransaction1.commit();
				if (DEBUG_LOGGING) Log.i("Orvell", "Fragmenttrasction linkfragment commit");
			}
		}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

	    
	}



	@Override
	protected void onStart() 
	{
		if (DEBUG_LOGGING) Log.i(Tag, "onStart");
		super.onStart();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent in the following onResume would still return the first
        // launching intent, and the new extras would be ignored.
        setIntent(intent);
        super.onNewIntent(intent);
    }

	

	
	
}
