/*
 * Builds the SDK's own quick-pay dialog for an order. It shows one text line with subject and
 * total_fee. The pay button passes the cashier URL from web.cashier to service.operate(32, …), and
 * the close button calls service.operate(6, "-997"). reget asks the platform again for the order
 * status.
 */
package cn.bravitor.sdk.jar;

import java.util.LinkedHashMap;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * jar包自带的支付窗口
 */
class plugin extends Dialog{
	
	plugin(Activity context, final LinkedHashMap<String, String> order){
		super(context);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView info = new TextView(context);
		info.setText(order.get("subject") + "\n金额：" + order.get("total_fee"));
		layout.addView(info);
		
		Button pay = new Button(context);
		pay.setText("立即支付");
		pay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				service.operate(32, web.cashier(order));
			}
		});
		layout.addView(pay);
		
		Button close = new Button(context);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				service.operate(6, "-997");
			}
		});
		layout.addView(close);
		
		setContentView(layout);
		// Back presses and outside touches don't close it, so it leaves only through its buttons
		// or SDK code.
		setCancelable(false);
	}
	
	/**重新获取支付结果
	 */
	void reget(){
		web.regetOrderStatus();
	}
	
}
