package fr.welmevio.solemwf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import fr.welmevio.httplink.CommandeAssociation;
import fr.welmevio.httplink.CommandeDetection;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;

import java.util.ArrayList;

/**
 * Utilisation d'un module via HTTP, et super classe des activités orientées HTTP
 */
public class BorneHTTPActivity extends BorneActivity {
	
	/**
	 * Reused between calls: the reply to action 31 reads mbActiveDetection from here, so it must
	 * still hold the value that was sent when that reply arrives.
	 */
	private CommandeDetection					mDetectionToDo = new CommandeDetection();
	/**
	 * Must stay unchanged between the request and its reply, because the action 30 reply reads
	 * mbAssociation and mTblAssocieDissocie from here.
	 */
	private CommandeAssociation					mAssociationToDo = new CommandeAssociation();

	@Override
	protected void FaisInventaire() {
		/*
		 * On demande au module de faire l'inventaire
		 */
		boolean bOK = false;
		// The second argument is false for the direct network path and true for the web-server
		// path. If neither mode is set, bOK stays false and the command counts as failed.
		if (mOrgProduct.mCD.isByNet())	{
			bOK = mOrgProduct.FaitInventaire(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID());
		} else if (mOrgProduct.mCD.isByWebSrv()) {
			bOK = mOrgProduct.FaitInventaire(mHttpHandler, true, "api.vendor.example", mApp.GetPreferenceGID());
		}
		if (bOK == false)	{
			PBLancementCommande();
		}
	};
	
	@Override
	protected void LanceDetection() {
		boolean bOK = false;
		// Set before sending so that the action 31 reply can be checked against the requested
		// state.
		mDetectionToDo.mbActiveDetection = true;
		mDetectionToDo.mCategorie = 1;
		if (mOrgProduct.mCD.isByNet())	{
			bOK = mOrgProduct.PiloteDetection(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID(),mDetectionToDo);
		}
		if (bOK == false)	{
			PBLancementCommande();
		}	
	};
	
	@Override
	protected void StoppeDetection() {
		boolean bOK = false;
		mDetectionToDo.mbActiveDetection = false;
		mDetectionToDo.mCategorie = 1;
		if (mOrgProduct.mCD.isByNet())	{
			bOK = mOrgProduct.PiloteDetection(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID(),mDetectionToDo);
		}
		if (bOK == false)	{
			PBLancementCommande();
		}	
	};
	
	@Override
	protected void EtatDetection() {
		/*
		 * Demande de detection au maître radio
		 */
		boolean bOK = false;
		if (mOrgProduct.mCD.isByNet())	{
			bOK = mOrgProduct.EtatDetection(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID());
		}
		if (bOK == false)	{
			PBLancementCommande();
		}	
	};

	@Override
	protected void ecritLeNom() {
		/*
		 * On écrit le nom choisi pour le module
		 */
		boolean bOK = false;
		if (mOrgProduct.mCD.isByNet())	{
			bOK = mOrgProduct.EcritNom(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID(),"nom");
		} else if (mOrgProduct.mCD.isByWebSrv())	{
			bOK =  mOrgProduct.EcritNom(mHttpHandler, true, "api.vendor.example", mApp.GetPreferenceGID(),"nom");
		}
		if (bOK == false)	{
			PBLancementCommande();
		}	
	};

	@Override
	protected void ecritParametresInternet() {
		/*
		 * On écrit les paramètres internet du module
		 */
		boolean bOK = false;
		if (mInternetChange)	{
			mInfoMgr.showProgress(this);
		}
		if (mOrgProduct.mCD.isByNet())	{
			bOK =  mOrgProduct.EcritNom(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID(),"internet");
		} else if (mOrgProduct.mCD.isByWebSrv())	{
			bOK =  mOrgProduct.EcritNom(mHttpHandler, true, "api.vendor.example", mApp.GetPreferenceGID(),"internet");
		}
		if (bOK == false)	{
			mInfoMgr.hide();
			PBLancementCommande();
		}	
	};
	
	@Override
	protected void Associe() {
		/*
		 * On demande l'association du module sélectionné
		 */
		boolean bOK = false;
		// A new command starts with its 8 slots empty.
		mAssociationToDo = new CommandeAssociation();
		mAssociationToDo.mbAssociation = true;
		// Only the first selected entry is associated, so mSelectedArray must hold at least one
		// element.
		mAssociationToDo.mTblAssocieDissocie[0] = mSelectedArray.get(0);
		if (mOrgProduct.mCD.isByNet())	{
			bOK =  mOrgProduct.Associe(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID(),mAssociationToDo);
		}
		if (bOK == false)	{
			PBLancementCommande();
		}	
	};

	@Override
	protected void Dissocie() {
		/*
		 * On demande la dissociation des modules sélectionnés
		 */
		boolean bOK = false;
		mAssociationToDo = new CommandeAssociation();
		mAssociationToDo.mbAssociation = false;
		// The first size() slots get the selection; the others stay empty. The reply handler
		// reads all 8 slots, so every slot must be non-null.
		for (int i=0;i<mSelectedArray.size();i++) {
			mAssociationToDo.mTblAssocieDissocie[i] = mSelectedArray.get(i);
		}
		if (mOrgProduct.mCD.isByNet())	{
			bOK =  mOrgProduct.Associe(mHttpHandler, false, "api.vendor.example", mApp.GetPreferenceGID(),mAssociationToDo);
		}
		if (bOK == false)	{
			PBLancementCommande();
		}	
	};
	

	/**
	 * Common failure path. Both transport flags are cleared, so later commands send nothing and
	 * come back here until a mode is set again.
	 */
	private void PBLancementCommande()
	{
		mOrgProduct.mCD.setByNet(false);
		mOrgProduct.mCD.setByWebSrv(false);
		mSoundPlayer.playSound(false);
	};
		
	private Handler mHttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			// A missing key gives 0 for action and result, and a result of 0 falls into the
			// failure branch below.
			int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
			int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
			boolean bGet = msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");
			/*
			 * Exécution terminée : on cache peut-être le message d'attente
			 */
			if (!mInternetChange)
				mInfoMgr.hide();
			// Any result other than 1 is treated as a failure and takes the module offline.
			if (resultat == 1)	{
				// An action 2 reply changes the display only after a write (bGet false). A read
				// leaves the header as it is.
				if (action == 2)	{
					if (bGet == false) {
						// After an internet change, the progress indicator stays up and the header
						// is refreshed 8000 ms later. The hide() call above is skipped in this
						// case.
						if (mInternetChange)	{
							/*
							 * Pour une configuration internet
							 * on attend avant de mettre à jour l'affichage
							 */
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run()
									{
										mInfoMgr.hide();
										mEnteteTextView.setText(mOrgProduct.mGD.getName());//TODO mettre le bon nom du GD
										mSoundPlayer.playSound(true);
									}
							}, 8000);
						} else {
							/*
							 * Mise à jour du nom du module, dans le header
							 */
							mEnteteTextView.setText(mOrgProduct.mGD.getName());//TODO mettre le bon nom du GD
							mSoundPlayer.playSound(true);
						}
					}
				} else if (action == 30)	{
					if (bGet == false) {
						/*
						 * On a demandé au maitre TCP/IP de lancer une (dis)association
						 * on va chercher dans le produit ce qu'on a fait
						 */
						if (mAssociationToDo.mbAssociation)	{
							/*
							 * On a choisi une association :
							 * on parcourt les 8 indices (de 0 à 7) du module mOrgProduct.mMBTA
							 */
			               	for (int i = 0; i < 8; i++)	{//TODO mettre une constante ici
			            		// An empty serial number marks a free slot among the 8.
			            		if (!mOrgProduct.mMBTA.getSN(i).equals(""))	{
			            			/*
			            			 * L'indice i est bien occupé par un esclave
			            			 * Est-il connu ?
			            			 */
			            			int j;
			            			// The match ignores case. If no known entry matches, j ends
			            			// equal to size().
			            			for (j = 0; j < mKnownArray.size(); j++)	{
				            			Bundle module = mKnownArray.get(j);
		        						// Recherche du numéro de série
										String serialNumber = module.getString("numeroserie");
										if (serialNumber.equalsIgnoreCase( mOrgProduct.mMBTA.getSN(i)))
											break;
				            		}
			            			if (j >= mKnownArray.size())	{
			            				/*
			            				 * Ce module n'est pas connu
			            				 * on l'ajoute
			            				 */
			    						Bundle device = new Bundle(3);
			    		        		device.putString("numeroserie",mOrgProduct.mMBTA.getSN(i));
			    		        		device.putString("nom",mOrgProduct.mMBTA.getNom(i));
			    		        		device.putInt("type",mOrgProduct.mMBTA.getType(i));
			    		        		mKnownArray.add(device);
			    		        		/*
			    		        		 * On regarde s'il est dans la liste des produits détectés
			    		        		 */
			    		        		for (j = 0; j < mProductsArray.size(); j++)	{
				            				Bundle module = mProductsArray.get(j);
			        						// Recherche du numéro de série
											String serialNumber = module.getString("numeroserie");
											if (serialNumber.equals( mOrgProduct.mMBTA.getSN(i)))
												break;
					            		}
			    		        		// A module that has just become known is taken out of the
			    		        		// detected list, so it never shows in both.
			    		        		if (j < mProductsArray.size())	{
			    		        			/*
			    		        			 * Oui, il l'était, on le sort de la liste des détectés
			    		        			 */
		    			        			mProductsArray.remove(j);    			        			}
			            			}
			            		}
		                    }
			               	/*
			               	 * Mise à jour de l'affichache des modules détectés et connus
			               	 */
			    			setResult(1);
			    			mSoundPlayer.playSound(true);
			    			/*
			    			 * exécution d'une fonction radio :
			    			 * c'est terminé, on libère le module
			    			 */
			    			mDeviceListView.setClickable(true);
			    	    	mListAdapter.setDevices(mProductsArray);
			    			enableTxtAndBtn(true);
			    			// On désactive tous les boutons radio de choix de la fonction à lancée
			    			mFunctionRadioGroup.check(-1);
			    			mDeviceListView.invalidateViews();
			    			updateDetectButton();
						} else {
							/*
							 * Dissociation
							 * seront traités ici la liste des esclaves dissociés
							 */
		    				setResult(1);
		    				mSoundPlayer.playSound(true);
			    			// Each of the 8 table slots must be non-null. An empty string means
			    			// there is nothing to dissociate in that slot.
			    			for (int i=0; i < 8;i++) {
			    				if (!mAssociationToDo.mTblAssocieDissocie[i].equals("")) {
			    					/*
			    					 * On crée un nouveau WFIP pour le retirer de la table d'ensemble
			    					 */
			    					Product ToTrt = new WFIP_EU(); //TODO corriger par le bon module!!
			    					// The temporary product carries only the serial number taken
			    					// from the table.
			    					ToTrt.mMD.setSN(mAssociationToDo.mTblAssocieDissocie[i]);
			    					DataManager.dropProduct(ToTrt);
			    			    	/*
			    			    	 * Il faut le sortir de la liste array
			    			    	 */
			    			    	for (int k=0; k < mKnownArray.size();k++) {
			    			    		Bundle module = mKnownArray.get(k);
	        							// Recherche du numéro de série
										String serialNumber = module.getString("numeroserie");
										if (serialNumber.equals( mAssociationToDo.mTblAssocieDissocie[i])) {
											// Removing inside the loop works only because of the
											// break that follows.
											mKnownArray.remove(k);
											break;
										}
			    			    	}	
			    				}
			    			}
			    			enableTxtAndBtn(true);
			    			// On désactive tous les boutons radio de choix de la fonction à lancée
			    			mFunctionRadioGroup.check(-1);
			    			// After a dissociation the detected list starts over empty.
			    			mProductsArray = new ArrayList<Bundle>(1);
			    			mListAdapter.setDevices(mProductsArray);
			    			mDeviceListView.invalidateViews();  
			    			updateDetectButton();
						}
					} else {
						/*
						 * On demande l'état actuel des associations
						 */
		    			enableTxtAndBtn(true);
		    			// A read (bGet true) rebuilds the known list from scratch using the
		    			// occupied slots, so any entry missing from the reply disappears.
		    			mKnownArray.clear(); //<- ici, on déclare tous les esclaves associés au maître radio
		               	for (int i = 0; i < 8; i++)	{//TODO mettre une constante ici
		            		if (!mOrgProduct.mMBTA.getSN(i).equals(""))	{
	    						Bundle device = new Bundle(3);
	    						device.putString("numeroserie",mOrgProduct.mMBTA.getSN(i));
	    		        		device.putString("nom",mOrgProduct.mMBTA.getNom(i));
	    		        		device.putInt("type",mOrgProduct.mMBTA.getType(i));
	    		        		mKnownArray.add(device);
		            		}
	            		}
					}
				} else if (action == 31)	{
					if (bGet == false) {
						// The requested state and the reported state must agree. If they differ,
						// the last branch runs and only hides the bar.
						if ((mDetectionToDo.mbActiveDetection == true) && ( mOrgProduct.mMBSD.getDetectionEnCours())) {
							/*
							 * La demande d'activation de la détection est acceptée
							 * il faut commencer à demander si un module a été détecté
							 */
	    					mIsDetecting = true;
	    					mDetectButton.setText(R.string.arretdetection);
	    					// On désactive le bouton ND
	    					enableTxtAndBtn(false);
	    					// Mais on autorise le bouton de stop détection (celui que l'on vient de modifier)
	    					mDetectButton.setEnabled(true);
	    					// On interdit la sélection dans la liste des produits détectés et associés
	    					mDeviceListView.setClickable(false);
	    					// Polling starts after 5000 ms. Each negative status reply posts the
	    					// same runnable again, so polling goes on until a product is detected
	    					// or detection is stopped.
	    					mDetectBar.setVisibility(View.VISIBLE);
	    					/*
	    					 * On démarre le gestionnaire de scrutation périodique
	    					 */
	    					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5000L);	
	    					
						} else if ((mDetectionToDo.mbActiveDetection == false) && ( mOrgProduct.mMBSD.getDetectionEnCours() == false)) {
							// On enlève tout de suite le gestionnaire de scrutation
							mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
							// On efface le texte
	    					mIsDetecting = false;
	    					mDetectButton.setText(R.string.detectermodule);
	    					// On sort le module du mode scrutation
	    					// On réactive les boutons et textes
	    					enableTxtAndBtn(true);
	    					// On enlève l'interdiction de sélection dans la liste des produits détectés et associés
	    					mDeviceListView.setClickable(true);
	    					mDetectBar.setVisibility(View.INVISIBLE);
						} else {
							// On enlève juste la barre
							mDetectBar.setVisibility(View.INVISIBLE);
	    					// On ne désactive pas la détection
	    					// et on ne l'active pas
						}
					} else {
		                /*
		                 * Le message d'état de la détection envoyé est OK
		                 */
	                	if (mOrgProduct.mMBSD.estProduitDetecte())	{
		                    /*
		                     * Un produit a été détecté : on le traite
		                     * un son signale que le produit a été détecté
		                     */
		                	mSoundPlayer.playSound(true);
		                    Bundle prBundle;
		    				prBundle = new Bundle();

		    				// Non sélectionné 
		    				prBundle.putBoolean("selected", false);
		    				// Rangement du N° de série
		    				prBundle.putString("numeroserie", mOrgProduct.mMBSD.getDetectedMSN());
		    				// Rangement du nom
		    				prBundle.putString("nom", mOrgProduct.mMBSD.getDetectedNom());
		    				// Rangement du type
		    				prBundle.putString("type", mOrgProduct.mMBSD.getDetectedType());

		    				// On démarre un nouvel array
		    				mProductsArray = new ArrayList<Bundle>(1);
		    				// Only the latest detected product is listed, because a new list
		    				// replaces the previous one.
		    				mProductsArray.add(prBundle);
		    				/*
		    				 * On rend visible le texte qui dit "Association"
		    				 */
		    				mDeviceTextView.setVisibility(View.VISIBLE);
		    				/*
		    				 * En cas de plusieurs détections consécutives : il faut le faire apparaitre
		    				 */
		    				mDeviceListView.setVisibility(View.VISIBLE);
		    				// On le présente dans la liste
		    				mListAdapter.setDevices(mProductsArray);
		    				mDeviceListView.invalidateViews();
		                    
		    	    		/*
		    	    		 * On va demander au maitre de libérer cette détection pour que
		    	    		 * les suivantes soient possibles
		    	    		 */
		    				onClickDetect(mDetectButton);
						} else {
		                    /*
		                     * On continue la scrutation
		                     */
		        			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5000L);
						}
					}
				}
			} else {
				/*
				 * L'exécution de la demande n'est pas OK
				 * on passe hors ligne
				 */
				mDetectBar.setVisibility(View.INVISIBLE);
				// A failure hides the bar and marks both the activity and the product as offline.
				mInfoMgr.hide();
				mSoundPlayer.playSound(false);
				offLine();
				mOrgProduct.mCD.setOffLine();
			}
        }
    };

}
