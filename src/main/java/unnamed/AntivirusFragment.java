package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bth.media.batterydoctor.ProblemActivity;
import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Scans the /24 network of the device's Wi-Fi address for hosts with the risky open ports that
 * ProblemActivity explains, lists them, and opens ProblemActivity for the one tapped.
 */
public class AntivirusFragment extends BaseFragment implements View.OnClickListener {
    static final int[] RISKY_PORTS = {21, 22, 107, 177, 1433, 3306, 3389, 3547, 5432, 12345, 64429};
    static final int CONNECT_TIMEOUT_MS = 300;
    private final List<Host> hosts = new ArrayList<Host>();
    private final Handler handler = new Handler();
    private ArrayAdapter<Host> hostAdapter;
    private Button scanButton;

    static class Host {
        String name, ip, mac;
        final List<Integer> ports = new ArrayList<Integer>();
    }

    /** The host with its open risky ports, or null when none is open. */
    static Host probe(String ip) {
        Host host = null;
        for (int port : RISKY_PORTS) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                if (host == null) {
                    host = new Host();
                    host.ip = ip;
                }
                host.ports.add(port);
            } catch (IOException closed) {
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (host != null) {
            try {
                host.name = InetAddress.getByName(ip).getHostName();
            } catch (IOException e) {
                host.name = ip;
            }
            host.mac = macOf(ip);
        }
        return host;
    }

    /** The MAC of ip in the ARP table, or "" when it is not there. */
    static String macOf(String ip) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 3 && fields[0].equals(ip)) {
                        return fields[3];
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** Probes every address of the /24 network of address, given as Android's Wi-Fi int. */
    static List<Host> scan(int address) {
        String prefix = (address & 0xff) + "." + (address >> 8 & 0xff) + "." + (address >> 16 & 0xff) + ".";
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<Host>> results = new ArrayList<Future<Host>>();
        for (int i = 1; i < 255; i++) {
            final String ip = prefix + i;
            results.add(pool.submit(new Callable<Host>() {
                @Override
                public Host call() {
                    return probe(ip);
                }
            }));
        }
        List<Host> found = new ArrayList<Host>();
        try {
            for (Future<Host> result : results) {
                Host host = result.get();
                if (host != null) {
                    found.add(host);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pool.shutdown();
        }
        return found;
    }

    @Override
    public void refreshInfo() {
    }

    @Override
    public void onClick(View v) {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final int address = wifiManager.getConnectionInfo().getIpAddress();
        scanButton.setEnabled(false);
        hosts.clear();
        hostAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Host> found = scan(address);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hosts.addAll(found);
                        hostAdapter.notifyDataSetChanged();
                        scanButton.setEnabled(true);
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment8_antivirus, container, false);
        scanButton = (Button) view.findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(this);
        hostAdapter = new ArrayAdapter<Host>(getActivity(), R.layout.item_host, hosts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_host, parent, false);
                Host host = getItem(position);
                ((TextView) row.findViewById(R.id.tv_host_name)).setText(host.name);
                ((TextView) row.findViewById(R.id.tv_host_ip)).setText(host.ip);
                ((TextView) row.findViewById(R.id.tv_host_ports)).setText(TextUtils.join(", ", host.ports));
                return row;
            }
        };
        ListView hostList = (ListView) view.findViewById(R.id.lv_hosts);
        hostList.setAdapter(hostAdapter);
        hostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Host host = hosts.get(position);
                Intent intent = new Intent(getActivity(), ProblemActivity.class);
                intent.putExtra("name", host.name);
                intent.putExtra("ip", host.ip);
                intent.putExtra("ve", host.mac.length() >= 8 ? host.mac.substring(0, 8) : "");
                intent.putExtra("mac", host.mac);
                intent.putExtra("port", TextUtils.join(",", host.ports));
                startActivity(intent);
            }
        });
        SystemMonitor.getInstance(getActivity());
        return view;
    }
}
