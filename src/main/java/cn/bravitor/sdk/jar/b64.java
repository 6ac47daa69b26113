package cn.bravitor.sdk.jar;

import java.io.IOException;

import net.iharder.Base64;

/**
 * Base64
 */
final class b64{
	
	static Object decodeToObject(String str) throws IOException, ClassNotFoundException{
		return Base64.decodeToObject(str);
	}
	
}
