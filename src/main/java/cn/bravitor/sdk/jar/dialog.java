/*
 * Wraps AlertDialog.Builder under the SDK's own name, adding no behaviour.
 */
package cn.bravitor.sdk.jar;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 对话框
 */
final class dialog{
	
	static class Builder extends AlertDialog.Builder{
		Builder(Context context){
			super(context);
		}
	}
	
}
