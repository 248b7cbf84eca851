package bth.media.batterydoctor;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one scanned host. The intent must carry extras with "name", "ip", "ve", "mac" and "port".
 * Both getExtras and the "port" string must be non-null, or onCreate throws.
 */
public class ProblemActivity extends AppCompatActivity
{
    LinearLayout port21Layout;
    LinearLayout port22Layout;
    LinearLayout port3389Layout;
    LinearLayout port3306Layout;
    LinearLayout port12345Layout;
    LinearLayout port177Layout;
    LinearLayout port107Layout;
    LinearLayout port3547Layout;
    LinearLayout port64429Layout;
    LinearLayout port5432Layout;
    LinearLayout port1433Layout;
    TextView nameText;
    TextView ipText;
    TextView vendorText;
    TextView macText;
    private CharSequence title;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_detail_activity);
        this.port21Layout = (LinearLayout)this.findViewById(R.id.liner_port21);
        this.port22Layout = (LinearLayout)this.findViewById(R.id.liner_port22);
        this.port3389Layout = (LinearLayout)this.findViewById(R.id.liner_port3389);
        this.port3306Layout = (LinearLayout)this.findViewById(R.id.liner_port3306);
        this.port3547Layout = (LinearLayout)this.findViewById(R.id.liner_port3547);
        this.port107Layout = (LinearLayout)this.findViewById(R.id.liner_port107);
        this.port177Layout = (LinearLayout)this.findViewById(R.id.liner_port177);
        this.port12345Layout = (LinearLayout)this.findViewById(R.id.liner_port12345);
        this.port64429Layout = (LinearLayout)this.findViewById(R.id.liner_port64429);
        this.port5432Layout = (LinearLayout)this.findViewById(R.id.liner_port5432);
        this.port1433Layout = (LinearLayout)this.findViewById(R.id.liner_port1433);
        Bundle b = this.getIntent().getExtras();
        String name = b.getString("name");
        String ip = b.getString("ip");
        String vendor = b.getString("ve");
        String mac = b.getString("mac");
        String port = b.getString("port");
        this.nameText = (TextView)this.findViewById(R.id.tv_name);
        this.nameText.setText(name);
        this.ipText = (TextView)this.findViewById(R.id.ip);
        this.ipText.setText(ip);
        this.vendorText = (TextView)this.findViewById(R.id.vender);
        this.vendorText.setText(vendor);
        this.macText = (TextView)this.findViewById(R.id.tv_mac);
        this.macText.setText(mac);
        // Matching is by substring, not by exact port number. A port string containing "121" shows
        // the port 21 row. Rows are only ever made visible here, never hidden again.
        if (port.indexOf("21") != -1) {
            this.port21Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("22") != -1) {
            this.port22Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("3389") != -1) {
            this.port3389Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("3306") != -1) {
            this.port3306Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("3547") != -1) {
            this.port3547Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("107") != -1) {
            this.port107Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("177") != -1) {
            this.port177Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("12345") != -1) {
            this.port12345Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("64429") != -1) {
            this.port64429Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("5432") != -1) {
            this.port5432Layout.setVisibility(View.VISIBLE);
        }
        if (port.indexOf("1433") != -1) {
            this.port1433Layout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void setTitle(final CharSequence title) {
        this.title = title;
        this.getSupportActionBar().setTitle(this.title);
    }
}
