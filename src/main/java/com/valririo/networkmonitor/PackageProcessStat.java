/*
 * Tracks the CPU activity of one uid's processes by sampling each process's user and system time
 * from its stat file. The constructor registers pids with unset baselines. Each Update call clears
 * every active flag, reads fresh times through a reflected Process.readProcFile, and marks a pid
 * active when its times differ from the stored baseline, returning those pids. The first
 * successful read of a pid only records the baseline. GetProcessStateByPID reports the flag left
 * by the latest Update.
 */
package com.valririo.networkmonitor;

import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PackageProcessStat {
	static final String TAG = "PackageProcessStat";
	static int PROC_SPACE_TERM = (int)' ';
	static int PROC_OUT_LONG = 0x2000;
	/**
	 * Skips the first thirteen space-terminated fields, then reads fields 13 and 14 as longs, so
	 * the output buffer receives utime and then stime.
	 */
	static final int PROCESS_STATS_FORMAT[] = new int[] {
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        PROC_SPACE_TERM,
        (PROC_SPACE_TERM|PROC_OUT_LONG),     // 13: utime
        (PROC_SPACE_TERM|PROC_OUT_LONG)     // 14: stime
    };
	
	/**
	 * A value of -1 in both base fields means no sample has been taken for this pid yet.
	 */
	public class ProcessStat {
		public int pid;
		public boolean active;
		public long base_utime;
		public long base_stime;
		
		public ProcessStat(int _pid) {
			pid = _pid;
			active = false;
			base_utime = -1;
			base_stime = -1;
		}
	}

	public int mUid;
	SparseArray<ProcessStat> mProcStatCollArray;
	
	/**
	 * Only pids registered here are ever sampled later. Duplicate pids keep one record each,
	 * because put replaces the earlier entry.
	 */
	public PackageProcessStat(int uid, ArrayList<Integer> pid_lst) {
		mUid = uid;
		
		if (pid_lst != null) {
			mProcStatCollArray = new SparseArray<ProcessStat>();
			
			for( int i=0; i<pid_lst.size(); ++i) {
				ProcessStat statCls = new ProcessStat(pid_lst.get(i));
				mProcStatCollArray.put(pid_lst.get(i), statCls);
			}
		}
	}
	
	/**
	 * A pid that was never registered reports false.
	 */
	public boolean GetProcessStateByPID(int pid) {
		boolean state = false;
		ProcessStat procstat = mProcStatCollArray.get(pid);
		if( procstat!= null )
			state = procstat.active;
		return state;
	}
	
	private void CleanPackageProcessState() {
		for( int i=0; i<mProcStatCollArray.size(); ++i) {
			int key = mProcStatCollArray.keyAt(i);
			mProcStatCollArray.get(key).active = false;
		}
	}
	
	public ArrayList<Integer> Update(ArrayList<Integer> pid_lst) {
		ArrayList<Integer> updateLst = new ArrayList<Integer>();
		// Resetting first means a process stays active only if its times moved since the previous
		// Update.
		CleanPackageProcessState();
		// With a list, only listed pids that are also registered get sampled, and the rest stay
		// inactive.
		if( pid_lst != null ) {
			for(int j=0; j<pid_lst.size(); ++j) {
				int pid = pid_lst.get(j);
				ProcessStat p = mProcStatCollArray.get(pid);
				if( p != null) {
					long[] newUSTimeLong = GetProcessUSTimeByPID(pid);
					if( newUSTimeLong != null) {
						// Example: a baseline of 120/40 and a new sample of 125/40 differ, so the
						// pid becomes active and the baseline becomes 125/40. Another read of
						// 125/40 leaves it inactive.
						if( newUSTimeLong[0] != p.base_utime || newUSTimeLong[1] != p.base_stime) {
							// the first sample only sets the baseline
							if(p.base_stime!=-1 || p.base_utime!=-1){
								p.active = true;
	    		    			p.base_utime = newUSTimeLong[0];
	    		    			p.base_stime = newUSTimeLong[1];
								updateLst.add(pid);
							} else {
	    		    			p.base_utime = newUSTimeLong[0];
	    		    			p.base_stime = newUSTimeLong[1];
							}
				    	}
					}
				}
			}
			return updateLst;
		}
		// With no list, every registered pid is sampled.
		for(int i=0;i<mProcStatCollArray.size();++i) {
			int pid = mProcStatCollArray.keyAt(i);
			ProcessStat p = mProcStatCollArray.get(pid);
			if( p != null) {
				long[] newUSTimeLong = GetProcessUSTimeByPID(pid);
				if( newUSTimeLong != null) {
					if( newUSTimeLong[0] != p.base_utime || newUSTimeLong[1] != p.base_stime) {
						if(p.base_stime!=-1 || p.base_utime!=-1){
							p.active = true;
    		    			p.base_utime = newUSTimeLong[0];
    		    			p.base_stime = newUSTimeLong[1];
							updateLst.add(pid);
						} else {
    		    			p.base_utime = newUSTimeLong[0];
    		    			p.base_stime = newUSTimeLong[1];
						}
			    	}
				}
			}
		}
		return updateLst;
	}
	
	/**
	 * Returns {utime, stime}, or null when readProcFile can't be reached through reflection or
	 * can't read the stat file, as for a process that has exited. Callers then keep the old
	 * baseline.
	 */
	public long[] GetProcessUSTimeByPID(int pid) {
		long[] buf = new long[2];
		try {
			Method mReadProcFile = android.os.Process.class.getMethod(
	                "readProcFile", String.class, int[].class,
	                String[].class, long[].class, float[].class);
			// readProcFile fills buf in place. A false result means the file could not be read.
			if (!(Boolean) mReadProcFile.invoke(null, "/proc/" + pid + "/stat", PROCESS_STATS_FORMAT, null, buf, null))
				return null;
		} catch (NoSuchMethodException nsme) {
	        Log.e(TAG, "Error! Could not get access to JNI method - readProcFile");
	        return null;
	    } catch (InvocationTargetException ite) {
	        Log.e(TAG, "Error! Could not invoke JNI method - readProcFile");
	        return null;
	    } catch (IllegalAccessException iae) {
	        Log.e(TAG, "Error! Illegal access while invoking JNI method - readProcFile");
	        return null;
	    }
		return buf;
	}
}
