/*
 * Progress dialog whose content view is whatever service.operate(2, tips) returns, cast to a View.
 * The other methods only rename Dialog's cancelable, cancel-listener and dismiss calls.
 */
package cn.bravitor.sdk.jar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 进度对话框
 */
class loading extends Dialog{
	
	loading(Context context){
		super(context);
	}
	
	static loading createDialog(Context context, String tips){
		loading dialog = new loading(context);
		dialog.setProgress(tips);
		return dialog;
	}
	
	void setCloseable(boolean closeable){
		setCancelable(closeable);
	}
	
	void setProgress(String tips){
		setContentView((View) service.operate(2, tips));
	}
	
	void setCancelHandler(CancelHandler handler){
		setOnCancelListener(handler);
	}
	
	void kill(){
		dismiss();
	}
	
}
