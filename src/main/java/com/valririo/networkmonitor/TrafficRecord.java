/*
 * One sample of cumulative TX and RX bytes with its millisecond timestamp.
 */
package com.valririo.networkmonitor;

public class TrafficRecord {
	long txBytes = 0;
	long rxBytes = 0;
	long currTimes = 0;

	public TrafficRecord(long TX, long RX, long time) {
		txBytes = TX;
		rxBytes = RX;
		currTimes = time;
	}
	
}
