package cn.bravitor.sdk.jar;

/**
 * libbravitor的JNI接口
 */
class ndkcls{
	
	/**解密ensign的数据，无法解密时返回null*/
	native String design(String data);
	
	/**签名*/
	native String sign(String data);
	
	/**解密ensign2的数据*/
	native String deaes(String data);
	
	/**加密（不含Base64）*/
	native String ensign2(String data);
	
	/**加密*/
	native String ensign(String data);
	
	/**Base64编码*/
	native String ba(String data);
	
	/**Base64解码*/
	native String bax(String data);
	
}
