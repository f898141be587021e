package fr.welmevio.solemwf;

import android.os.Bundle;

import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

//
// ProductsAndSites :
//
// Contient une liste de Produits et la table des Sites
//
public class ProductsAndSites {

	public ArrayList<Product> mProductsArray;
	public Bundle mSitesGIDBundle;	// pour la résolution des sites
									// key : Id Site, value : Id GAMEOs

	public ProductsAndSites() {
		mProductsArray = new ArrayList<Product>();
		mSitesGIDBundle = new Bundle();
	}
    
    /**
     * Order is whatever the bundle's key set yields.
     */
    public ArrayList<String> getSitesList() {
    	// récupère la liste des sites
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	for (String key : mSitesGIDBundle.keySet())
    		ret.add(key);
    	
    	return(ret);
    }

    /**
     * Walks the same key set. Bundle.getString gives null for a key whose value is not a String.
     */
    public ArrayList<String> getGIDList() {
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	for (String key : mSitesGIDBundle.keySet())
    		ret.add( mSitesGIDBundle.getString(key) );
    	
    	return(ret);
    }
}
