/*
 * Holds one payload beside the code and message taken from a server result.
 */
package sj.im.iron.http;

import sj.im.iron.pb.RESTBase;

public class HttpResponse<T> {
    public T mData;
    public int mCode;
    public String mMsg;

    /**
     * Copies code and msg from res, which must not be null.
     */
    public static <T> HttpResponse buildResponse(T data,RESTBase.RESTBaseResultModel res) {
        HttpResponse response = new HttpResponse();
        response.mData = data;
        response.mCode = res.getCode();
        response.mMsg = res.getMsg();
        return response;
    }
}
