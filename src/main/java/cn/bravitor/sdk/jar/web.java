/*
 * Shows the WAP cashier in a non-cancellable dialog: a close button above a JavaScript-enabled
 * WebView. The WebView loads the order's open_url, or the cashier URL built from mode and token_id
 * when open_url is absent. When the page navigates to a URL containing /wap/return,
 * regetOrderStatus queries the platform on a worker thread. It then reports on the main thread:
 * code 1 goes to operate(8), and anything else goes to operate(6, "-1001").
 */
package cn.bravitor.sdk.jar;

import java.util.LinkedHashMap;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * WAP收银台窗口
 */
class web extends Dialog{
	
	web(Activity context, LinkedHashMap<String, String> order){
		super(context);
		String url = order.get("open_url");
		if(url == null)
			url = cashier(order);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		Button close = new Button(context);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onBackPressed();
			}
		});
		layout.addView(close);
		
		WebView view = new WebView(context);
		view.getSettings().setJavaScriptEnabled(true);
		view.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(url.contains("/wap/return")){
					regetOrderStatus();
					// Returning true keeps the WebView from loading the return page itself; all
					// other URLs load normally.
					return true;
				}
				return false;
			}
		});
		view.loadUrl(url);
		layout.addView(view);
		
		setContentView(layout);
		setCancelable(false);
	}
	
	@Override
	public void onBackPressed(){
		service.operate(25, this);
	}
	
	/**订单的收银台页面
	 */
	static String cashier(LinkedHashMap<String, String> order){
		// Mode picks the host, so "0" gives URL_HOST[0]. A non-numeric mode throws
		// NumberFormatException, and one outside 0–1 throws ArrayIndexOutOfBoundsException.
		// Example: mode 0 and token abc give the host plus /wap/pay?token_id=abc.
		return config.URL_HOST[Integer.parseInt(order.get("mode"))] + "/wap/pay?token_id=" + order.get("token_id");
	}
	
	/**向平台查询订单支付结果
	 */
	static void regetOrderStatus(){
		new Thread(new Runnable(){
			@Override
			public void run(){
				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
				map.put("action", "get_order_status");
				// The token comes from the shared service.orderInfo, so that map has to be filled
				// before this thread runs.
				map.put("token_id", service.orderInfo.get("token_id"));
				final LinkedHashMap<String, String> ret = (LinkedHashMap<String, String>) service.operate(23, service.operate(1, map));
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run(){
						if("1".equals(ret.get("code")))
							service.operate(8, new String[]{ret.get("code"), ret.get("message")});
						else
							service.operate(6, "-1001");
					}
				});
			}
		}).start();
	}
	
}
