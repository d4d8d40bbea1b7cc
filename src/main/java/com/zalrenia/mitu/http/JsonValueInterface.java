package com.zalrenia.mitu.http;

/**
 * 实现该接口的类，可以提供自己经过json转义的值
 */
public interface JsonValueInterface {
    /**
     * 获取json转义的value的值
     */
	 byte[] getEscapedJsonValue();
}
