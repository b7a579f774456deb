/*
 * Byte sizes for the packets SocketProcess builds: the outer header, the data header, and the
 * largest data chunk per packet.
 */
package com.priralio.ltelcs.pcviewer.common.utils.constants;

public class SocketConst {

    public static final int HEADER_SIZE = 22;
    public static final int DATA_HEADER_SIZE = 86;
    public static final int MAX_BODY_SIZE = 1048576; // 1MB
    public static final int BUFF_SIZE = MAX_BODY_SIZE;

}
