package fr.welmevio.xmllink;

/**
 * Constants of the XML link over TCP: the answer codes that TcpManager posts, the TCP port of the
 * modules and the timeouts of a mains-powered module.
 */
public class CtesXMLWF {
    /**
     * One exchange is tried once per entry, each with that timeout in ms. Battery modules get a
     * single {19000} instead, because they wake up slowly.
     */
    public static final int[] HRSTEMPS_XML_SECTEUR = {1000, 2000, 4000};

    /**
     * TCP port on which a module listens for XML documents. One document (request) per
     * connection, answered by one document, then the module closes the connection.
     */
    public static final int PORT_XML = 7320;

    /**
     * Codes posted by TcpManager ("TM" + number): the answer is in the data under "answer";
     * the three others are failures.
     */
    public static final int TCPMGR_REPONSE = 0x544D01;
    public static final int TCPMGR_ECHEC = 0x544D02;
    public static final int TCPMGR_HORSDELAI = 0x544D11;
    public static final int TCPMGR_REFUSE = 0x544D12;

    /**
     * A document ends with the closing tag of its root element.
     */
    public static final String FIN_DOCUMENT = "</wfbe>";
}
