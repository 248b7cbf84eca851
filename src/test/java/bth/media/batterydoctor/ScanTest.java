package bth.media.batterydoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import unnamed.PingFragment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The ports ProblemActivity has a row for; its views are found by the id "liner_port" plus the
     * number.
     */
    private static final int[] RISKY_PORTS = {21, 22, 107, 177, 1433, 3306, 3389, 3547, 5432, 12345, 64429};

    @Test
    public void pingResolvesTheDomainPingsUntilStoppedAndCopiesTheAddress() throws Exception {
        MainActivity main = StartTest.start(null);
        // Drawer position 6 is the ping screen.
        StartTest.showScreen(main, 6);
        EditText domain = main.findViewById(R.id.edt_add);
        EditText ip = main.findViewById(R.id.edt_ip);
        Button ping = main.findViewById(R.id.btn_ping);
        Thread before = PingFragment.pingTask;
        main.findViewById(R.id.im_search).performClick();
        assertEquals("Please fill in a domain name or IP", ShadowToast.getTextOfLatestToast());
        assertEquals("", ip.getText().toString());
        // With no address, a ping starts no task and the button keeps its label.
        ping.performClick();
        assertEquals("Ping", ping.getText().toString());
        assertSame(before, PingFragment.pingTask);

        // The lookup leaves the main thread free, and its address comes afterwards.
        domain.setText("localhost");
        main.findViewById(R.id.im_search).performClick();
        // The field is still empty right after the click because the lookup runs off the main
        // thread.
        assertEquals("", ip.getText().toString());
        assertEquals("127.0.0.1", awaitText(ip));
        ip.setText("");
        // Enter in the domain field starts the same lookup as the search icon.
        domain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", ip.getText().toString());
        assertEquals("127.0.0.1", awaitText(ip));

        ping.performClick();
        assertEquals("Stop", ping.getText().toString());
        // Waits up to 10 seconds for the first ping result.
        for (int i = 0; i < 100 && !PingFragment.resultReady; i++) {
            Thread.sleep(100);
        }
        Device.sample(main, Device.battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
        assertTrue(MonitorTest.text(main, R.id.tv_ping).contains("127.0.0.1"));
        ping.performClick();
        assertEquals("Ping", ping.getText().toString());
        // Stop clears the running flag of the same task.
        assertFalse(PingFragment.pingTask.running);

        main.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("127.0.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("IP copied", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds). It idles the main looper each time so
     * results posted from other threads reach the view.
     */
    private static String awaitText(TextView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    /** Listens on loopback on the first risky port that is free here. */
    private static ServerSocket listen() throws IOException {
        // Tries from the end of the list, 64429 first, since ports below 1024 usually need
        // privileges; it rethrows only when every port is taken.
        for (int i = RISKY_PORTS.length - 1; ; i--) {
            try {
                ServerSocket server = new ServerSocket();
                server.bind(new InetSocketAddress("127.0.0.1", RISKY_PORTS[i]));
                return server;
            } catch (IOException taken) {
                if (i == 0) {
                    throw taken;
                }
            }
        }
    }

    @Test
    public void antivirusScanListsTheHostsWithRiskyOpenPortsAndATapOpensTheProblemScreen() throws Exception {
        ServerSocket server = listen();
        MainActivity main = StartTest.start(null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        StartTest.showScreen(main, 7);
        View scan = main.findViewById(R.id.btn_scan);
        scan.performClick();
        // The button stays disabled while the scan runs, and the loop waits up to 60 seconds for
        // it to come back.
        assertFalse(scan.isEnabled());
        for (int i = 0; i < 600 && !scan.isEnabled(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ListView hosts = main.findViewById(R.id.lv_hosts);
        int row = -1;
        for (int i = 0; i < hosts.getAdapter().getCount(); i++) {
            View view = hosts.getAdapter().getView(i, null, hosts);
            if (((TextView) view.findViewById(R.id.tv_host_ip)).getText().toString().equals("127.0.0.1")) {
                row = i;
                assertTrue(((TextView) view.findViewById(R.id.tv_host_ports)).getText().toString()
                        .contains(String.valueOf(server.getLocalPort())));
            }
        }
        // Closed before the tap, yet the port is still sent on, so the extras come from the scan's
        // results and not from a new probe.
        server.close();
        hosts.performItemClick(hosts.getAdapter().getView(row, null, hosts), row, row);
        Intent problem = shadowOf(main).getNextStartedActivity();
        Bundle extras = problem.getExtras();
        assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), extras.getString("name"));
        assertEquals("127.0.0.1", extras.getString("ip"));
        assertEquals("", extras.getString("mac"));
        assertEquals("", extras.getString("ve"));
        List<String> open = Arrays.asList(extras.getString("port").split(","));
        assertTrue(open.contains(String.valueOf(server.getLocalPort())));

        ProblemActivity screen = Robolectric.buildActivity(ProblemActivity.class, problem).setup().get();
        assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.ip)).getText().toString());
        for (int port : RISKY_PORTS) {
            View portRow = screen.findViewById(screen.getResources().getIdentifier("liner_port" + port, "id", screen.getPackageName()));
            assertEquals("port " + port, open.contains(String.valueOf(port)), portRow.getVisibility() == View.VISIBLE);
        }
    }
}
