/*
 * Holds one running process's details (name, pid, the package names it hosts, uid and time used),
 * filled by setters and read back by getters with no checks or defaults beyond Java's zero and
 * null.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.model;

//执行应用（进程）的model类
public class AppInfoModule {
	//进程名
	private String mProcessName;
	//进程pid
	private int pid;
	//进程所包含的所有apk 的包名
	private String[] mPkgNames;
	//进程的 Uid
	private int mUid;
	//进程的运行时间
	private long mTimeUsed;
	public int getPid() {
		return pid;
	}
	/**
	 * Returns the stored array itself, so a caller that changes its elements changes this model
	 * too.
	 */
	public String[] getmPkgNames() {
		return mPkgNames;
	}
	public String getmProcessName() {
		return mProcessName;
	}
	public long getmTimeUsed() {
		return mTimeUsed;
	}
	public int getmUid() {
		return mUid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public void setmPkgNames(String[] mPkgNames) {
		this.mPkgNames = mPkgNames;
	}
	public void setmProcessName(String mProcessName) {
		this.mProcessName = mProcessName;
	}
	public void setmTimeUsed(long mTimeUsed) {
		this.mTimeUsed = mTimeUsed;
	}
	public void setmUid(int mUid) {
		this.mUid = mUid;
	}
}
