package fr.welmevio.solemwf;

//
// Site :
//
// Un site de l'utilisateur : son nom et son GID (identifiant des produits du site sur le serveur)
//
public class Site {

	private String mName;
	private String mGID;

	public Site(String name, String gid) {
		mName = name;
		mGID = gid;
	}

	public String getName() { return mName; }
	public String getGID() { return mGID; }
}
