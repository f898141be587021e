package fr.welmevio.xmllink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.WFBLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

//------------------------------------------------------------------------------------------------------
/**
 * Sends one XML document to a module and posts its answer to the handler, on the thread that runs
 * it: TCPMGR_REPONSE with the whole answer under "answer", or TCPMGR_ECHEC / TCPMGR_HORSDELAI /
 * TCPMGR_REFUSE when every attempt failed. One attempt is made per timeout given.
 */
public class TcpManager implements Runnable {
//------------------------------------------------------------------------------------------------------
    private Handler mHandler;
    private String mIpAddress;
    private String mCommand;
    private int[] mTimeouts;

    //------------------------------------------------------------------------------------------------------
    public TcpManager(Handler handler, String ipAddress) {
        mHandler = handler;
        mIpAddress = ipAddress;
    }
    //------------------------------------------------------------------------------------------------------
    public void setCommand(String xmlCommand, int[] timeouts) {
        mCommand = xmlCommand;
        mTimeouts = timeouts;
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        int what = CtesXMLWF.TCPMGR_ECHEC;
        String answer = null;

        for (int timeout : mTimeouts) {
            try {
                answer = echange(mIpAddress, mCommand, timeout);
                what = CtesXMLWF.TCPMGR_REPONSE;
                break;
            } catch (ConnectException e) {
                what = CtesXMLWF.TCPMGR_REFUSE;
            } catch (SocketTimeoutException e) {
                what = CtesXMLWF.TCPMGR_HORSDELAI;
            } catch (IOException e) {
                what = CtesXMLWF.TCPMGR_ECHEC;
            }
        }

        Message msg = mHandler.obtainMessage(what);
        if (answer != null) {
            Bundle data = new Bundle(1);
            data.putString("answer", answer);
            msg.setData(data);
        }
        mHandler.sendMessage(msg);
    }
    //------------------------------------------------------------------------------------------------------
    /**
     * One exchange: connects to the module's port, writes the document, reads the answer up to the
     * end of its document (or the end of the stream). The install address is mapped by
     * WFBLUtils.adresseLocale; an empty answer is a failure.
     */
    static String echange(String ipAddress, String xmlCommand, int timeout) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(WFBLUtils.adresseLocale(ipAddress), CtesXMLWF.PORT_XML), timeout);
            socket.setSoTimeout(timeout);
            OutputStream out = socket.getOutputStream();
            out.write(xmlCommand.getBytes("UTF-8"));
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                received.write(buffer, 0, n);
                if (received.toString("UTF-8").contains(CtesXMLWF.FIN_DOCUMENT))
                    break;
            }
            if (received.size() == 0)
                throw new IOException("réponse vide");
            return received.toString("UTF-8");
        } finally {
            socket.close();
        }
    }
}
