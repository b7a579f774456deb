/*
 * Opens applets for tests in a visible Swing frame and records page function calls. A static block
 * replaces System.out once per JVM with a stream that copies each println line starting with "JS "
 * into calls, with that prefix removed. await and waitUntil poll that list. Tests clear it first
 * so that only their own calls match.
 */
package com.priralio.ltelcs.pcviewer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.priralio.ltelcs.pcviewer.host.PageAppletStub;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * 테스트용 호스트 페이지: 애플릿을 창에 띄워 init(), start()를 호출하고,
 * JSObject 스탠드인이 출력하는 페이지 함수 호출("JS name(args)")을 모은다.
 */
public class Page {

	/** 테스트 클립(H.264/AAC, 20초) */
	public static final Path CLIP = Path.of("src/test/resources/clip.ts");

	/**
	 * A copy-on-write list, so a test can iterate or clear it while other threads print into it.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	static {
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				// Only println(String) is overridden, so text printed through any other method is
				// not recorded.
				if (line != null && line.startsWith("JS ")) {
					calls.add(line.substring(3));
				}
				super.println(line);
			}
		});
	}

	/**
	 * Defaults are a 640x480 page with 2 rows and 2 columns, and name, value pairs override them.
	 * An odd count makes the last name read past the array and throw.
	 */
	public static PCViewerApplet open(String... nameValues) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("width", "640");
		params.put("height", "480");
		params.put("rows", "2");
		params.put("cols", "2");
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		// Windows에서는 로드된 DLL을 덮어쓸 수 없지만 Linux에서는 덮어쓰면 이미 로드된 라이브러리가 깨지므로,
		// 같은 JVM에서 두 번째 애플릿을 열기 전에 파일을 지워 init이 새 파일로 풀게 한다.
		File[] dlls = new File("/IIOT-LIVECAM/AR Memo/dll").listFiles();
		for (int i = 0; dlls != null && i < dlls.length; i++) {
			dlls[i].delete();
		}
		PCViewerApplet applet = new PCViewerApplet();
		applet.setStub(new PageAppletStub(params));
		// The frame is built and shown on the event thread. init and start then run on the calling
		// thread, after invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(applet);
			frame.setSize(640, 480);
			frame.setVisible(true);
		});
		applet.init();
		applet.start();
		return applet;
	}

	/** 페이지 함수 호출(이름과 인자)이 올 때까지 기다림 */
	public static String await(String call, long timeoutMs) {
		waitUntil(() -> calls.stream().anyMatch(c -> c.startsWith(call)), timeoutMs, "page call " + call + " in " + calls);
		// Returns the first matching call, which may be an older one unless calls was cleared
		// beforehand.
		return calls.stream().filter(c -> c.startsWith(call)).findFirst().get();
	}

	public static void waitUntil(BooleanSupplier condition, long timeoutMs, String what) {
		long end = System.currentTimeMillis() + timeoutMs;
		// Polls every 50 ms. fail throws on timeout, which ends the loop, and the final assert
		// checks the condition once more.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name) throws Exception {
		// Finds only fields declared on the object's own class, not inherited ones. The cast is
		// unchecked, so a wrong T fails at the caller.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(target);
	}
}
