/*
 * Sends manual irrigation commands to a product over TCP and handles the replies on the UI thread.
 * Each request override builds an XML command with XmlModule from the product serial number and
 * passes it to sendCommand. sendCommand starts a new TcpManager on its own thread, aimed at the
 * product's address, and that manager reports back through mTcpHandler. A parsed reply plays a
 * success or error sound, a valid status refreshes the product and the screen, and a battery alarm
 * opens a dialog. Failure codes play the error sound and either report a lost connection or update
 * the send button.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

public class ManualTcpActivity extends ManualActivity {

    /**
     * Replaced on every sendCommand call, so only the most recent manager is referenced.
     */
    private TcpManager				mTcpMgr;
    /**
     * Used both to build outgoing commands and to parse incoming replies.
     */
    private XmlModule				mXmlModule = new XmlModule();

    /**
     * Created with the no-argument constructor, so messages are handled on the thread that built
     * the activity, which lets the cases touch views directly.
     */
    protected Handler mTcpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Runs before the switch, so the info display is cleared for replies, failures and any
            // other message code alike.
            mInfoMgr.hide();

            switch (msg.what) {
                // Reponse TCP recue
                case 5524737:
                    Bundle values = new Bundle(1);
                    values = msg.getData();
                    String xmlMessage = values.getString("answer");

                    Bundle resultParms;
                    ArrayList<String> errorsArray = null;
                    Bundle statusBundle = null;
                    Bundle parmBundle = null;

                    // The parsed bundle may hold an "erreurs" list, a "statut" bundle and an
                    // "informations" bundle, each looked up separately below.
                    resultParms = mXmlModule.parseXml(xmlMessage);
                    errorsArray = resultParms.getStringArrayList("erreurs");
                    // Any non-null error list counts as an error reply, even an empty one, and the
                    // status is then ignored.
                    if (errorsArray != null) {
                        // On a eu une reponse en erreur
                        mSoundPlayer.playSound(false);
                    } else {
                        // On ne regarde le bundle statut QUE s'il n'y a pas d'erreurs
                        statusBundle = resultParms.getBundle("statut");
                        // A reply with neither errors nor status plays no sound and leaves the
                        // interface as it is.
                        if (statusBundle != null) {
                            // On a eu une reponse valide
                            mSoundPlayer.playSound(true);

                            // The received status is stored on mOrgProduct before the interface is
                            // reloaded, so the reload sees the new values.
                            Utilitaires.setStatusIrrigation(mOrgProduct, statusBundle);

                            resetAllBut(null); // On recharge l'interface utilisateur
                        }
                    }

                    // On regarde s'il y a des "informations"
                    parmBundle = resultParms.getBundle("informations");
                    // Checked whether or not the reply had errors; only an "alarme" value of
                    // "pile", in any letter case, raises the battery dialog.
                    if ((parmBundle != null) && (parmBundle.getString("alarme") != null) &&
                            (parmBundle.getString("alarme").equalsIgnoreCase("pile")) ) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(ManualTcpActivity.this);
                        adb.setMessage(getString(R.string.batteriealertemessage));
                        adb.setTitle(getString(R.string.batteriealerte));
                        // The listener is empty, so the button only closes the dialog.
                        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog ptDlg = adb.show();
                        // Called after show, once the dialog window exists.
                        centerAlertDlg(ptDlg);
                    }
                    break;

                // Echec de la communication TCP
                case 5524738:
                // Every failure code takes the same path.
                case 5524753:
                case 5524754:
                    mSoundPlayer.playSound(false);
                    // When checkSsidSame reports the same network, the lost-connection message is
                    // shown; otherwise only the send button is refreshed.
                    if (checkSsidSame())
                        mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
                    else
                        updateSendButton();
            }
        }

    };


    @Override
    public void onPause(){
        // Clears the info display so it is not left showing while the activity is paused.
        mInfoMgr.hide();
        super.onPause();
    }


    private void sendCommand(String msg, int[] timeouts) {

        // The target address comes from mOrgProduct.mCD at call time.
        mTcpMgr = new TcpManager(mTcpHandler, mOrgProduct.mCD.getAddress());

        // Timeouts are chosen here from the product type: one 19000 entry for battery products,
        // otherwise 1000, 2000 and 4000.
        if (WFBLUtils.isBattery(mOrgProduct.mMD.getType())) {
            mTcpMgr.setCommand(msg, new int[] {19000});
        } else {
            mTcpMgr.setCommand(msg, new int[] {1000, 2000, 4000});
        }

        // The network exchange runs off the UI thread; its outcome comes back only as messages to
        // mTcpHandler.
        Thread tcpThread = new Thread(mTcpMgr);
        tcpThread.start();
    }

    @Override
    protected void manualRunValveRequest(int valveNum, int mindur) {
        // Each request names its target by the serial number from mOrgProduct.mMD.
        String msg = mXmlModule.manualRunValveRequest(mOrgProduct.mMD.getSN(), valveNum, mindur);
        sendCommand(msg, new int[]{1000, 2000, 4000});
    }

    @Override
    protected void manualRunProgramRequest(int pgmNum) {
        String msg = mXmlModule.manualRunProgramRequest(mOrgProduct.mMD.getSN(), pgmNum);
        sendCommand(msg, new int[]{1000, 2000, 4000});
    }

    @Override
    protected void manualStopRequest() {
        String msg = mXmlModule.manualStopRequest(mOrgProduct.mMD.getSN());
        sendCommand(msg, new int[]{1000, 2000, 4000});
    }

    @Override
    protected void manualTestValvesRequest(int mindur) {
        String msg = mXmlModule.manualTestValvesRequest(mOrgProduct.mMD.getSN(), mindur);
        sendCommand(msg, new int[]{1000, 2000, 4000});
    }


}
