/*
 * Holds one TCP channel to a fixed port on the given host and writes framed text and binary
 * messages over it. Every message starts with a 22-character header whose last eight digits give
 * the body length. Binary data is cut into chunks of at most 1 MiB, and each chunk gets an 86-byte
 * data header. The constructor connects at once, and a failed connect leaves the channel null.
 * Only sendA240 and sendA241 reconnect after a failed write.
 */
package com.priralio.ltelcs.pcviewer;

import com.priralio.ltelcs.pcviewer.common.utils.constants.SocketConst;
import com.priralio.ltelcs.pcviewer.model.LearnModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketProcess {

    private Socket sock;

    public Socket getSock() {
        return sock;
    }

    public void setSock(Socket sock) {
        this.sock = sock;
    }

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Shared by all send methods; it is null after a failed connect and is replaced whenever
     * connect runs again.
     */
    private SocketChannel socketChannel;

    private String ip;

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }
    /**
     * Connects before returning; a failure is only printed, so constructing the object does not
     * tell callers whether the channel exists.
     */
    public SocketProcess(String ip) {
        this.ip = ip;
        connect();
    }


    public void sendBinaryData(LearnModel learnModel, byte[] data, int dataType) {
        try {
            logger.error("dataSize={}", data.length);
            logger.error("dataType={}", dataType);
            // Example: 2,500,000 bytes in 1,048,576-byte chunks gives ceil(2.384) = 3 packets, and
            // the last one holds 2,500,000 − 2,097,152 = 402,848 bytes; empty data gives 0 packets
            // and nothing is sent.
            int packetCnt = (int) Math.ceil((double) data.length / SocketConst.MAX_BODY_SIZE);
            int lastPacketSize = data.length % SocketConst.MAX_BODY_SIZE;
            logger.error("packetCnt={}", packetCnt);
            logger.error("lastPacketSize={}", lastPacketSize);
            for (int i = 0; i < packetCnt; i++) {
                int flag = 1;
                int currentPacketSize = SocketConst.MAX_BODY_SIZE;
                if (i == packetCnt-1) {
                    flag = 0;
                    // A remainder of zero means the length is an exact multiple, so the last chunk
                    // stays full size; for example, 2,097,152 bytes gives two full packets.
                    if (lastPacketSize != 0) {
                        currentPacketSize = lastPacketSize;
                    }
                }
                // The data header is 1 + 2 + 1 + 16 + 8 + 8 + 20 + 30 = 86 characters, matching
                // DATA_HEADER_SIZE, only while dataType is 0 to 99 and key, source and dest fit
                // their widths. rightPad never shortens a field, so a longer field makes the copy
                // into body throw, and the send stops.
                String dataHeaderStr = String.format("1%02d%d%s%08d%08d", dataType, flag, StringUtils.rightPad(learnModel.getKey(), 16, ' '), data.length, currentPacketSize);
                dataHeaderStr += StringUtils.rightPad(learnModel.getSource(), 20, ' ');
                dataHeaderStr += StringUtils.rightPad(learnModel.getDest(), 30, ' ');
                logger.debug("dataHeaderStr={}", dataHeaderStr);
                // getBytes uses the platform default charset, so the header is 86 bytes only when
                // every character encodes to one byte.
                byte[] dataHeader = dataHeaderStr.getBytes();
                // header + data
                byte[] body = new byte[SocketConst.DATA_HEADER_SIZE + currentPacketSize];
                byte[] tmp = new byte[currentPacketSize];
                System.arraycopy(data, i*SocketConst.MAX_BODY_SIZE, tmp, 0, currentPacketSize);
                System.arraycopy(dataHeader, 0, body, 0,dataHeader.length);
                System.arraycopy(tmp, 0, body, dataHeader.length, tmp.length);
                byte[] packet = new byte[SocketConst.HEADER_SIZE + currentPacketSize + SocketConst.DATA_HEADER_SIZE];
                // The outer header is 5 + 4 + 4 + 8 + 1 = 22 characters, and its length field
                // covers the data header plus the chunk, e.g. 86 + 402,848 = 402,934.
                String headerStr = String.format("TA021%4s0000%08d ", "A250", body.length);
                System.arraycopy(headerStr.getBytes(), 0, packet, 0, SocketConst.HEADER_SIZE);
                System.arraycopy(body, 0, packet, SocketConst.HEADER_SIZE, body.length);
                // Any exception ends the loop, so the later chunks of the same data are not sent.
                sendData(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the first 108 bytes only for the debug log, so data must hold both headers. A null
     * channel throws NullPointerException, which reaches the caller's catch; an IOException is
     * printed here and does not trigger a reconnect.
     */
    private void sendData(byte[] data) {
        try {
            byte[] headers = new byte[SocketConst.HEADER_SIZE + SocketConst.DATA_HEADER_SIZE];
            System.arraycopy(data, 0, headers, 0, headers.length);
            logger.debug("sendData={}", new String(headers));
            logger.debug("sendDataLength: {}", data.length);
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            byteBuffer.clear();
            byteBuffer.put(data);
            byteBuffer.flip();
            socketChannel.write(byteBuffer);
            byteBuffer.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a key=value text body with VIEW_TYPE fixed at 3, under the same 22-character header
     * layout the binary packets use.
     */
    public void sendA240(String mobileNum, String viewNum, String viewIndex) {
        String body = String.format("MOBILE_NUM=%s&VIEW_TYPE=3&VIEW_NUM=%s&VIEW_INDEX=%s",
                mobileNum, viewNum, viewIndex);
        logger.debug("body={}", body);
        // The length field and the buffer size count characters, so they match the bytes from
        // getBytes only when every character is single-byte.
        String packet = String.format("TA021A2400000%08d %s", body.length(), body);
        logger.debug("sendA240={}", packet);
        logger.debug("sendDataLength: {}", packet.length());
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(packet.length());
        byteBuffer.clear();
        byteBuffer.put(packet.getBytes());
        byteBuffer.flip();
        try {
            socketChannel.write(byteBuffer);
        } catch (IOException | NullPointerException e) {
            // A failed write, or no channel because the first connect failed, reconnects once and
            // writes the same buffer again. If the reconnect fails too, or the second write fails,
            // that is only printed.
            logger.error("############################################### socket write error. retry connect");
            connect();
            try {
                if (socketChannel != null) {
                    socketChannel.write(byteBuffer);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        byteBuffer.clear();
    }

    public void sendA241(int arCnt, String featureKeyList) {
        // Example: arCnt 2 and list "ab" give a 28-character body and a 50-character packet.
        String body = String.format("AR_CNT=%d&FEATURE_KEY_LIST=%s", arCnt, featureKeyList);
        logger.debug("body={}", body);
        String packet = String.format("TA021A2410000%08d %s", body.length(), body);
        logger.debug("sendA241={}", packet);
        logger.debug("sendDataLength: {}", packet.length());
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(packet.length());
        byteBuffer.clear();
        byteBuffer.put(packet.getBytes());
        byteBuffer.flip();
        try {
            socketChannel.write(byteBuffer);
        } catch (IOException | NullPointerException e) {
            logger.error("############################################### socket write error. retry connect");
            connect();
            try {
                if (socketChannel != null) {
                    socketChannel.write(byteBuffer);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        byteBuffer.clear();
    }



    private void connect() {
        try {
            logger.error("########################################################### socket connect");
            // SocketChannel.open with an address returns a connected channel in blocking mode, so
            // each write sends the whole buffer unless it throws.
            socketChannel = SocketChannel.open(new InetSocketAddress(ip, 25490));
        } catch (IOException e) {
            // Null makes the next text send take its catch branch and reconnect.
            socketChannel = null;
            e.printStackTrace();
        }
    }
}
