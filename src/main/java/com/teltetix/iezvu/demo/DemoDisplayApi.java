/*
 * Satisfies DisplayApi for the demo device without doing anything. The constructor ignores its
 * builder, and each start, stop and send call returns at once without reading its arguments or
 * throwing, including those declared with throws.
 */
package com.teltetix.iezvu.demo;

import android.graphics.YuvImage;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;


import java.io.InputStream;

public class DemoDisplayApi extends DemoApi implements DisplayApi {


	public DemoDisplayApi(DisplayApiBuilder displayApiBuilder) {

	}

	@Override
	public void startDisplaying(){
	}

	@Override
	public void resendLastImage() throws Exception{

	}

	@Override
	public void sendH264EncodedScreenData(byte[] bytes, int frameSize, int type) throws Exception{

	}

    @Override
    public void stopDisplaying() {
    }

    @Override
    public void sendJpegEncodedScreenData(final InputStream jpegEncodedScreenData, long timeOutInMilliseconds) throws Exception {
    }

	@Override
	public void sendYuvScreenData(final YuvImage screenData, int rotation) throws Exception {
	}
}
