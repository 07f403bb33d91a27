package com.norvivo.macrodeckclient.client;

import android.os.SystemClock;

import com.norvivo.macrodeckclient.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one socket to the server. Outgoing strings go through a throttled queue, and incoming text
 * is collected until the joined text holds "<end>".
 */
public class TCPClient {

    private MainActivity main;
    boolean running = false;

    private Thread listener;
    private Thread queue;

    private Socket socket;
    private BufferedReader bufferedReader;


    String bufferedMessage = "";
    private int cooldown = 5;
    int tries = 0;
    long lastStringSent = 0;

    private List<String> sendQueue;

    public TCPClient(MainActivity main) {
        this.main = main;
        this.sendQueue = new ArrayList<>();
    }

    public void connect(String serverAddress, int serverPort) {
        try {
            socket = new Socket();
            // The connect attempt gives up after 1000 ms. A read timeout of 0 then makes reads
            // block until data arrives or the socket closes.
            socket.connect(new InetSocketAddress(serverAddress, serverPort), 1000);
            socket.setSoTimeout(0);
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            main.dismissDialog();
            running = true;
            run();
        } catch (Exception e) {
            // Retry up to 10 times, one second apart
            if (tries < 10) {
                // tries counts failures across every connect call on this instance. Retries sleep
                // and recurse on the calling thread, so it can block for at least 10 seconds.
                tries++;
                SystemClock.sleep(1000);
                connect(serverAddress, serverPort);
            } else {
                e.printStackTrace();
                main.dismissDialog();
                close();
            }
        }
    }

    public void close() {
        // Clearing running first stops the listener loop after its current read and makes
        // readString return "".
        running = false;
        try {
            socket.setSoTimeout(1);
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    public void sendString(final String s) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket.isConnected()) {
                        // println ends each string with a line separator. Every call runs on its
                        // own new thread, so separate sends are not ordered relative to each
                        // other.
                        PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                        out.println(s);
                        out.flush();
                    }
                } catch (Exception e) {
                    close();
                    main.disconnected();
                }
            }
        });
        t.start();
    }

    public String readString() {
        String message = "";
        if (!running) return message;
        try {
            // One read returns whatever is available, up to the receive buffer size. That may be
            // part of a message or several messages, which is why the listener buffers. The reader
            // lives as long as the socket, so what it has buffered beyond this read is kept.
            char[] buffer = new char[socket.getReceiveBufferSize()];
            int chars = bufferedReader.read(buffer);
            message = new String(buffer, 0, chars);
        } catch (IOException e) {
            e.printStackTrace();
            close();
            main.disconnected();
        }

        return message;
    }


    public void run() {
        queue = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        // At most one item is sent per 5 ms sleep cycle. The loop stops when the
                        // client closes or sleeping throws.
                        if (sendQueue.size() > 0 && lastStringSent + cooldown < System.currentTimeMillis()) {
                            sendString(sendQueue.get(0));
                            sendQueue.remove(0);
                        }
                        Thread.sleep(cooldown);
                    }

                } catch (Exception e) {
                    return;
                }

            }
        });

        listener = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        String message = readString();
                        // Chunks accumulate here until they hold "<end>", which may itself be
                        // split across chunks. Every marker is then removed before delivery.
                        bufferedMessage += message;
                        // A message is complete once the "<end>" marker arrives; acknowledge it with "_an_"
                        if (bufferedMessage.contains("<end>")) {
                            main.receivedData(bufferedMessage.replaceAll("<end>", ""));
                            bufferedMessage = "";
                            sendString("_an_");
                        }

                    } catch (Exception e) {
                        close();
                        main.disconnected();
                    }

                }
            }
        });
        queue.start();
        listener.start();
    }

}
