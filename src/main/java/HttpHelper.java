import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpHelper {
	//是否使用代理服务器
	public static boolean useProxy = false;
	//代理服务器地址(host:port)
	public static String proxy = "10.0.0.172:80";
	/**
	 * Set from the viagateway header of a successful response; a non-numeric value makes
	 * Byte.parseByte throw, which is caught and logged, leaving the old value.
	 */
	private static byte gatewayStatus = 0x00;//通过网关状态
	
	public static String contentType = null;
	public static String cookie = null;
	
    public HttpHelper(){
    }

    /**
     * 发送http请求并读取响应内容,遇到301/302时按Location重新请求
     * @param request HttpRequest2
     * @param referer String
     * @param client NetworkClient
     * @throws Exception
     * @return 响应内容;响应码不是200/301/302时返回{-1}
     */
    public static byte[] sendHttpRequest(HttpRequest2 request, String referer, NetworkClient client) throws Exception{
		// A null request or a blank URL returns null rather than throwing.
		if(request == null) return null;
		System.out.println("sendHttpRequest: urlOld=" + request.getUrl()); 
		
		String urlStr = request.getUrl();
		if(urlStr == null || "".equals(urlStr.trim())){
			return null;
		}
		String requestType = request.getMethod();
		Hashtable headers = request.getHeaders();
		byte[] requestBody = request.getBody();
		
		HttpConnection conn = null;
		InputStream is=null;
		int len=-1;
		int ch=0;
		ByteArrayOutputStream bos =null;
		OutputStream os=null;
	    String url = null;
	    contentType = null;
	    cookie = null;
	
	    try{
			String hostWithPath = urlStr;
			String path=hostWithPath;
			String host=null;
			String port=null;
			String proxyIP = null;
			if(hostWithPath.toLowerCase().startsWith("http://")){
				hostWithPath = hostWithPath.substring(7);
			}
			int index = hostWithPath.indexOf('/');
			if(index > 0){
				path = hostWithPath.substring(index);
				host = hostWithPath.substring(0, index);
			}else{
				path = "";
				host = hostWithPath;
			}
			if((index=host.indexOf(":"))>-1){
				port=host.substring(index+1);
				host=host.substring(0,index);
			}
			// The port is only used for the X-Online-Host header in proxy mode.
			if(port==null){
				if(host.equals("wap.portal.example")){
					port="9080";
				}else{
					port="80";
				}
					
			}
			// 指定了代理
			if(useProxy){
				url = new StringBuffer().append("http://").append(proxy).append(path).toString();
			}else{
				url = urlStr;
			}

			if(2 ==gatewayStatus) url = removeNestedHttpPrefix(url);

			if("POST".equals(requestType)){
				System.out.println("sendHttpRequest POST \nurl: "+ url);
				// The third argument asks the connection to raise timeout exceptions.
				conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE,true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", Integer.toString(requestBody != null?requestBody.length:0));
			}else{
				System.out.println("sendHttpRequest GET \nurl: "+ url);
				conn = (HttpConnection)Connector.open(url, Connector.READ,true);
			}
			
        	conn.setRequestMethod(requestType);

        	if(headers!=null){
        		Enumeration e=headers.keys();
        		while(e.hasMoreElements()){
        			String key=(String)e.nextElement();
        			// Caller headers are set after Content-Type, so they can replace it.
        			conn.setRequestProperty(key, (String)headers.get(key));
        		}
        	}
			if(referer!=null && !"".equals(referer.trim())){
				conn.setRequestProperty("Referer", referer);
			}

			// 指定了代理
			if(useProxy){
				conn.setRequestProperty("X-Online-Host", new StringBuffer().append(host).append(":").append(port).toString());
			}
			
			if("POST".equals(requestType) && requestBody!=null){
		        os = conn.openOutputStream();
		        os.write(requestBody);
		        os.close();
			}
			// Reading the response code is what actually sends the request.
			int stateCode = conn.getResponseCode();

			is = conn.openInputStream();
			//url重定向问题
			if (stateCode == HttpConnection.HTTP_OK || stateCode == HttpConnection.HTTP_MOVED_TEMP || stateCode == HttpConnection.HTTP_MOVED_PERM) {
				if(stateCode == HttpConnection.HTTP_MOVED_TEMP
						|| stateCode == HttpConnection.HTTP_MOVED_PERM){
				  String url_=conn.getHeaderField("Location");
				  //由客户端补全为完整地址
				  url_ = client.resolveUrl(url_);
				  // The redirect is always re-sent as a GET with no body but the same headers, and
				  // the resolved original URL becomes its referer; this connection stays open
				  // until the recursive call returns and the finally block runs.
				  return sendHttpRequest(new HttpRequest2(url_,"GET",null,request.getHeaders()),client.resolveUrl(request.getUrl()),client);
				}
				try{
					String viaGateWay=conn.getHeaderField("viagateway");
					if(viaGateWay!=null && !viaGateWay.equals("")){
						gatewayStatus = Byte.parseByte(viaGateWay);
					}
				}catch(Exception e){
					System.out.println("get header:[viagateway] error!");
					e.printStackTrace();
				}
				
				// 获得返回内容类型,可能为null
				contentType=conn.getHeaderField("Content-Type");
				// 获得Cookie,可能为null
				cookie=conn.getHeaderField("Set-Cookie");
				
				String value = conn.getHeaderField("Content-Length");
				// A missing or unparseable Content-Length leaves -1, so the body is read until end
				// of stream; a positive length caps the read but stops early if the stream ends.
				int contentLength=-1;
				try{
					contentLength=Integer.parseInt(value);
				}catch(Exception e){}
				bos = new ByteArrayOutputStream();
				if (contentLength>0) {
					int readedLen=0;
					for (int i=0; i<contentLength; i++) {
						ch=is.read();
						if(ch<0){
							break;
						}
						bos.write(ch);
					}
				} else {
					int readedLen=-1;
					while ((ch=is.read()) != -1) {
						bos.write((byte)(ch&0xFF));
					}
				}
				byte[] bs = bos.toByteArray();
				bos.close();
				return bs;
			}else{
				conn.close();
	            // Any other status returns the single byte 0xFF, which is -1 as a signed byte.
	            return new byte[]{(byte)0xFF};
			}
        }catch(Exception e){
        	System.out.println("Error occurs in sendHttpRequest "+e.toString());
        	// The exception is logged and rethrown; the finally block still closes every stream
        	// and the connection, ignoring close errors.
        	throw e;
        }finally{
			if(os != null){
				try{
					os.close();
				}catch(Exception e){
				}
			}
			if(is != null){
				try{
					is.close();
				}catch(Exception e){
				}
			}
			if(conn != null){
				try{
	    			conn.close();
				}catch(Exception e){
				}
			}
        }
    }

	//去掉url中除开头外出现的"http://"
	private static String removeNestedHttpPrefix(String url){
		if(url == null) return null;
		String urlLowCase = url.toLowerCase();
		int pos = 0;
		int nextPos = 0;
		StringBuffer buf = new StringBuffer();
		nextPos = urlLowCase.indexOf("http://", 1);
		while(nextPos > 0){
			buf.append(url.substring(pos, nextPos));
			pos = nextPos + 7;
			nextPos = urlLowCase.indexOf("http://", pos);			 
		}
		if(pos < url.length()){
			buf.append(url.substring(pos));
		}
		return buf.toString();
	}

    /**
     * Returns the first name=value pair of the last Set-Cookie header, e.g. "JSESSIONID=abc;
     * Path=/" gives "JSESSIONID=abc", or null when no cookie was received.
     */
    public static String getSessionCookie(){
    	int begin=0;
    	int end=0;
    	String sessionCookie=null;
    	if(cookie!=null){
	    	end=cookie.indexOf(';');
	    	if(end<0){
	    		end=cookie.length();
	    	}
	    	sessionCookie=cookie.substring(begin,end);
    	}
    	return sessionCookie;
    }
}
