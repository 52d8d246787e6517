/*
 * Exercises the shared SerialSDKService against a socat pty pair: the service opens end A while
 * the test acts as the device on end B. setUp starts socat, waits for both links, and starts a
 * thread that queues every byte arriving at B. Data sent by the service is checked with readB, and
 * text written with writeB is checked through the listener's queue with next. Because getInstance
 * returns one service for all tests, tearDown closes it and any test that changes settings
 * restores them.
 */
package com.bratelio.serialsdk.service;

import static org.junit.Assert.*;

import com.bratelio.serialsdk.api.SerialHelper;
import com.bratelio.serialsdk.listener.SerialListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 设备由 socat 虚拟串口对代替：SDK 打开 A 端，测试像板子一样读写 B 端。
 */
@RunWith(RobolectricTestRunner.class)
public class SerialSDKServiceTest {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Fed byte by byte by the reader thread, so readB can wait for an exact count.
     */
    private final BlockingQueue<Integer> atB = new LinkedBlockingQueue<>();
    private final SerialListener listener = new SerialListener() {
        @Override
        public void onDataReceived(String resultJsonStr) {
            received.add(resultJsonStr);
        }

        @Override
        public void onError(int code, String msg) {
            // Errors share the queue with data, prefixed "error <code> ", so tests can tell them
            // apart.
            received.add("error " + code + " " + msg);
        }
    };
    private SerialSDKService service;
    private Process socat;
    private File portB;
    private String portA;

    @Before
    public void setUp() throws Exception {
        service = SerialSDKService.getInstance(RuntimeEnvironment.getApplication());
        File dir = Files.createTempDirectory("socat").toFile();
        portA = dir + "/A";
        portB = new File(dir, "B");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA,
                "pty,raw,echo=0,link=" + portB).start();
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds, since socat creates the links asynchronously.
        while (!portB.exists() || !new File(portA).exists()) {
            assertTrue("socat 未启动", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        Thread reader = new Thread(() -> {
            try (FileInputStream in = new FileInputStream(portB)) {
                for (int b; (b = in.read()) >= 0; ) {
                    atB.add(b);
                }
            } catch (Exception ignored) {
                // socat 已结束
            }
        });
        // Daemon so it never keeps the JVM alive; it ends once socat is destroyed and reading B
        // fails or hits end of stream.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void tearDown() {
        service.close();
        socat.destroy();
    }

    private String readB(int n) throws InterruptedException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each byte may take up to 5 seconds; on timeout the failure message shows what
            // arrived so far.
            Integer b = atB.poll(5, TimeUnit.SECONDS);
            assertNotNull("设备端只收到：" + sb, b);
            sb.append((char) b.intValue());
        }
        return sb.toString();
    }

    private void writeB(String s) throws Exception {
        // Opening and closing B on each call lets two calls deliver a message in separate writes.
        try (FileOutputStream out = new FileOutputStream(portB)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    private void createAndOpen() {
        service.create(portA, 115200);
        service.open();
        assertTrue(service.isOpen());
    }

    @Test
    public void oneInstanceAndListenerSetAfterCreate() throws Exception {
        assertSame(service, SerialSDKService.getInstance(RuntimeEnvironment.getApplication()));
        createAndOpen();
        // Setting the listener after open must still route received data to it.
        service.setListener(listener);
        writeB("{\"a\":1}");
        assertEquals("{\"a\":1}", next());
    }

    @Test
    public void settingsReachThePortWhenItOpens() throws Exception {
        service.create(portA, 9600);
        assertTrue(service.isCreate());
        service.setStopBits(2);
        service.setParity(1);
        service.setFlowCon(1);
        try {
            service.open();
            // stty reads the settings actually applied to pty A, proving the stored stop bits,
            // parity and flow control reached the port.
            Process stty = new ProcessBuilder("stty", "-a", "-F", portA).start();
            String termios = new String(stty.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // 虚拟串口不保存数据位与校验使能，只能看到 parodd
            for (String flag : new String[]{"speed 9600 ", " cstopb", " parodd", " crtscts"}) {
                assertTrue(termios, termios.contains(flag));
            }
        } finally {
            // Restores the defaults on the shared singleton so later tests open with one stop bit,
            // no parity and no flow control.
            service.setStopBits(1);
            service.setParity(0);
            service.setFlowCon(0);
        }
    }

    @Test
    public void openCloseAndReopen() {
        createAndOpen();
        service.close();
        assertFalse(service.isOpen());
        service.open();
        assertTrue(service.isOpen());
        service.close();
        // A path that does not exist must leave the service closed without throwing.
        service.create(portA + "-missing", 115200);
        service.open();
        assertFalse(service.isOpen());
    }

    @Test
    public void sendTextArrivesAtDevice() throws Exception {
        createAndOpen();
        service.sendText("{\"cmd\":\"go\"}");
        // {"cmd":"go"} is 12 characters, so exactly 12 bytes are read from B.
        assertEquals("{\"cmd\":\"go\"}", readB(12));
    }

    @Test
    public void sendHexArrivesAsBytes() throws Exception {
        createAndOpen();
        service.sendHex("414243");
        assertEquals("ABC", readB(3));
    }

    @Test
    public void receivesOneWholeJsonObjectPerCall() throws Exception {
        service.setListener(listener);
        createAndOpen();
        // The third object is split over two writes, so the service must buffer {"d" until :3}
        // arrives.
        writeB("{\"a\":1}{\"b\":{\"c\":2}}{\"d\"");
        writeB(":3}");
        assertEquals("{\"a\":1}", next());
        assertEquals("{\"b\":{\"c\":2}}", next());
        assertEquals("{\"d\":3}", next());
    }

    @Test
    public void failedWriteReachesOnError() throws Exception {
        service.setListener(listener);
        createAndOpen();
        socat.destroy();
        socat.waitFor();
        service.sendText("x");
        String error = next();
        assertNotNull(error);
        // Beyond the ERROR_SEND code, the message must carry text rather than a null.
        assertTrue(error, error.startsWith("error " + SerialHelper.ERROR_SEND + " ") && !error.endsWith(" null"));
    }

    @Test
    public void listsPortsAndFindsUsbPort() throws Exception {
        Path link = Paths.get("/dev/ttyUSB_sdktest");
        // A /dev/ttyUSB_ link to pty A is what getUsbDevicesPath is expected to find; once it is
        // deleted, the result is empty.
        Files.createSymbolicLink(link, Paths.get(portA).toRealPath());
        try {
            assertEquals(link.toString(), service.getUsbDevicesPath());
            service.create(portA, 115200);
            assertTrue(service.getAllDevicesPath().contains(link.toString()));
        } finally {
            Files.delete(link);
        }
        assertEquals("", service.getUsbDevicesPath());
    }

    @Test
    public void withoutCreateNothingOpensOrSends() {
        // A fresh instance never given create must let open, sendText, sendHex and close all run
        // without throwing.
        SerialSDKService fresh = new SerialSDKService();
        assertTrue(fresh.getAllDevicesPath().isEmpty());
        assertFalse(fresh.isCreate());
        fresh.open();
        assertFalse(fresh.isOpen());
        fresh.sendText("x");
        fresh.sendHex("41");
        fresh.close();
    }
}
