/*
 * A response listener that also receives upload progress as a percentage.
 */
package com.briveno.framework.net.http;

public interface IMultipartResponseListener extends IResponseListener{
	void onUploadPercent(int percent);
}
