/*
 * Runs a local-socket server for a tunnel agent: run accepts connections while running is set and
 * gives each one its own SocketHandler thread. A handler reads text commands. The first handshake
 * message of type 0 makes setUpTunnel establish the VPN interface and send its descriptor back
 * over the same socket. "protect" commands exempt sockets whose descriptors arrive alongside them,
 * and traffic lines feed parseTrafficStats. Status, errors and throughput reach the UI as Handler
 * messages, and clearing the shared volatile running flag, whether by a caller or by a failed
 * setup or protect, stops the accept and read loops.
 */
package app.vpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import core.prefs.AppPrefs;

import app.account.util.Logger;

import app.tunnel.TunnelState;

import com.dalraria.R;
import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.AgentMessageType;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Accepts control connections from the tunnel agent on a local socket and handles each one on its own thread.
 */

public class TunnelManager implements Runnable {
    public final RttService vpnService;
    public final List<String> appBlackList;
    public final List<String> appWhiteList;
    public final List<String> ipWhiteList;
    public final List<String> ipv6WhiteList;
    public final List<String> ipBlackList;
    public final List<String> ipv6BlackList;
    public final TunnelState context;
    /**
     * Read by the accept loop and every handler thread, so setting it false from any of them stops
     * all loops at their next check. It starts false, so it must be set before run does any work.
     */
    public volatile boolean running;
    /**
     * Must be assigned before run, which only accepts connections on it.
     */
    public LocalServerSocket serverSocket;
    public LocalSocket socket;
    /**
     * Descriptors received with protect commands, queued in arrival order; each protect command
     * takes one from the front.
     */
    public ConcurrentLinkedDeque<FileDescriptor> pendingFds;
    /**
     * True when the filter's app list mode is -1; then the blacklisted apps go to establishVpn,
     * otherwise this app plus the whitelisted apps.
     */
    public final boolean blackListMode;
    /**
     * Filled from the username in setUpTunnel and passed to establishVpn.
     */
    public String tunAddress;

    /**
     * Static, so the time of the last traffic sample is shared by all instances, while the two
     * byte counters below belong to each instance.
     */
    public static Long lastSampleTime = 0L;
    public Long lastDownBytes = 0L;
    public Long lastUpBytes = 0L;


    public TunnelManager(RttService service, TunnelState tunnelState) {
        running = false;
        pendingFds = new ConcurrentLinkedDeque<>();
        vpnService = service;
        context = tunnelState;
        FilterConfig filterConfig = tunnelState.getFilterConfig();
        appBlackList = filterConfig.getAppBlackList();
        appWhiteList = filterConfig.getAppWhiteList();
        ipWhiteList = filterConfig.getIpWhiteList();
        ipBlackList = filterConfig.getIpBlackList();
        ipv6BlackList = filterConfig.getIpv6BlackList();
        ipv6WhiteList = filterConfig.getIpv6WhiteList();
        blackListMode = filterConfig.getAppListMode() == -1;
    }

    /**
     * Builds the app list, routes and DNS servers, asks the service for the VPN interface and
     * sends its descriptor to the agent along with the text "tun fd sent". Returns true only when
     * that write succeeded. It returns false when running is clear, the username is empty,
     * establishVpn gives null, or sending throws.
     */
    public static boolean setUpTunnel(TunnelManager tunnelManager, LocalSocket localSocket) {
        List<String> packageList = new ArrayList<>();
        if (tunnelManager.blackListMode) {
            packageList.addAll(tunnelManager.appBlackList);
        } else {
            packageList.add(tunnelManager.context.getPackageName());
            packageList.addAll(tunnelManager.appWhiteList);
        }
        boolean sent = false;

        if (tunnelManager.running) {
            List<String> routItem = new ArrayList<>();
            List<String> tempWhiteList = tunnelManager.context.getAltDnsList();

            if (tempWhiteList != null && tempWhiteList.size() != 0) {
                routItem.addAll(tempWhiteList);
            }
            List<String> dns = new ArrayList<>();
            List<String> dnsList = tunnelManager.context.getBackupDnsList();

            // Backup DNS servers take priority. The public resolver is added only when there are
            // neither backup servers nor alternate DNS routes, so routes alone leave the DNS list
            // empty.
            if (dnsList != null && dnsList.size() != 0) {
                dns.addAll(dnsList);
            } else if (routItem.isEmpty()) {
                dns.add("8.8.8.8");
            }

            tunnelManager.tunAddress = tunnelManager.context.getUsername();

            if (tunnelManager.tunAddress == null || tunnelManager.tunAddress.isEmpty()) {
                Logger.error(tunnelManager.vpnService.getString(R.string.invalid_username));
                return false;
            }
            Logger.info(tunnelManager.vpnService.getString(R.string.username, tunnelManager.tunAddress));
            String serverAddress = tunnelManager.context.getServerAddress();

            if (serverAddress != null && !serverAddress.isEmpty()) {
                Logger.info(tunnelManager.vpnService.getString(R.string.username, serverAddress));
            }

            // running is rechecked around establishVpn because other threads can clear it while
            // this method runs.
            if (tunnelManager.running) {
                ParcelFileDescriptor vpnFd = tunnelManager.vpnService.establishVpn(packageList, !tunnelManager.blackListMode, dns, routItem, null, tunnelManager.ipWhiteList, tunnelManager.ipv6WhiteList, tunnelManager.tunAddress, serverAddress);

                if (vpnFd != null && tunnelManager.running) {
                    int fd = vpnFd.getFd();

                    try {
                        // The hidden FileDescriptor.setInt$ method is called through reflection to
                        // wrap the raw integer descriptor in an object that LocalSocket can send.
                        Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", Integer.TYPE);
                        FileDescriptor fileDescriptor = new FileDescriptor();
                        setInt.invoke(fileDescriptor, fd);
                        // The descriptor rides as ancillary data on the next write, so the text
                        // write below is what carries it to the agent; clearing it afterwards
                        // keeps later writes from carrying it again.
                        localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fileDescriptor});
                        Logger.info(tunnelManager.vpnService.getString(R.string.send_tun_fd));

                        sent = tunnelManager.writeToSocket("tun fd sent", localSocket);

                        localSocket.setFileDescriptorsForSend(null);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    } finally {
                        try {
                            // This side's copy is closed once the send has been attempted, whether
                            // or not it succeeded.
                            vpnFd.close();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                }
            }
        }
        return sent;
    }


    /**
     * Posts a message whose what field is the status code; does nothing when the state or its
     * handler is null.
     */
    public static void notifyStatus(TunnelManager tunnelManager, ConnStatus connStatus) {
        if (tunnelManager.context != null) {
            Handler h = tunnelManager.context.getHandler();

            if (h != null) {
                Message msg = new Message();
                msg.what = connStatus.getInt();
                h.sendMessage(msg);
            }
        }
    }

    public void notifyMessage(MessageValue messageValue) {
        if (context != null) {
            Handler h = context.getHandler();

            if (h != null) {
                Message msg = new Message();
                msg.what = messageValue.getValue();
                h.sendMessage(msg);
            }
        }
    }

    @Override
    public void run() {
        // An exception from accept ends the loop and is logged only while running is still set, so
        // a shutdown that clears running first stays quiet.
        try {
            while (running) {
                LocalSocket localSocket = serverSocket.accept();

                if (localSocket == null) {
                    continue;
                }
                // Start a new thread to handle the job
                (new Thread(new SocketHandler(localSocket))).start();
            }
        } catch (Exception e) {
            if (running) {
                Logger.error(vpnService.getString(R.string.manager_error) + e.getMessage());
            }
        }
    }

    /**
     * Writes cmd in the platform default charset and flushes; returns true only after both
     * succeed, and false after logging any exception.
     */
    public final boolean writeToSocket(String cmd, LocalSocket sock) {
        try {
            if (sock.getOutputStream() != null) {
                sock.getOutputStream().write(cmd.getBytes());
                sock.getOutputStream().flush();
                return true;
            }
        } catch (Exception e) {
            Logger.error(vpnService.getString(R.string.write_error) + e.getMessage());
        }
        return false;
    }

    /**
     * Serves one agent connection until running is cleared or an exception occurs, then closes the
     * socket.
     */
    public class SocketHandler implements Runnable {
        public LocalSocket clientSocket;

        public SocketHandler(LocalSocket localSocket) {
            clientSocket = localSocket;
        }

        @Override
        public void run() {
            // set once the first agent handshake message has been handled
            boolean handshakeHandled = false;

            try {
                byte[] buf = new byte[1024 * 100];
                InputStream inputStream = clientSocket.getInputStream();
                FileDescriptor[] fileDescriptors = null;

                while (running) {

                    // When nothing is waiting the thread sleeps one second, so commands are
                    // handled up to a second late and a cleared running flag is noticed within
                    // about a second.
                    if (inputStream.available() == 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    } else {
                        // A single read takes up to 100 KiB, and everything it returns is handled
                        // as one chunk of text.
                        int bufferLength = inputStream.read(buf);
                        ByteBuffer b = ByteBuffer.allocate(bufferLength);
                        b.put(buf, 0, bufferLength);
                        String commandMsg = new String(b.array(), StandardCharsets.UTF_8);
                        if (commandMsg.contains("type") && !handshakeHandled) {
                            // Several JSON objects in one chunk are split at a closing brace, any
                            // one character and an opening brace, and the braces the split removes
                            // are put back. For example {"type":0}\n{"type":9} becomes {"type":0}
                            // and {"type":9}.
                            String[] msg = commandMsg.split("\\}.\\{");
                            for (String str : msg) {
                                str = str.trim();
                                if (!str.startsWith("{")) {
                                    str = "{" + str;
                                }
                                if (!str.endsWith("}")) {
                                    str = str + "}";
                                }
                                Object json = new JSONTokener(str).nextValue();
                                JSONObject jsonObject = (JSONObject) json;
                                AgentMessageType type = AgentMessageType.fromInteger(jsonObject.getInt("type"));
                                if (type == null) {
                                    Logger.error(vpnService.getString(R.string.unknown_agent_message_type) + str);
                                } else {
                                    // The switch is on the enum constant's ordinal position, not
                                    // on the integer sent in the message.
                                    switch (type.ordinal()) {
                                        case 0:
                                            // hand the tun descriptor over to the agent
                                            if (running) {
                                                // A failed setup clears running, which ends this
                                                // loop and the accept loop, and reports a
                                                // disconnection.
                                                if (!setUpTunnel(TunnelManager.this, clientSocket)) {
                                                    running = false;
                                                    Logger.error(vpnService.getString(R.string.setup_tunnel_failed));
                                                    notifyStatus(TunnelManager.this, ConnStatus.DISCONNECTION);
                                                } else  {
                                                    Logger.notice(vpnService.getString(R.string.tunnel_setup_success));
                                                    notifyStatus(TunnelManager.this, ConnStatus.CONNECTION);

                                                    // The connection start time is stored in
                                                    // milliseconds under CON_TIMESTAMP.
                                                    AppPrefs.putString("CON_TIMESTAMP", String.valueOf(System.currentTimeMillis()));


                                                    if(vpnService.heartbeatThread != null) {
                                                        vpnService.heartbeatThread.start();
                                                    }

                                                }
                                                // Set whether setup succeeded or not, so later
                                                // chunks containing "type" are no longer parsed on
                                                // this connection.
                                                handshakeHandled = true;
                                            }
                                            break;
                                        case 1:
                                            // An invalid token is only logged and forwarded to the
                                            // UI; running stays set.
                                            Logger.info(vpnService.getString(R.string.invalid_token));
                                            notifyMessage(MessageValue.INVALID_TOKEN);
                                            break;
                                        case 9:
                                            Logger.warn(vpnService.getString(R.string.server_error));
                                            break;
                                    }
                                }
                            }
                        }
                        // protect the sockets whose descriptors arrive with the command
                        if (commandMsg.contains("protect")) {
                            try {
                                Logger.debug("Receive protect cmd from mgnt socket");
                                // Descriptors that arrived with this read are queued, then the
                                // oldest queued one is protected, so each protect command protects
                                // one descriptor.
                                fileDescriptors = clientSocket.getAncillaryFileDescriptors();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.error(e.getMessage());
                            }
                            if (fileDescriptors != null) {
                                Collections.addAll(pendingFds, fileDescriptors);
                            }

                            FileDescriptor pFd = pendingFds.pollFirst();
                            // The hidden getInt$ method reads the raw descriptor number that
                            // protect expects.
                            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
                            int fd = (int) getInt.invoke(pFd);

                            // If protect fails, running is cleared and a disconnection is
                            // reported. The continue below skips traffic parsing for a protect
                            // chunk in either case.
                            if (!vpnService.protect(fd)) {
                                running = false;
                                Logger.debug("Can not Protect FileDescriptor");
                                notifyStatus(TunnelManager.this, ConnStatus.DISCONNECTION);
                            } else {
                                Logger.debug("Protect the socket");
                            }
                            continue;
                        }
                        if (commandMsg.contains("TrafficUp")) {
                            parseTrafficStats(TunnelManager.this, commandMsg);
                        }
                    }
                }
                inputStream.close();
            } catch (Exception e) {
                // Any exception ends this handler, including a chunk that is not a JSON object; it
                // is logged only while running is set.
                if (running) {
                    Logger.debug(vpnService.getString(R.string.server_task_error) + e.getMessage());
                }
            } finally {
                try {
                    clientSocket.close();
                } catch (IOException e2) {
                    if (running) {
                        Logger.error("Socket close exception: " + e2.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Packs the speeds and byte count into a FLOWS message. The "up" key takes the second argument
     * and "down" the first, so the download speed that parseTrafficStats passes first is stored
     * under "down".
     */
    public final void sendFlowStats(long up_LinkSpeed, long down_LinkSpeed, long DownloadedBytes, long status) {
        if (context != null) {
            Handler h = context.getHandler();
            if (h != null) {
                Bundle data = new Bundle();
                data.putDouble("up", (double) down_LinkSpeed);
                data.putDouble("down", (double) up_LinkSpeed);
                data.putDouble("downByte", (double) DownloadedBytes);
                data.putLong("status", status);
                Message msg = new Message();
                msg.setData(data);
                msg.what = MessageValue.FLOWS.getValue();
                h.sendMessage(msg);
            }
        }
    }

    /**
     * Expects exactly three whitespace-separated name:value tokens: cumulative upload bytes,
     * cumulative download bytes and a flag. The first sample only sets the baseline, and later
     * samples report bits per second over the time since the previous sample.
     */
    public static void parseTrafficStats(TunnelManager tunnelManager, String commandMsg) {
        if (commandMsg.isEmpty()) {
            return;
        }

        if (commandMsg.contains("TrafficUp") && commandMsg.contains("TrafficDown")) {
            String[] msg = commandMsg.split("\\s+");
            if (msg.length != 3) {
                return;
            }

            // Only the first two tokens are checked for a single colon, and a non-numeric value
            // makes parseLong throw, which ends the calling handler.
            String[] upString = msg[0].split(":");
            String[] downString = msg[1].split(":");
            String[] defaultGwRegainedString = msg[2].split(":");

            if (upString.length == 2 && downString.length == 2) {
                Long upStr = Long.parseLong(upString[1].trim());
                Long downStr = Long.parseLong(downString[1].trim());
                Long defaultGwRegainedStr = Long.parseLong(defaultGwRegainedString[1].trim());
                Long timeStamp = System.currentTimeMillis();

                // A flag of 1 sends status 1 with zero speeds instead of a rate.
                if (defaultGwRegainedStr == 1) {
                    tunnelManager.sendFlowStats(0, 0,0, 1);
                } else if (tunnelManager.lastDownBytes != 0 && downStr >= tunnelManager.lastDownBytes && tunnelManager.lastUpBytes != 0 && upStr >= tunnelManager.lastUpBytes
                        && lastSampleTime != 0 && timeStamp > lastSampleTime) {

                    // A rate is computed only when both previous counters and the previous time
                    // are nonzero, neither counter went down, and time moved forward. Example:
                    // download bytes going from 10,000 to 60,000 over 500 ms give 50,000 * 1000 /
                    // 500 = 100,000 bytes/s, times 8 = 800,000 bits/s. The division truncates
                    // before the multiplication by 8.
                    Long downloadSpeed = (((downStr - tunnelManager.lastDownBytes) * 1000) / (timeStamp - lastSampleTime)) * 8;
                    Long uploadSpeed = (((upStr - tunnelManager.lastUpBytes) * 1000) / (timeStamp - lastSampleTime)) * 8;
                    Long downByte = downStr - tunnelManager.lastDownBytes;
                    tunnelManager.sendFlowStats(downloadSpeed, uploadSpeed, downByte,0);
                }
                    // The baseline is replaced on every parsed sample, including flag samples and
                    // samples whose counters went down, so the next rate covers only the latest
                    // interval.
                    tunnelManager.lastDownBytes = downStr;
                    tunnelManager.lastUpBytes = upStr;
                    lastSampleTime =  timeStamp;
            }
        }
    }
}
