/*
 * Runs a payment flow for a host Activity: the constructor records the Activity, the result
 * Handler and screen scale factors, and bravitor checks an order map and then fetches order
 * details on a worker thread. The worker posts its outcome to the forward Handler, which either
 * loads a payment plugin by reflection, shows an in-process plugin window or opens a web view.
 * Almost all work goes through the static operate dispatcher, which maps integer codes to
 * BravitorModel methods or native calls and turns any exception into a null result. State is
 * shared through static fields (context, callback, orderInfo, token, progress, plugin, wapview),
 * so a service must be constructed before any operate call, and bravitor must fill orderInfo
 * before the methods that read it. Results reach the host as callback messages carrying order_id
 * and result.
 */
package cn.bravitor.sdk.jar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.iharder.Base64;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is static, so all instances share them; constructing a second service replaces
 * context, callback, the scale factors and nativeClass for everyone.
 */
public class service{
	
	/**
	 * Set by the constructor and null before it; operate codes 15, 16, 33, 35, 46, 47 and 48, plus
	 * api and user, call into it.
	 */
	private static ndkcls nativeClass;
	
	/**
	 * The Activity that dialogs, toasts, preferences and intents are built from; operate
	 * dereferences it on every call.
	 */
	static Activity context = null;//Activit对象
	/**
	 * Rebuilt by each bravitor call, starting with only "mode"; many model methods call get on it
	 * without a null check, so they need bravitor to have run first.
	 */
	static LinkedHashMap<String, String> orderInfo = null;//订单信息
	/**
	 * Receives the final results: tell sends the caller's code with an order_id/result map, the
	 * download handler sends 3001, and alert buttons send a parsed code.
	 */
	protected static Handler callback = null;//回调;
	
	/**
	 * Returned as a decimal string by version() and reported as "av" by phone().
	 */
	private static final int ver = 8;//版本号
	/**
	 * Gates log(); it is turned on by setlog or by forward when the device serial equals one fixed
	 * value.
	 */
	private static boolean canlog =false;
	
	protected static float density = 1;//密度
	/**
	 * Ratio of the actual screen to a 480x800 reference, with the axes swapped in landscape; a
	 * 1080x1920 portrait screen gives 2.25 here and 2.4 for ytimes.
	 */
	protected static float xtimes = 1;
	protected static float ytimes = 1;
	protected static int height = 800;//屏高
	protected static int width = 480;//屏宽
	
	/**
	 * Numeric value of pay_type, set by forward.
	 */
	protected static int fstype = 0;
	/**
	 * Set by forward to the absolute difference between the pay_type length and 4, so "12" gives 2
	 * and "123" gives 1.
	 */
	protected static int level = 3;
	
	/**
	 * The single shared loading dialog; progress(1) and install replace it, and the download
	 * handler uses it without a null check.
	 */
	static loading progress = null;
	
	/**
	 * Filled by forward from operate(14); pay copies it into orderInfo as "serial".
	 */
	static String serial = null;
	
	/**
	 * The web view most recently opened by webview or pay; tell, dialog and clswv dismiss it.
	 */
	static web wapview = null;
	
	/**
	 * The in-process plugin window most recently shown by pay; tell and dialog dismiss it.
	 */
	protected static plugin plugin = null;
	
	/**
	 * Reset to false at the start of each install; while it is true the download handler ignores
	 * progress and completion messages.
	 */
	static boolean dlStop = false;
	
	/**
	 * Becomes "plugin" only when the reflective plugin call goes ahead, and "jar" on every
	 * fallback path.
	 */
	protected static String req_from = "jar";
	
	/**
	 * Name of the APK being downloaded; the completion handler opens this file from
	 * config.PATH_APK.
	 */
	private static String apktmp = "";
	
	/**
	 * A copy of the five-entry order given to bravitor, which pay passes to the reflective
	 * plugin's pay method.
	 */
	private static LinkedHashMap<String, String> token = null;
	
	static{
		// Runs once when the class is initialised; ndkcls calls rely on this library being loaded.
		System.loadLibrary("bravitor");
	}
	
	/**
	 * 构造函数
	 * @param context Activity对象
	 * @param callback 回调函数
	 */
	protected service(Activity context, Handler callback){
		
		// These statics are read by every later operate call and by the result paths.
		service.context = context;
		service.callback = callback;
		
		// Screen size and density come from the Activity's default display at construction time
		// and are not refreshed on rotation.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
		
		int w = 480;
		int h = 800;
		
		// A landscape screen is compared against an 800x480 reference so that xtimes and ytimes
		// scale matching axes.
		if(width > height){
			w = 800;
			h = 480;
		}
		
		xtimes = (float)width/w;
		ytimes = (float)height/h;
		
		// A fresh native helper on every construction, shared through the static field.
		nativeClass = new ndkcls();
		
	}
	
	/**
	 * 支付函数
	 * @param order 订单对象
	 */
	protected void bravitor(LinkedHashMap<String, String> order){
		// operate(0) returns the active network type, or -1 when there is no usable network, in
		// which case nothing else happens.
		if(Integer.parseInt(operate(0, null).toString()) == -1){
			operate(4, "连接服务器失败，请检查网络");
		}else{
			// Exactly five entries with these keys are required; any extra or missing key is
			// rejected with a toast.
			if(order.size() == 5 && order.containsKey("token_id") && order.containsKey("mode") && 
							order.containsKey("pay_type") && order.containsKey("pay_way") && order.containsKey("banner")){
				
				// A separate copy is kept in token so that later changes to orderInfo do not reach
				// the plugin call.
				token = new LinkedHashMap<String, String>();
				token.putAll(order);
				// Shows the spinner; forward always hides it first, whatever the outcome.
				operate(19, null);
				// The network call runs off the caller's thread, and its outcome returns through
				// forward, whose Handler is bound to the thread that constructed this service.
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run(){
						try{
							// Request parameters for operate(1); api adds req_from and keeps this
							// token_id.
							LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
							map.put("token_id", order.get("token_id"));
							map.put("context", context.getPackageName());
							map.put("action", "get_order_info");
							// orderInfo is reset and given "mode" before the request because api
							// chooses its URL from orderInfo's mode.
							orderInfo = new LinkedHashMap<String,String>();
							orderInfo.put("mode", order.get("mode"));
							// api returns the server reply passed through nativeClass.design, or a
							// "code=6001&message=..." string when the exchange fails.
							String ret = (String) operate(1,map);
							log(ret);
							if(ret.length() == 0)
								throw new Exception("返回数据不完整");
							map.clear();
							// result() splits the reply into decoded key/value pairs and adds code
							// "-1" when code or message is missing.
							map.putAll((LinkedHashMap<String, String>) operate(23,ret));
							String code = map.get("code");
							String message = map.get("message");
							Message msg;
							// Success needs code "1" and exactly 13 parsed entries; any other
							// count is treated as a failure even when code is "1".
							if("1".equals(code) && map.size() == 13){
								// Order entries go in first, so a response key with the same name
								// overwrites the caller's value.
								orderInfo.putAll(order);
								Iterator<String> iter = map.keySet().iterator();
								while(iter.hasNext()){
									Object key = iter.next();
									Object tmp = map.get(key);
									// Values are URL-decoded a second time after result(); for
									// example "%2541" becomes "%41" there and "A" here.
									String val = URLDecoder.decode(tmp.toString());
									orderInfo.put(key.toString(), val);
								}
								// code and message are only status fields and are kept out of the
								// order data.
								orderInfo.remove("code");
								orderInfo.remove("message");
								msg = forward.obtainMessage(1);
							}else{
								// The server message rides along as msg.obj, although forward only
								// checks what.
								msg = forward.obtainMessage(-1,message);
							}
							forward.sendMessage(msg);
						}catch(Exception e){
							e.printStackTrace();
							forward.sendMessage(forward.obtainMessage(-1, e.getMessage()));
						}
					}
				});
				thread.start();
				
			}else{
				// Reached when the order map does not have exactly the five expected keys.
				operate(4, "非法操作！");
			}
		}
    
	}
	
	/**
	 * 静态调用Txpay模型
	 * @param type 调用模型编号
	 * @param data 处理数据
	 * @return Object 返回数据
	 */
	protected static Object operate(int type, Object data){
		
		// Stays null for codes that return nothing, for unknown codes and whenever a case throws.
		Object obj = null;
		try{
			
			// The model keeps no state of its own; everything it touches is in the static fields.
			BravitorModel model = new BravitorModel();
			
			// If the Activity's class name contains the SDK package, every code throws here and so
			// returns null with no effect.
			if(context.getClass().toString().contains("cn.bravitor.sdk"))
				throw new Exception("非法操作！");
			
			// Each case re-casts data without checking; a wrong type throws ClassCastException,
			// which the catch below turns into a null result.
			LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
			
			String c = null;
			
			switch(type){
				case 0://联网判断
					obj = model.net();
					break;
				case 1://请求数据
					info = (LinkedHashMap<String, String>) data;
					obj = model.api(info);
					break;
				case 2:
					// With null data, setview falls back to its default message.
					if(data != null)
						c = data.toString();
					obj = model.setview(c);
					break;
				case 3://图片数据
					obj = model.drawable(data.toString());
					break;
				case 4://提示
					model.toast(data.toString());
					break;
				case 5://生成参数串
					info = (LinkedHashMap<String, String>) data;
					obj = model.build(info);
					break;
				case 6:
					// data must be a numeric string such as "-1000"; confirm uses it to choose the
					// dialog text and the button actions.
					model.confirm(Integer.parseInt(data.toString()));
					break;
				case 7:
					info = (LinkedHashMap<String, String>) data;
					// Expects a map with "type", "msg" and "code"; missing keys come through as
					// null.
					model.alert(info.get("type"),info.get("msg"), info.get("code"));
					break;
				case 8:
					// Expects a two-element array of a numeric code and a result message.
					String[] result = (String[]) data;
					model.tell(Integer.parseInt(result[0]), result[1]);
					break;
				case 9:
					boolean flag = (Boolean) data;
					model.pay(flag);
					break;
				case 10://查看插件安装状态
					obj = model.installed(data.toString());
					break;
				case 11://安装插件
					model.install(data.toString());
					break;
				case 12://查看版本
					obj = model.version();
					break;
				case 14://序列号
					obj = model.serial();
					break;
				case 15://解密
					obj = nativeClass.design(data.toString());
					break;
				case 16://签名
					obj = nativeClass.sign(data.toString());
					break;
				case 17://获取资源ID
					info = (LinkedHashMap<String, String>) data;
					Resources res = model.context().getResources();
					// Resolves a resource ID in the SDK package's context; getIdentifier yields 0
					// when nothing matches.
					obj = model.sdkid(res,info.get("type"),info.get("name"));
					break;
				case 18://反射SDK
					obj = model.sdkcls(data.toString());
					break;
				case 19:
					// A null message makes progress() use its default text.
					if(data!=null)
						c = data.toString();
					model.progress(1,c);
					break;
				case 20:
					model.progress(0,null);
					break;
				case 21:
					obj = model.base64x(data.toString());
					break;
				case 22:
					info = (LinkedHashMap<String, String>) data;
					obj = model.curl(info);
					break;
				case 23:
					obj = model.result(data.toString());
					break;
				case 24:
					obj = model.json(1,data.toString());
					break;
				case 25:
					model.clswv((web) data);
					break;
				case 27://r：查，其他：置
					// "r" reads the stored login; any other string is stored as the login value.
					obj = model.user(data.toString());
					break;
				case 28:
					obj = model.phone();
					break;
				case 29:
					model.alert(null,data.toString(), null);
					break;
				case 30:
					info = (LinkedHashMap<String, String>) data;
					// The helper entries tmp_key and tmp_value are taken out before put, so only
					// the target key is added; the same map is returned.
					c = info.get("tmp_key");
					String value = info.get("tmp_value");
					info.remove("tmp_key");
					info.remove("tmp_value");
					obj = model.put(c, value, info);
					break;
				case 32:
					model.webview(data.toString());
					break;
				case 33:
					obj = nativeClass.deaes(data.toString());
					break;
				case 34:
					model.alert("notify",data.toString(), null);
					break;
				case 35:
					obj = nativeClass.ensign2(data.toString());
					break;
				case 37:
					info = (LinkedHashMap<String, String>) data;
					obj = model.map2json(info);
					break;
				case 38:
					String msg;
					result = (String[]) data;
					c = null;
					// A two-element array is read as code then message; a one-element array
					// carries only the message, and the notify alert then has no code to send.
					if(result.length==2){
						msg = result[1];
						c = result[0];
					}else{
						msg = result[0];
					}
					model.alert("notify",msg, c);
					break;
				case 40:
					model.dialog(1);
					break;
				case 41:
					// CARD and UPPAY are fixed preference keys written through shared(); codes 42
					// and 44 read or remove any key.
					model.shared("CARD",data.toString());
					break;
				case 42:
					obj = model.shared_read(data.toString());
					break;
				case 43:
					model.shared("UPPAY",data.toString());
					break;
				case 44:
					model.shared_remove(data.toString());
					break;
				case 45:
					
					// Returns the live orderInfo map itself, so callers that change it change the
					// shared order.
					obj = orderInfo;
					break;
				case 46:
					obj = nativeClass.ensign(data.toString());
					break;
				case 47:
					obj = nativeClass.ba(data.toString());
					break;
				case 48:
					obj = nativeClass.bax(data.toString());
					break;
				
				default:
					break;
			}
			
		}catch(Exception e){
			e.printStackTrace();
			if(e.getMessage() !=null)
				log(e.getMessage().toString());
		}
		
		return obj;
	}
	
	/**
	 * Txpay模型实现类
	 *
	 */
	final static class BravitorModel{
		
		/**
		 * Only code inside service can create a model.
		 */
		private BravitorModel(){};
		
		/**
		 * 计算缓冲模块背景色
		 */
		private final static int bg = Color.rgb(0xEF, 0xEF, 0xEF);
		private final static int bd = Color.rgb(0x80, 0x80, 0x80);
		
		/**
		 * Created when BravitorModel is first used, so it is bound to that thread's Looper; in
		 * bravitor this is the calling thread, through operate(0), before the worker starts.
		 */
		static Handler handler = new Handler(){
			public void handleMessage(Message msg){
				if (!Thread.currentThread().isInterrupted()) {
					super.handleMessage(msg);
					// what 1 means the download is finished, -99 carries a percentage, and any
					// other value (-1, -2) is a failure whose text is shown in a toast.
					if(msg.what == 1){
						if(dlStop == false){
							progress.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Hands the downloaded file to the system package installer through an
							// ACTION_VIEW intent.
							intent.setDataAndType(Uri.fromFile(new File(config.PATH_APK,apktmp)), "application/vnd.android.package-archive");
							context.startActivity(intent);
							// Only the main plugin download also tells the host, with code 3001,
							// that the installer has been opened.
							if(apktmp.equals("bravitor.apk")){
								LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
								map.put("order_id", orderInfo.get("order_id"));
								map.put("result", "用户已下载完插件，跳到安装界面");
								Message msg2 = callback.obtainMessage(3001,map);
								callback.sendMessage(msg2);
							}
						}
					}else if(msg.what == -99){
						if(dlStop == false){
							// Updates the text to the new percentage, for example "【33%】".
							progress.setProgress("加载中…【"+msg.obj.toString()+"%】");
							progress.show();
						}
					}else{
						progress.dismiss();
						operate(4, "插件安装故障：" + msg.obj.toString());
					}
				}
			}
		};
		
		private Object user(String content){
			LinkedHashMap<String, String> info = new LinkedHashMap<String,String>();
			try{
				String uk;
				// Stored logins are kept apart by mode: "1" uses USER and any other mode uses
				// USER_TEST.
				if(orderInfo.get("mode").equals("1"))
					uk = "USER";
				else
					uk = "USER_TEST";
				SharedPreferences shared = context.getSharedPreferences("SHARED_BRAVITOR", Context.MODE_PRIVATE);
				//r/w
				if("r".equals(content)){
					// A stored value goes through nativeClass.deaes and URL decoding and must then
					// split into exactly ten pipe-separated fields.
					String user = shared.getString(uk, "nologin");
					if(!"nologin".equals(user) && !"".equals(user)){
						try{
							user = nativeClass.deaes(user);
							user = URLDecoder.decode(user,"utf-8");
							if(user != null && user.contains("|")){
								String[] tmp = user.split("\\|");
								if(tmp.length == 10){
									for(int i = 0; i<tmp.length; i++){
										// A blank field or the literal "null" returns "nologin"
										// straight away, and the stored value is left in place.
										if("".equals(tmp[i].trim()) || tmp[i] == null || "null".equals(tmp[i])){
											return "nologin";
										}
									}
									// Field order: id, account, email, balance, status, remember,
									// serial, app_id, mode, time; each field is decoded again on
									// its own.
									user = URLDecoder.decode(tmp[0].trim(),"utf-8");//id
									String account = URLDecoder.decode(tmp[1].trim(),"utf-8");//account
									String email = URLDecoder.decode(tmp[2].trim(),"utf-8");//email
									// A non-numeric balance or time throws here and falls through
									// to clearing the stored login.
									int balance = Integer.parseInt(tmp[3].trim());//balance
									String status = URLDecoder.decode(tmp[4].trim(),"utf-8");//status
									String remember = URLDecoder.decode(tmp[5].trim(),"utf-8");//remember
									String serial = URLDecoder.decode(tmp[6].trim(),"utf-8");//serial
									String app_id = URLDecoder.decode(tmp[7].trim(),"utf-8");//app_id
									String mode = URLDecoder.decode(tmp[8].trim(),"utf-8");//mode
									String strtime = URLDecoder.decode(tmp[9].trim(),"utf-8");//time
									
									long now = System.currentTimeMillis();
									long time = Long.parseLong(strtime);
									long subtime = now - time;
									// The stored serial, app_id and mode must match this device's
									// serial and the current order, otherwise the login is
									// discarded; the elapsed time only appears in the message.
									if(!serial.equals(serial()) || !orderInfo.get("app_id").equals(app_id) || !orderInfo.get("mode").equals(mode) || "".equals(strtime)){
										
										throw new Exception("需要重新登录钱包"+"\n\n[time]"+subtime+"|"+now+"|"+time+"\n[app_id]"+orderInfo.get("app_id")+"|"+app_id+"\n[mode]"+orderInfo.get("mode")+"|"+mode+"\n[serial]"+serial+"|"+serial());
									}else{
										
										// Only the first six fields are returned; the
										// device-binding fields are just checked.
										info.put("id",user);
										info.put("account", account);
										info.put("email", email);
										info.put("balance", balance+"");
										info.put("status", status);
										info.put("remember", remember);
										
									}
									return info;
								}
							}
						}catch(Exception e){
							if(e.getMessage() !=null)
								System.out.println(e.getMessage());
							e.printStackTrace();
						}
					}
					// Any failed read (missing, empty, no pipe, wrong field count, a decode error
					// or a mismatch) clears the stored value.
					shared.edit().putString(uk, "").commit();
					return "nologin";
				}else{
					// Writes the given string unchanged; tell stores the literal "nologin", which
					// a later read treats as no login.
					shared.edit().putString(uk,content)
				    .commit();
					return "ok";
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Reached only if an exception escapes the inner handling, for example when orderInfo
			// or its mode is missing.
			return null;
		}
		
		private void shared(String key,String val){ 
			// Uses the same preferences file as user(), so these keys sit beside the stored login.
			SharedPreferences share = context.getSharedPreferences("SHARED_BRAVITOR", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = share.edit();
			edit.putString(key,val);
			edit.commit();
		}
		
		private String shared_read(String key){
			SharedPreferences share = context.getSharedPreferences("SHARED_BRAVITOR", Context.MODE_PRIVATE);
			// A missing key reads as an empty string.
			return share.getString(key, "");
		}
		
		private void shared_remove(String key){
			SharedPreferences share = context.getSharedPreferences("SHARED_BRAVITOR", Context.MODE_PRIVATE);
			share.edit().remove(key).commit();
		}
		
		private void webview(String url){
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			// The web view gets the order data together with the extra open_url entry.
			map.putAll(orderInfo);
			map.put("open_url", url);
			wapview = new web(context, map);
			wapview.show();
			map.clear();
		}
		
		/**联网判断
		 * @return 连接
		 */
		private int net(){
			// Returns the ConnectivityManager type of the active network, or -1 when there is none
			// or it is unavailable.
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			int net = -1;
			if(networkInfo != null && networkInfo.isAvailable())
				net = networkInfo.getType();
			return net;
		}
		
		/**获取包里面的图片数据并转化为drawable以供调用 
		 * @param imagename 文件名
		 * @return Drawable
		 */
		private Drawable drawable(String imagename){
			
			InputStream image = null;
			Bitmap bitmap = null;
			try{
				// An asset that cannot be opened is replaced by sk.png; if that fails too, bitmap
				// stays null.
				image = context.getAssets().open(imagename);
				bitmap = BitmapFactory.decodeStream(image);
				image.close();
			}catch(IOException e){
				try{
					image = context.getAssets().open("sk.png");
					bitmap = BitmapFactory.decodeStream(image);
					image.close();
				}catch(IOException e1){
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			
			// A ".9.png" name is drawn as a nine-patch only when the decoded bitmap carries a
			// valid chunk; otherwise it is drawn as a plain bitmap.
			if(imagename.contains(".9.png")){
				byte[] chunk = bitmap.getNinePatchChunk();
				if(NinePatch.isNinePatchChunk(chunk))
					return new NinePatchDrawable(bitmap, chunk, new Rect(),null);
			}
				
			return new BitmapDrawable(bitmap);
		}
		
		/**快捷方式显示Toast
		 * @param text
		 */
		private void toast(String text){
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundDrawable(drawable("sb.9.png"));
			TextView textView = new TextView(context);
			// The text is URL-decoded, so callers may pass encoded messages.
			text = URLDecoder.decode(text);
			textView.setText(text);
			// Padding grows with density: density 2 gives 20 + 16 = 36 pixels on every side.
			int tpad = (int)(20 + 8 * density);
			textView.setPadding(tpad, tpad, tpad, tpad);
			textView.setTextColor(Color.WHITE);
			layout.addView(textView);
			Toast toast = new Toast(context);
				toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setView(layout);
			toast.show();
		}
		
		/**快捷方式生成参数串
		 * @param param 待拼接map
		 * @return 参数串
		 */
		private String build(LinkedHashMap<String, String> param){
			// Each entry becomes "&key=value" in insertion order, including a leading '&'; for
			// example {a:"x y", b:null} gives "&a=x+y&b=".
			String big = "";
			if(param != null){
				try{
					Iterator<String> it = param.keySet().iterator();
					while (it.hasNext()) {
						Object obj = it.next();
						String val = "";
						if(param.get(obj) != null)
							val = URLEncoder.encode(param.get(obj),"utf-8").replaceAll("\\*","%2A");
						big += ("&"+obj+"="+val);
					}
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
			return big;
		}
		
		/**取消支付按钮的点击事件
		 */
		private void clswv(final web wv){
			dialog.Builder builder = new dialog.Builder(context);
	        // Only the positive button acts; the negative one just closes the dialog.
	        builder.setMessage("确定取消本次支付？").setPositiveButton("确定",new ClswvConfirmListener(wv)).setNegativeButton("取消",new ClswvCancelListener());
	        Dialog alertDialog = builder.create();
	        builder.setCancelable(false);
	        alertDialog.show();
		}
		
		class ClswvConfirmListener implements Dialog.OnClickListener{
			private web wv;
			ClswvConfirmListener(web wv){
				this.wv = wv;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
					if(wv != null)
						wv.dismiss();
					// Closes the web view and reports -1002 to the host through tell.
					operate(8, new String[]{"-1002", "用户取消支付！"});
			}
		}
		
		
		class ClswvCancelListener implements Dialog.OnClickListener{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 取消时仅关闭对话框
			}
		}
		
		/**确认对话框
		 * @param type
		 */
		final void confirm(int type){
			// Unknown type codes show an empty message with the default button labels.
			String tips = "";
	        String btnNText = "暂不安装";
	        String btnPText = "确定";
	        
			if(type == -1000){
				tips = "为保证您的交易安全，建议您您安装天下支付快捷版服务，若暂不安装将使用普通版支付！";
		        btnNText = "使用普通版";
		        btnPText = "安装快捷版";
			}else if(type == -999 || type == -998 ){
				tips = "天下支付服务升级了，为保证您的交易安全，需要您同步升级天下支付服务！\n\n点击确定，立即升级！";
				if(type == -998){
			        btnNText = "取消升级";
				}else if(type == -999){
			        btnNText = "使用旧版本";
				}
			}else if(type == -997){
				btnNText = "取消";
		        btnPText = "确定";
				tips = "确定退出本次支付？";
			}else if(type == -1001){
				tips = "获取订单支付结果失败，请重新获取！";
		        btnNText = "重新获取";
		        btnPText = "其他方式";
			}else if(type == -1002){
				tips = "温馨提示：\n在未获知本次支付结果情况下，选择了其他支付方式进行支付，若此前的订单支付结果为成功的话，成功的金额将转到您的帐号余额里。是否确定选择其他支付方式？";
		        btnNText = "确定";
		        btnPText = "获取结果";
			}
			else if(type == -1003){
				btnNText = "取消";
		        btnPText = "确定";
				tips = "确定退出支付？";
			}
			else if(type == -996){
				btnNText = "取消返回";
				btnPText = "报告异常";
				tips = "需要升级支付SDK服务才能使用此支付方式进行支付！\n";
			}
			//支付宝的插件
			else if(type == -1005){
				tips = "为保证您的交易安全，需要您安装支付宝支付服务，是否安装支付宝支付插件？点击确定，立即安装！\n";
			}
			//财付通的插件
			else if(type == -1006){
				tips = "为保证您的交易安全，需要您安装财付通支付服务，是否安装财付通支付插件？点击确定，立即安装！\n";
			}
			//银联的插件
			else if(type == -1007){
				tips = "为保证您的交易安全，需要您安装银行卡支付服务，是否安装银联卡支付插件？点击确定，立即安装！\n";
			}
			//Google语音搜索插件
			else if(type == -1009){
				tips = "需要安装Google语音搜索插件才能使用语音功能，是否安装？点击确定，立即安装！\n";
			}
			dialog.Builder builder = new dialog.Builder(context);
	        builder.setMessage(tips).setPositiveButton(btnPText,new ConfirmPositiveListener(type)).setNegativeButton(btnNText,new ConfirmNegativeListener(type));
	        Dialog alertDialog = builder.create();
	        builder.setCancelable(false);
	        alertDialog.show();
		}
		
		
		/**
		 * -1000, -999 and -998 download bravitor.apk; -1001 and -1002 query the order status
		 * again; -997 and -1003 close the payment windows; -1009 downloads gls.apk; other types do
		 * nothing.
		 */
		class ConfirmPositiveListener implements Dialog.OnClickListener{
			private int type;
			
			public ConfirmPositiveListener(int type){
				this.type = type;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(type == -1000){
					operate(11, "bravitor.apk");
				}else if(type == -999 || type == -998){
					operate(11, "bravitor.apk");
				}else if(type == -1001){
					try {
						if(plugin != null)
							plugin.reget();
						if(wapview != null)
							wapview.regetOrderStatus();
					}catch(Exception e){
						e.printStackTrace();
					}
				}else if(type==-997 || type==-1003){
					dialog(1);
				}else if(type==-1002){
					try {
						if(plugin != null)
							plugin.reget();
						if(wapview != null)
							wapview.regetOrderStatus();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(type==-1009){
					operate(11, "gls.apk");
				}
			}
			
		}
		
		
		/**
		 * -999 and -998 end the payment with -998; -1000 continues without the plugin through
		 * pay(false); other types only close the dialog.
		 */
		class ConfirmNegativeListener implements Dialog.OnClickListener{
			private int type = 0;
			public ConfirmNegativeListener(int type){
				this.type = type;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(type == -999 || type == -998){
		        	tell(-998, "用户取消本次支付");
				}else if(type == -1000){
					operate(9, false);
				}
			}
			
		}
		
		/**关闭支付窗口
		 * @param type 关闭类型
		 */
		final void dialog(int type){
			// Read before the type is checked, so orderInfo must be non-null even for type 1.
			String payway = orderInfo.get("pay_way");
			// Type 1 closes whichever payment windows exist; type 2 acts according to pay_way, "1"
			// closing the plugin and "2" querying the order status again.
			if(type == 1){
				if(plugin!=null)
					plugin.dismiss();
				if(wapview!=null)
					wapview.dismiss();
			}else if(type == 2){
				if(payway.equals("1")){
					plugin.dismiss();
				}
				if(payway.equals("2")){
					web.regetOrderStatus();
				}
			}
		}
		
		/**交差结果
		 * @param result 结果
		 */
		final void tell(int code,String result){
			
			// Both payment windows are closed before the result is reported.
			if(wapview !=null)
				wapview.dismiss();
			if(plugin != null)
				plugin.dismiss();
			
			// A stored login whose remember flag is not "Y" is replaced by the literal "nologin"
			// once the payment ends.
			Object obj = operate(27,"r");
			String user = obj == null ? null : obj.toString();
			if(!("nologin".equals(user)) && user != null){
				LinkedHashMap<String, String> user_info = new LinkedHashMap<String, String>();
				user_info.putAll((LinkedHashMap<String, String>) obj);
				if(!(user_info.get("remember").equals("Y"))){
					operate(27, "nologin");
				}
			}
			
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("order_id", orderInfo.get("order_id"));
			//order_id 订单ID
			//result 支付结果
			if(result.contains("%"))
				result = URLDecoder.decode(result);
			map.put("result", result);
			// The host gets the given code as what and an order_id/result map as obj.
			Message msg = callback.obtainMessage(code,map);
			callback.sendMessage(msg);
			
		}
		
		/**preg判定 返回true表示格式有误
		 * @param c 被检查内容
		 * @param p 匹配规则
		 * @return 匹配结果
		 */
		private boolean preg(String c, String p){
			boolean state = false;
			
			// Every match of p is removed and any leftover characters mean a bad value; because
			// matches are not anchored, "0123" checked with [1-9][0-9]* leaves "0" and fails, and
			// "123" checked against the 5-to-11-digit pattern leaves "123" and fails.
			int len = c.replaceAll(p, "").length();
			
			if(len != 0){
				// The toast shows the rejected value, the count of leftover characters and the
				// whole order map.
				toast(c+"格式有误"+len+orderInfo.toString());
				state = true;
			}
			
			return state;
			
		}
		
		/**操作校验
		 * @return
		 */
		private boolean check(){
			
        	boolean state = false;
        	
        	String mchid = orderInfo.get("mch_id");//商户ID
        	String appid = orderInfo.get("app_id");//应用ID
        	String quantity = orderInfo.get("quantity");//产品数量
        	String price = orderInfo.get("price");//产品价格
        	String paytype = orderInfo.get("pay_type");//支付类型
        	String total = orderInfo.get("total_fee");//支付总金额
        	String banner = orderInfo.get("banner");//产品品牌
        	String subject = orderInfo.get("subject");//商品名称
        	String remark = orderInfo.get("remark");//商品描述信息
        	String order = orderInfo.get("order_id");//订单号
        	String token = orderInfo.get("token_id");//付款令牌号
        	String reserve = orderInfo.get("reserve");//保留字段
        	
        	log(orderInfo.toString());
        	
        	// Exactly 18 order entries are required; any other count shows an error alert whose OK
        	// button finishes the Activity.
        	if(orderInfo.size() == 18){
        	
        		// This pattern matches any text, so every field checked with it passes unless it
        		// is null.
        		String preg2 = "[\\w\\W]*";
            	String preg3 = "[1-9]{1}[0-9]{4,10}";
            	String preg4 = "[a-zA-Z0-9_-]+";
            	String preg5 = "[1-9]{1}[0-9]*";
            	String preg6 = "[0-9]{1,4}";
            	String preg7 = "[a-zA-Z0-9]{32}";
            	
            	// The checks short-circuit, so only the first bad field shows a toast; state
            	// becomes true only when all pass.
            	if(!(
            			preg(banner, preg2) 		||
            			preg(mchid, preg3) 		||
            			preg(appid, preg3) 		||
            			preg(order, preg4) 		||
            			preg(subject, preg2) 		||
            			preg(quantity+"", preg5) 	||
            			preg(price+"",preg5) 		||
            			preg(total+"",preg5) 		||
            			preg(paytype+"",preg6) 	||
            			preg(remark, preg2) 		||
            			preg(token, preg7) 			||
            			preg(reserve, preg2)
            		)
            	){
            		state = true;
            	}
            	
        	}else{
        		alert("error","支付数据不完整" + orderInfo.size(), null);
        	}
        	
			return state;
		}
		
		/**快捷支付
		 * @param installed
		 */
		final void pay(boolean installed){
			
			// pay_way is read before the puts below and picks the route: 1 means the plugin,
			// anything else the web view.
			int payway = Integer.parseInt(orderInfo.get("pay_way"));
			
			// put removes and re-adds, so these keys move to the end of insertion order.
			orderInfo = put("context", context.getPackageName() ,orderInfo);
			// The order's "sign" value is copied to mch_sign.
			orderInfo = put("mch_sign", orderInfo.get("sign"), orderInfo);
			orderInfo = put("serial", serial, orderInfo);

			if(check()){
				// Applies the Activity's current requested orientation again.
				context.setRequestedOrientation(context.getRequestedOrientation());
				
				if(payway == 1){
					if(installed){
						req_from = "plugin";
						try {
							// BackHandler gets this model and is passed as the third constructor
							// argument.
							Handler back = new BackHandler(this);
							
							// The plugin class is loaded from the SDK package's context, and it
							// needs a constructor taking (Activity, Handler, Handler) and a
							// pay(LinkedHashMap) method.
							Class[] parameterTypes = {Activity.class, Handler.class, Handler.class};
							Class cls = sdkcls("cn.bravitor.sdk.plugin");
							Constructor constructor = cls.getConstructor(parameterTypes);
							Object obj = constructor.newInstance(context, callback,back);
							Class[] parameterTypes2 = {LinkedHashMap.class};
							Method payMethod = cls.getMethod("pay", parameterTypes2);
							payMethod.setAccessible(true);
							log(token.toString());
							// token, the original five-entry order, is passed here rather than
							// orderInfo.
							String isHasNetwork = (String) payMethod.invoke(obj, token);
							// A reply of "error" switches to the in-process plugin window; any
							// exception below, including a class that failed to load, does the
							// same.
							if(isHasNetwork.equals("error")){
								req_from = "jar";
								System.out.println("调用插件出错，进行jar包支付1");
								plugin = new plugin(context,orderInfo);
								plugin.show();
							}
						} catch(IllegalArgumentException e){
							e.printStackTrace();
							req_from = "jar";
							System.out.println("调用插件出错，进行jar包支付2");
							plugin = new plugin(context,orderInfo);
							plugin.show();
						} catch (Exception e) {
							e.printStackTrace();
							req_from = "jar";
							System.out.println("调用插件出错，进行jar包支付3");
							plugin = new plugin(context,orderInfo);
							plugin.show();
						}
					}else{
						req_from = "jar";
						plugin = new plugin(context,orderInfo);
						plugin.show();
					}
				}else{
					wapview = new web(context,orderInfo);
					wapview.show();
				}
			}
		}
		
		/**对话框
		 * @param type
		 * @param msg
		 */
		private void alert(final String type, final String msg, final String code){
	        dialog.Builder builder = new dialog.Builder(context);
	        builder.setMessage(msg).setPositiveButton("确定",new AlertConfirmListener(code,type,msg));
	        // Only error alerts get a second button, which logs the message.
	        if("error".equals(type)){
	        	builder.setNegativeButton("报告异常",new AlertReportListener(msg));
	        }
	        Dialog alertDialog = builder.create();
	        builder.setCancelable(false);
	        alertDialog.show();
		}
		
		class AlertConfirmListener implements Dialog.OnClickListener{
			private String code;
			private String type;
			private String msg;
			
			AlertConfirmListener(String code,String type,String msg){
				this.code = code;
				this.type = type;
				this.msg = msg;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a code, OK posts it to the host as what together with the message; without
				// one, only an error alert's OK finishes the Activity.
				if(code != null){
					try {
						// A non-numeric code throws NumberFormatException, which is caught, so
						// nothing is sent.
						Message tips = callback.obtainMessage(Integer.parseInt(code),msg);
						callback.sendMessage(tips);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					if("error".equals(type))
						context.finish();
				}
			}
		}
		
		class AlertReportListener implements Dialog.OnClickListener{
			private String msg;
			
			AlertReportListener(String msg){
				this.msg = msg;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log(msg);
				dialog.dismiss();
			}
		}
		
		/**判断是否已安装指定软件
		 * @param packageName
		 * @return
		 */
		private boolean installed(String packageName){
			boolean state = false;
			if(packageName != null && !"".equals(packageName))
				try{
					// A package that is known, including one kept with data through
					// GET_UNINSTALLED_PACKAGES, counts as installed; an unknown name throws and
					// leaves false.
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
					if (!info.equals(""))
						state = true;
				} catch (PackageManager.NameNotFoundException e){}
			return state;
		}
		
		/**获取SDK版本信息
		 * @return
		 */
		private String version(){
			// Decimal text of ver, for example "8".
			return service.ver+"";
		}
		
		/**判断SD卡是否加载
		 *@return 状态
		 */
		private boolean cardstatus(){
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}
		
		/**安装插件
		 * @param apk
		 */
		final void install(String apk){
			
			try{
				
				// Without mounted external storage, the throw below sends the generic storage
				// failure message.
				if(cardstatus()){
			
					progress = loading.createDialog(context, "加载中…【0%】");
					progress.setCloseable(true);
					progress.show();
					
					// Recorded before the download starts so the completion handler opens the
					// right file.
					apktmp = apk;
					
					// mode must be a valid index into config.URL_HOST, otherwise the catch reports
					// a storage error.
					String url = config.URL_HOST[Integer.parseInt(orderInfo.get("mode"))] + "/downloads/apk/" + apk;
					
					dlStop = false;
					
					final Thread _downloadThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								URL myurl = new URL(url);
								HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
								if(conn == null){
									Message msg = new Message();
									msg.what = -2;
									msg.obj = "下载出现问题，请检查您的存储卡是否可用！";
									handler.sendMessage(msg);
								}else{
									conn.setRequestMethod("GET");
									conn.setDoInput(true);
									conn.connect();
									if (conn.getResponseCode() == 200) {
										
										// getContentLength returns -1 when the server does not
										// send a length; the check after the loop covers that
										// case.
										int fileSize = conn.getContentLength();// 获取文件大小
										InputStream is = conn.getInputStream();
										int downFileSize = 0;
										
										File tmp = new File(config.PATH_BRAVITOR);
										if(!tmp.exists())
		                					tmp.mkdir();
										
										File tmp1 = new File(config.PATH_APK);
										if(!tmp1.exists())
											tmp1.mkdir();
										
		                				// Only true when the directory could not be created.
		                				if(!tmp1.exists()){
		                					
		                					throw new Exception("安装服务中断，请检查您的存储卡是否可用！");
		                				
		                				}else{
		                				
				                			File file = new File(config.PATH_APK, apk);
				                			FileOutputStream fos = new FileOutputStream(file);
											
											byte[] buffer = new byte[1024];
											
											while (true) {
												
												int i = is.read(buffer);
												
												if (i == -1){
													break;
												}
												downFileSize += i;
												
												// Integer percentage; 30000 of 100000 bytes gives
												// 30, which is a multiple of 3 and is sent; every 1
												// KB chunk that lands on such a percentage sends a
												// message again.
												int progress = (int) (downFileSize * 100.0 / fileSize);
												
												if (progress % 3 == 0) {// 进度为3的倍数时向组件发送进度
													Message msg = new Message();
													msg.what = -99;
													msg.obj = progress;
													handler.sendMessage(msg);
												}
												
												fos.write(buffer, 0, i);
												
												synchronized(this) { // 下载完成后自动安装插件
													// Completion is signalled as soon as the byte count
													// equals the content length; the loop then reads -1
													// and ends.
													if (downFileSize == fileSize) {
														Message msg = new Message();
														msg.what = 1;
														msg.obj = "已下载完成";
														handler.sendMessage(msg);
													}
												}
												
											}
											fos.flush();
											fos.close();
											is.close();
											// With an unknown size, the equality check above never
											// matches, so completion is sent here once the stream
											// ends.
											if(fileSize < 0)// 未知大小时读完即完成
												handler.sendMessage(handler.obtainMessage(1, "已下载完成"));
		                				}
									}else{
										// Any status other than 200 reaches the catch, which sends
										// the text as a failure.
										throw new Exception("服务器返回" + conn.getResponseCode());
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
								String tips = "";
								if(e.getMessage() != null)
									tips = e.getMessage().toString();
								Message msg = handler.obtainMessage(-1, tips);
								handler.sendMessage(msg);
							}
						}
						
					});
					
					_downloadThread.start();
				
					// The cancel handler is attached after the thread starts and gets the thread
					// object.
					progress.setCancelHandler(new CancelHandler(_downloadThread));
            		progress.show();
            		
				}else{
					throw new Exception();
				}
				
			}catch(Exception e){
				
				// Every setup failure, including unmounted storage, gives the same storage message
				// through the handler.
				Message msg = handler.obtainMessage(-1, "请检查您的存储卡是否可用！");
				handler.sendMessage(msg);
				
			}
			
		}
		
		
		/**序列号计算
		 * @return 序列号
		 */
		@SuppressLint("NewApi")
		private String serial(){
			// Identifiers are tried in order (device ID, SIM serial, subscriber ID, interface MAC,
			// Wi-Fi MAC, line number), and the two-letter prefix records which one was used.
			String deviceId = "UnKnown";
			String type = "un";
			try{
				
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				
	    		if(deviceId != null && deviceId != "")
	    			type = "im";
				else{
		    		deviceId = tm.getSimSerialNumber();
		    		if(deviceId != null && deviceId != "")
		    			type = "sn";
		    		else{
			    		deviceId = tm.getSubscriberId();
			    		if(deviceId != null && deviceId != "")
			    			type = "is";
			    		else{
			    			// bytesToHex returns null when the interface has no hardware address,
			    			// which moves on to the Wi-Fi check.
			    			NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));
			    			byte[] mac = ne.getHardwareAddress();
			    			deviceId = service.bytesToHex(mac);
			    			if(deviceId != null && deviceId != ""){
			    				type = "mc";
			    			}else{
				    			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
								WifiInfo info = wifi.getConnectionInfo();
								deviceId = info.getMacAddress();
								if(deviceId != null && deviceId != "")
				    				type = "wf";
				    			else{
				    				deviceId = tm.getLine1Number();
									if(deviceId != null && deviceId != "")
										type = "pn";
									else
										deviceId = "UnKnown";
				    			}
			    			}
			    		}
		    		}
				}
		    		
			}catch(Exception e){
			    // A missing permission or any other exception leads to a null serial.
			    e.printStackTrace();
			    deviceId = "UnKnown";
			}
			
			// Only the hash of the chosen identifier is returned, for example "abc" hashes to
			// 96354 and gives "im-17862".
			if(deviceId.equals("UnKnown"))
				return null;
			else
				return type+"-"+Integer.toHexString(deviceId.hashCode());
			
		}
		
		/**设备信息
		 * @return 设备信息
		 */
		private String phone(){
			
			// The returned text is the map's toString, such as "{md=..., sv=..., ...}".
			LinkedHashMap<String, String> phone = new LinkedHashMap<String, String>();
			try{
				
				DisplayMetrics dm = new DisplayMetrics();
				context.getWindowManager().getDefaultDisplay().getMetrics(dm);
				String phonedm = dm.widthPixels+"|"+dm.heightPixels;
				String androidv = Build.VERSION.RELEASE;
				String modelv = Build.MODEL;
				
				phone.put("md", modelv);
				phone.put("sv", androidv);
				phone.put("av", version());
				phone.put("dm", phonedm);
				phone.put("sl", serial());
				
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    		// Each identifier is reported only as the hex of its hash; a null identifier
	    		// hashes to 0 and gives "0".
	    		phone.put("pn", Integer.toHexString(Objects.hashCode(tm.getLine1Number())));
	    		phone.put("im", Integer.toHexString(Objects.hashCode(tm.getDeviceId())));
	    		phone.put("sn", Integer.toHexString(Objects.hashCode(tm.getSimSerialNumber())));
	    		phone.put("is", Integer.toHexString(Objects.hashCode(tm.getSubscriberId())));
				
	    		WifiManager wf = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    		WifiInfo wifi = wf.getConnectionInfo();
	    		phone.put("wf", Integer.toHexString(Objects.hashCode(wifi.getMacAddress())));
				
	    		NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));
			    byte[] mac = ne.getHardwareAddress();
			    phone.put("mc", Integer.toHexString(service.bytesToHex(mac).hashCode()));
			    	    		
			}catch(Exception e){
			    // A failure partway leaves the entries collected so far in the result.
			    e.printStackTrace();
			}
			
			return phone.toString();
			
		}
		
		/**
		 * @return 内网IP
		 */
		private String getLocalIpAddress() {
		    // Returns the first non-loopback IPv4 address across all interfaces, or null when
		    // there is none or the lookup throws.
		    try {
		        ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		        for (NetworkInterface ni : interfaces) {
		            ArrayList<InetAddress> addresses = Collections.list(ni.getInetAddresses());
		            for (InetAddress address : addresses) {
		                if (!address.isLoopbackAddress()) {
		                    String ipv4 = address.getHostAddress();
		                    if (InetAddressUtils.isIPv4Address(ipv4)) { return ipv4; }
		                }
		            }
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    return null;
		}
		
		/**网络请求
		 * @param url 请求地址
		 * @param method 请求方法
		 * @param query 请求参数
		 * @return 响应
		 */
		private String request(String url,String method,String query){
			
			// A fixed fallback reply, returned unchanged when there is no network or when the
			// exchange throws before a reply is read.
			String RETVAL = "YmU2MWY0ZWVmNjFhYmY5YzMxYjMxMzJmYzY3NjM3Mjc4YTEwNTMzNjdiYWFmNmY4ODQ5OGRjY2VjNGYxNjIxNDU3NmRhNGI2NzYxOTc3OGRlZjZlZjQ0YTc4NzRjYzVh";
			
			if(net() == -1){
			
				RETVAL = "YmU2MWY0ZWVmNjFhYmY5YzMxYjMxMzJmYzY3NjM3Mjc4YTEwNTMzNjdiYWFmNmY4ODQ5OGRjY2VjNGYxNjIxNDU3NmRhNGI2NzYxOTc3OGRlZjZlZjQ0YTc4NzRjYzVh";
			
			}else{
			
				StringBuffer sb = new StringBuffer();
				
				log(url+"?"+query);
				
				HttpURLConnection conn = null;
				try{
					
					URL urls = new URL(url);
					conn = (HttpURLConnection) urls.openConnection();
					
					conn.setRequestMethod(method.toUpperCase());
					// Only the connect timeout is set; reads wait as long as the stream allows.
					conn.setConnectTimeout(5000);
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					
					conn.connect();
					
					// A body is written only for a non-empty query.
					if(!query.equals("")){
						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());//output
						
						dos.writeBytes(query);
						dos.flush();
						dos.close();
					}
					
					//input
					DataInputStream dis = new DataInputStream(conn.getInputStream());
					BufferedReader br = new BufferedReader(new InputStreamReader(dis));
					String line = "";
					
					// Lines are joined without separators, so line breaks in the reply are lost.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					
					RETVAL = sb.toString();
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(conn != null) {
						conn.disconnect();
					}
				}
			
			}
			
			return RETVAL;
		}
		
		/**base64
		 * @param str
		 * @return
		 */
		private String base64x(String str){
			
			String ret = null;
			
			try{
				
				// decodeToObject reads a serialized Java object from the Base64 text; IO or class
				// errors give null, and a non-String result throws ClassCastException up to
				// operate.
				ret = (String) Base64.decodeToObject(str);
				
			}catch(IOException e){
				e.printStackTrace();
			}catch(ClassNotFoundException e){
				e.printStackTrace();
			}
			
			return ret;
			
		}
		
		/**请求API
		 * @param map 请求参数
		 * @return 响应字符串
		 * @throws Exception 异常
		 */
		@SuppressWarnings("unchecked")
		private String api(LinkedHashMap<String, String> map) throws Exception{
			// The endpoint is chosen by orderInfo's mode used as an index into config.URL_API.
			String url = config.URL_API[Integer.parseInt(orderInfo.get("mode"))];
			String html = null;
			try{
				// The caller's map is changed in place: req_from is always "jar" and token_id is
				// taken from the order when missing.
				map.put("req_from","jar");
				if(!map.containsKey("token_id"))
					map.put("token_id", orderInfo.get("token_id"));
				String data = build(map);
				// The built parameter string goes through nativeClass.ensign and is posted as a
				// single "data" field.
				data = "data=" + nativeClass.ensign(data);
				html = request(url,"post",data).trim();
				// The trimmed reply is passed through nativeClass.design before it is returned.
				html = nativeClass.design(html);
			}catch(Exception e){
				e.printStackTrace();
				html = null;
				// Any failure shows a network alert and falls back to the code 6001 reply below.
				alert(null,"网络异常，请稍后重试！", null);
			}if(html == null){
				html = "code=6001&message=网络异常，请检查网络！";
			}
			return html;
		}
		
		/**curl
		 * @param map
		 * @return
		 * @throws Exception
		 */
		@SuppressWarnings("unchecked")
		private String curl(LinkedHashMap<String, String> map) throws Exception{
			// curl_url and curl_method are taken out of the map so that only the remaining entries
			// form the request body.
			String url = map.get("curl_url");
			String method = map.get("curl_method");
			map.remove("curl_url");
			map.remove("curl_method");
			boolean flag = false;
			String html = null;
			try{
				String data = build(map);
				html = request(url,method,data);
				flag = true;
			}catch(Exception e){
				e.printStackTrace();
				flag = false;
			}if(!flag){
				html = "网络异常，请稍后重试！2";
			}
			return html;
		}
		
		/**获取SDK中资源ID
		 * @param res SDK Resources对象
		 * @param rtype 类型
		 * @param rname ID名称
		 * @return ID整型
		 */
		private int sdkid(Resources res,String rtype,String rname){
			
			// Looks the name up in the SDK package's resources.
			return res.getIdentifier(rname, rtype, "cn.bravitor.sdk");
		}
		
		/**载入类
		 * @param className
		 * @return Class<?>
		 */
		private Class<?> sdkcls(String className){
			// null when the SDK package or the class cannot be found.
			Class<?> cls = null;
			try {
				cls = context().getClassLoader().loadClass(className);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return cls;
		}
		
		/**载入SDK的Context
		 * @return Context
		 */
		private Context context() throws PackageManager.NameNotFoundException{
			// Loads the SDK package with its code included and security checks skipped, so its
			// classes and resources can be used here.
			return context.createPackageContext("cn.bravitor.sdk", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		}
		
		/**读取进度条
		 * @param type
		 */
		private void progress(int type, String tips){
			// Type 1 closes any existing dialog before showing a new one, so only one exists at a
			// time; any other type just kills the current dialog.
			if(type == 1){
				progress(0,null);
				if(tips == null || "".equals(tips)){
					tips = "正在处理, 请稍候…";
				}
				progress = loading.createDialog(context, tips);
				progress.setCloseable(true);
				progress.show();
			}else{
				if(progress != null)
					progress.kill();
			}
		}
		
		private View setview(String msg){
			
			// An empty or null message is replaced by the default processing text.
			if(msg == null || "".equals(msg))
				msg = "正在处理, 请稍候…";
			
			TextView msgv;
	        ProgressBar spaceview;
	        
			// The returned view is not attached to anything; callers decide where it is placed.
			final LinearLayout view = new LinearLayout(context);
	        view.setOrientation(LinearLayout.VERTICAL);
	        view.setGravity(Gravity.CENTER);
	        
	        LinearLayout main = new LinearLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            lp.setMargins(20, 20, 20, 20);
            
            main.setLayoutParams(lp);
            main.setBackgroundColor(bg);
            main.setOrientation(LinearLayout.VERTICAL);
            main.setGravity(Gravity.CENTER);
            
            TextView line = new TextView(context);//最上面的线条
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 32));
            line.setBackgroundColor(bg);
            main.addView(line);
            
            spaceview = new ProgressBar(context);
            spaceview.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
            
            msgv = new TextView(context);
            msgv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            msgv.setMinimumWidth(200);
            msgv.setPadding(30, 0, 30, 20);
            
            LinearLayout llay = new LinearLayout(context);
            llay.setPadding(20,30,20,12);
            
            TextView line1 = new TextView(context);//分隔线
            line1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
            line1.setBackgroundColor(bd);
            
            llay.addView(line1);
            
            msgv.setText(msg);
            msgv.setTextSize(21);
            msgv.setTextColor(Color.BLACK);
            
            main.addView(spaceview);
            main.addView(llay);
            main.addView(msgv);
           
            view.setMinimumWidth(200);
            
            view.addView(main);
            
            return view;
		}
		
		/**解析参数
		 * @param result
		 * @return
		 */
		private LinkedHashMap<String, String> result(String result){
			// Splits on '&' and then '=', and only exact pairs keep a value: "a=1&b&c=x=y" gives
			// a="1", b="" and c="".
			String[] tmp = result.split("\\&");
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			for(int i = 0; i<tmp.length; i++){
				String[] temp = tmp[i].split("\\=");
				if(temp.length == 2)
					map.put(temp[0], URLDecoder.decode(temp[1]));
				else
					map.put(temp[0], "");
			}
			// A reply without code or message becomes code -1, with the parsed map added to the
			// message.
			if(!map.containsKey("code") || !map.containsKey("message")){
				map.put("code", "-1");
				map.put("message", "连接服务器失败，请稍后重试！"+map.toString());
			}
			return map;
		}
		
		private String map2json(LinkedHashMap<String, String> map){
			// Builds a single-quoted object literal, escaping backslashes and quotes: {a:"it's"}
			// gives {'a':'it\'s'}, and an empty map gives "{}".
			String string = "{";
			for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();){
				Map.Entry<?,?> e = (Map.Entry<?,?>)it.next();
				string+= "'" + e.getKey() + "':";
				string+= "'" + String.valueOf(e.getValue()).replace("\\", "\\\\").replace("'", "\\'") + "',";
			}
			if(string.endsWith(","))
				string = string.substring(0, string.lastIndexOf(","));
			string += "}";
			return string;
		}
		
		private Object json(int type,String content){
			List<ContentValues> array = null;
			// Only type 1 is handled; any other type returns null.
			if(type == 1){
				array = new ArrayList<ContentValues>();
				JSONArray lists = null;
				try {
					lists = new JSONArray(content);
					int count = lists.length();
					for(int i=0; i<count; i++){
						JSONObject jsonObj = lists.getJSONObject(i);
						ContentValues values = new ContentValues();
						Iterator<?> iter = jsonObj.keys();
						while(iter.hasNext()){
							String key = iter.next().toString();
							// Every value is stored as a string whatever its JSON type.
							values.put(key, jsonObj.getString(key));
						}
						array.add(values);
					}
				} catch (JSONException e) {
					// On a parse error the objects read so far are still returned.
					e.printStackTrace();
				}
			}
			return array;
		}
		

		
		private LinkedHashMap<String, String> put(String k,String v,LinkedHashMap<String, String> o){
			
			// Removing before putting moves an existing key to the end of insertion order; the
			// same map is returned.
			if(!o.containsKey(k)){
				o.put(k, v);
			}else{
				o.remove(k);
				o.put(k, v);
			}
			
			return o;
		}
		
	}
	
	/**
	 * Turns on or off printing through log().
	 */
	public void setlog(boolean c){
		canlog = c;
	}
	
	protected static void log(String e){
		if(canlog)
			System.out.println(e);
	}
	
	
	/**
	 * ByteToHex
	 * @param in 字节数组
	 * @return String 结果
	 */
	protected static String bytesToHex(byte[] in) {
        
		// Writes two lowercase hex digits per byte: {0x0A, (byte)0xFF} gives "0aff"; a null array
		// gives null.
		if(in != null){
			int len = in.length;
			String out = "";
			for(int i = 0; i<len; i++){
				if((in[i] & 0xFF) < 0x10){
					out += "0" + Integer.toHexString(in[i] & 0xFF);
				}else{
					out += Integer.toHexString(in[i] & 0xFF);
				}
			}
			return out;
		}else{
			return null;
		}
		
    }
	
	/**
	 * Handler实现实例
	 *
	 */
	private Handler forward = new Handler(){
		
		// Created with each service, so it runs on the Looper of the thread that constructed it;
		// the worker in bravitor posts here.
		@Override
		public void handleMessage(Message msg){
			// The spinner started by bravitor is always hidden first.
			operate(20,null);
			if(msg.what == 1){
				serial = (String) operate(14,null);
				// A device whose serial equals this fixed value has logging turned on.
				if("im-409278a7".equals(serial)){
					service.canlog = true;
				}
				// charge_via is always "0" before payment starts.
				orderInfo.put("charge_via", "0");
				fstype = Integer.parseInt(orderInfo.get("pay_type"));
				int fstype_len = orderInfo.get("pay_type").length();
				level = Math.abs(fstype_len - 4);
				try{
					// pay_way "1" uses the installed SDK plugin when present and otherwise asks
					// through confirm(-1000); any other pay_way goes straight to the web view.
					if("1".equals(orderInfo.get("pay_way"))){
							if((Boolean) operate(10,"cn.bravitor.sdk")){
								operate(9,true);
							}else{
								operate(6,"-1000");
							}
					}else{
						operate(9, false);
					}
				}catch(Exception e){
					String tips = "初始化天下支付失败";
					if(e.getMessage() != null)
						tips += "，原因：" + e.getMessage().toString();
					operate(4, tips);
					e.printStackTrace();
				}
			}else{
				// Every failure from the worker ends in this toast; its message object is not
				// shown.
				operate(4, "非法操作！001");
			}
		}
		
	};
	
}
