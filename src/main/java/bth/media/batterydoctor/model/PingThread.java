package bth.media.batterydoctor.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.PingFragment;

/**
 * Runs the system ping command and appends each output line to output. Clearing running stops the
 * loop after the next line is read, and the ping process with it.
 */
public class PingThread extends Thread{
    private String host;
    public volatile String output;
    public volatile boolean running;
    public PingThread(String host){
        this.host=host;
        this.output="";
    }
    @Override
    public void run() {
        running=true;
        String line;
        BufferedReader br;
        Process p = null;
        try {
            // The "--" ends option parsing, so a host starting with "-" is not read as a ping
            // flag.
            p = Runtime.getRuntime().exec(new String[] { "ping", "--", host.trim() });
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = br.readLine()) != null && running) {
                output += line + " \n";
                // This static flag tells PingFragment that output has new content.
                PingFragment.resultReady=true;
            }
            br.close();
        } catch (IOException e) {
            System.out.println(e);
        } finally {
            // Ends the ping, which would otherwise run on, and closes its output.
            if (p != null) p.destroy();
        }
        super.run();
    }
}
