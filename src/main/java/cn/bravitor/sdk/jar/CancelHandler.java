/*
 * Stops a download when its progress dialog is cancelled, by setting the shared service.dlStop
 * flag and interrupting the download thread.
 */
package cn.bravitor.sdk.jar;

import android.content.DialogInterface;

/**
 * 取消下载
 */
class CancelHandler implements DialogInterface.OnCancelListener{
	
	private Thread thread;
	
	CancelHandler(Thread thread){
		this.thread = thread;
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		service.dlStop = true;
		thread.interrupt();
	}
	
}
