package com.ea.EAMAudio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.nativelib.NativeLibrary;

@RunWith(RobolectricTestRunner.class)
public class EAMAudioCoreWrapperTest {
	@Test
	public void initAndShutdownReachTheNativeAudioCore() {
		NativeLibrary.calls.clear();
		EAMAudioCoreWrapper.init();
		EAMAudioCoreWrapper.shutdown();
		assertEquals(Arrays.asList("EAMAudioCoreWrapper.init", "EAMAudioCoreWrapper.shutdown"), NativeLibrary.calls);
	}
}
