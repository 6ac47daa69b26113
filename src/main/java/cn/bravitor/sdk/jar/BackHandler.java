/*
 * Relays messages from the quick-pay app back into the SDK: each message's what goes to
 * model.confirm, and obj is ignored.
 */
package cn.bravitor.sdk.jar;

import android.os.Handler;
import android.os.Message;

/**
 * 快捷版回传给jar包的消息：what为确认框类型
 */
class BackHandler extends Handler{
	
	private service.BravitorModel model;
	
	BackHandler(service.BravitorModel model){
		this.model = model;
	}
	
	@Override
	public void handleMessage(Message msg){
		model.confirm(msg.what);
	}
	
}
