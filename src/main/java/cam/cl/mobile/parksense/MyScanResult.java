/*
 * Holds one Wi-Fi scan's results together with that scan's number, read and replaced through plain
 * getters and setters.
 */
package cam.cl.mobile.parksense;

import android.net.wifi.ScanResult;

import java.util.List;

class MyScanResult {

	int scannumber;
	List<ScanResult> resultlist;

	public MyScanResult(int num, List<ScanResult> list) {
		this.scannumber = num;
		// The caller's list is kept by reference, not copied.
		this.resultlist = list;
	}

	public int getScannumber() {
		return scannumber;
	}

	public void setScannumber(int scannumber) {
		this.scannumber = scannumber;
	}

	public List<ScanResult> getResultlist() {
		return resultlist;
	}

	public void setResultlist(List<ScanResult> resultlist) {
		this.resultlist = resultlist;
	}
}
