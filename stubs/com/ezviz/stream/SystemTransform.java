// Stand-in for the Ezviz stream library (com.ezviz.stream): the stream output callback type.
package com.ezviz.stream;

public class SystemTransform {
	public interface OutputDataCB {
		void onOutputData(byte[] data, int length, int dataType, int timeStamp);
	}
}
