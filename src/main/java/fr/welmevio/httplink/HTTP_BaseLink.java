package fr.welmevio.httplink;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Lien HTTP avec les modules Wi-Fi de version 4 et plus, directement sur le reseau local ou par le
 * serveur web du site. Un produit range ses donnees dans les champs m*ToUse juste avant chaque
 * requete ; la requete (un BaseGestionURL) y lit et y ecrit. Tient aussi la decouverte des modules
 * du reseau local (DNS-SD) et la liste des modules du site.
 */
public class HTTP_BaseLink
{
    // Type DNS-SD annonce par les modules
    public static final String SERVICE_DNSSD = "_welmevio-wf._tcp.local.";
    // Duree d'une decouverte du reseau local, en ms
    public static final int    DUREE_DECOUVERTE_LAN = 4000;

    public Context                mContext;

    // Donnees du produit concerne par la requete en cours
    public ManufacturerData       mMDToUse;
    public GeneralData            mGDToUse;
    public CommunicationData      mCDToUse;
    public IrrigationData         mIDToUse;
    public IrrigationStatusData   mISDToUse;
    public MBStatusData           mMBSDToUse;
    public MBTableauAssociation   mMBTAToUse;
    public RelayData              mRDToUse;
    public RelayStatusData        mRSDToUse;
    public WFEnInstallation       mWFInstToUse;

    protected final ArrayList<UnWFForAdd> mListeWFToAdd     = new ArrayList<UnWFForAdd>();
    protected final ArrayList<String>     mListeIDsServeur  = new ArrayList<String>();

    private DecouverteLAN         mDecouverte;
    private WifiManager.MulticastLock mMulticastLock;

    //##################################
    //#                                #
    //#           CONSTRUCTEUR         #
    //#                                #
    //##################################
    public HTTP_BaseLink(Context usrContext)
    {
        mContext = usrContext;
    }

    public boolean estConnecteEnWifi()
    {
        return WFBLUtils.isWifiConnected(mContext);
    }

    //##################################
    //#                                #
    //#      ADRESSE DES REQUETES      #
    //#                                #
    //##################################

    /**
     * Seul endroit ou le lien fait l'URL d'une requete : les adresses fixes du code (adresse
     * d'installation, serveur web du site) passent par WFBLUtils.adresseLocale.
     */
    protected String donneURL(String hote, String chemin)
    {
        return "http://" + WFBLUtils.adresseLocale(hote) + chemin;
    }

    /**
     * Requete sur une ressource du module mMDToUse : au serveur web du site, ou a l'adresse du
     * module. Un WF-IP passe par son maitre radio (meme adresse, meme MID) et donne son numero de
     * serie.
     */
    protected String donneURLModule(boolean useServeur, String urlServeur, String ressource)
    {
        String chemin = "/v1/module/" + mMDToUse.getIDWeb() + "/" + ressource;

        if ( mMDToUse.getType() == CtesWFBL.MTYPE_WFIP_EU || mMDToUse.getType() == CtesWFBL.MTYPE_WFIP_US )
            chemin += "?sn=" + mMDToUse.getSN();

        return donneURL(useServeur ? urlServeur : mCDToUse.getAddress(), chemin);
    }

    //##################################
    //#                                #
    //#     DECOUVERTE RESEAU LOCAL    #
    //#                                #
    //##################################

    /**
     * Cherche les modules annonces par DNS-SD pendant DUREE_DECOUVERTE_LAN : chaque module trouve
     * est envoye au handler (what 9, obj UnWFForAdd) et range dans getListeWFToAdd, puis what 10
     * signale la fin.
     */
    public boolean decouvreLAN(Handler clientHandler)
    {
        stoppeDecouverteLAN();

        synchronized (mListeWFToAdd)
        {
            mListeWFToAdd.clear();
        }

        WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifi.createMulticastLock("fr.welmevio.httplink");
        mMulticastLock.setReferenceCounted(false);
        mMulticastLock.acquire();

        // Adresse IPv4 du telephone sur le Wi-Fi, octet de poids faible en premier
        int ip = wifi.getConnectionInfo().getIpAddress();
        byte[] adresse = new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };

        mDecouverte = new DecouverteLAN(clientHandler, adresse);
        mDecouverte.start();

        return true;
    }

    public void stoppeDecouverteLAN()
    {
        if ( mDecouverte != null )
        {
            mDecouverte.arrete();
            mDecouverte = null;
        }
        if ( mMulticastLock != null )
        {
            mMulticastLock.release();
            mMulticastLock = null;
        }
    }

    private class DecouverteLAN extends Thread implements ServiceListener
    {
        private final Handler mClientHandler;
        private final byte[]  mAdresse;
        private volatile boolean mbArret = false;

        DecouverteLAN(Handler clientHandler, byte[] adresse)
        {
            mClientHandler = clientHandler;
            mAdresse       = adresse;
        }

        void arrete()
        {
            mbArret = true;
            interrupt();
        }

        @Override
        public void run()
        {
            JmDNS jmdns = null;

            try
            {
                jmdns = JmDNS.create(InetAddress.getByAddress(mAdresse), "welmevio-app");
                jmdns.addServiceListener(SERVICE_DNSSD, this);
                sleep(DUREE_DECOUVERTE_LAN);
            }
            catch (Exception ignored)
            {
            }

            try
            {
                if ( jmdns != null )
                {
                    jmdns.removeServiceListener(SERVICE_DNSSD, this);
                    jmdns.close();
                }
            }
            catch (Exception ignored)
            {
            }

            // Une decouverte arretee par l'appelant ne signale pas sa fin
            if ( !mbArret )
                Message.obtain(mClientHandler, CtesWFBL.NOTIFICATION_END_DNSSD).sendToTarget();
        }

        @Override
        public void serviceAdded(ServiceEvent event)
        {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event)
        {
        }

        /**
         * Le texte du service porte l'identite du module ; le type et le nombre de voies se
         * deduisent du numero de serie, comme pour la decouverte XML.
         */
        @Override
        public void serviceResolved(ServiceEvent event)
        {
            ServiceInfo info = event.getInfo();

            // Une premiere resolution peut arriver avant le texte
            if ( mbArret || info.getInet4Addresses().length == 0 || info.getPropertyBytes("msn") == null )
                return;

            try
            {
                UnWFForAdd wfTrouve = new UnWFForAdd();

                wfTrouve.mMSN           = texte(info, "msn");
                wfTrouve.mMType         = WFBLUtils.getWFMTypeFromMSN(wfTrouve.mMSN);
                wfTrouve.mNbVoies       = WFBLUtils.getWFNbOutFromMSN(wfTrouve.mMSN);
                wfTrouve.mVSoft         = texte(info, "vsoft");
                wfTrouve.mIHard         = texte(info, "ihard");
                wfTrouve.mNom           = texte(info, "nom");
                wfTrouve.mMID           = texte(info, "mid");
                wfTrouve.mMacAddr       = texte(info, "macaddr");
                wfTrouve.mbInstallation = "1".equals(texte(info, "installation"));
                wfTrouve.mAdIP          = info.getInet4Addresses()[0].getHostAddress();

                synchronized (mListeWFToAdd)
                {
                    // Un module deja trouve n'est pas repris
                    for (UnWFForAdd wf : mListeWFToAdd)
                    {
                        if ( wf.mMacAddr.equals(wfTrouve.mMacAddr) )
                            return;
                    }
                    mListeWFToAdd.add(wfTrouve);
                }

                Message.obtain(mClientHandler, CtesWFBL.NOTIFICATION_SERVICE_DNSSD, wfTrouve).sendToTarget();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    // Valeur d'une cle du texte DNS-SD ; une valeur vide s'annonce par la cle seule
    private static String texte(ServiceInfo info, String cle)
    {
        byte[] valeur = info.getPropertyBytes(cle);

        return valeur == null ? "" : new String(valeur, StandardCharsets.UTF_8);
    }

    //##################################
    //#                                #
    //#       SERVEUR WEB DU SITE      #
    //#                                #
    //##################################

    /**
     * Demande au serveur les MID des modules du site gid ; la reponse (what 12, action 1) laisse
     * la liste dans getListeIDsServeur.
     */
    public boolean decouvreListeServeur(Handler clientHandler, String urlServeur, String gid)
    {
        synchronized (mListeIDsServeur)
        {
            mListeIDsServeur.clear();
        }

        return new URLListeID(this, clientHandler).lecture(true, urlServeur, gid);
    }

    public ArrayList<UnWFForAdd> getListeWFToAdd()
    {
        synchronized (mListeWFToAdd)
        {
            return new ArrayList<UnWFForAdd>(mListeWFToAdd);
        }
    }

    public ArrayList<String> getListeIDsServeur()
    {
        synchronized (mListeIDsServeur)
        {
            return new ArrayList<String>(mListeIDsServeur);
        }
    }

    public void clearAllLists()
    {
        synchronized (mListeWFToAdd)
        {
            mListeWFToAdd.clear();
        }
        synchronized (mListeIDsServeur)
        {
            mListeIDsServeur.clear();
        }
    }

    //##################################
    //#                                #
    //#          INSTALLATION          #
    //#                                #
    //##################################

    /**
     * Le module en installation est a l'adresse d'installation ; la lecture remplit wfInst (dont
     * les reseaux qu'il voit).
     */
    public boolean LitInstallation(Handler clientHandler, WFEnInstallation wfInst)
    {
        URLInstallation GETInstall = new URLInstallation(this, clientHandler);

        mWFInstToUse = wfInst;

        return GETInstall.lecture(false, "", "");
    }

    public boolean AnnuleInstallation(Handler clientHandler, String mid)
    {
        return new URLAbortInst(this, clientHandler).ecriture(false, "", "", mid);
    }

    public boolean EcritInstallationAP(Handler clientHandler, InstalleWFEnAP installAP)
    {
        return new URLInstallation(this, clientHandler).ecriture(false, "", "", installAP);
    }

    public boolean EcritInstallationClient(Handler clientHandler, InstalleWFEnClient installClient)
    {
        return new URLInstallation(this, clientHandler).ecriture(false, "", "", installClient);
    }
}
