/*
 * Sends a manual command frame of type 33 with one data byte and waits for the type 34 reply,
 * recording the outcome in mResultatCode. InitialiseTypeCommande must run before step 1, because
 * step 1 copies mTypeCommande into the frame; if it was never called, the field is still 0. Step 1
 * sends and moves to step 2. Step 2 polls for the reply, decodes it with
 * decodeTrameID_IT2_AutresBL and moves to step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_CommandeManuelleBrumi extends BaseTraitements
{
  public String TAG = Trt_CommandeManuelleBrumi.class.getSimpleName();

  private byte mTypeCommande;

  public Trt_CommandeManuelleBrumi(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
  {
    super(Parent, Pilote);
    mCode = 126;
    mVHrsTps = 10;
  }

  /**
   * Only stores the byte that step 1 writes at index 3 of the next frame; a second call before
   * step 1 replaces the first value.
   */
  public void InitialiseTypeCommande(byte typeCommande)
  {
    mTypeCommande = typeCommande;
  }

  // ************************************************************************
  // Etape 1
  // ************************************************************************
  @Override
  protected void etape1InitialiseTraitement()
  {
    try
    {
      byte[] Mess = new byte[20];
      super.etape1InitialiseTraitement();

      Mess[0] = 33;
      Mess[1] = 1;
      Mess[2] = 0;
      Mess[3] = mTypeCommande;

      // The 4 passed first is the three bytes 0 to 2 plus the single command byte at index 3,
      // which matches the 1 written to byte 1.
      mParent.emissionReseau(
              (short) 4,
              6,
              mVHrsTps,
              Mess);

      // Reached only when building and sending do not throw; on an exception, this method leaves
      // msEtapeTraitement unchanged and hands the error to SuiviErreurs.
      msEtapeTraitement = 2;
    } catch (Exception ex) {
      SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
    }
  }

  // ************************************************************************
  // Etape 2
  // ************************************************************************
  @Override
  protected void etape2AttendFinTraitement()
  {
    try
    {
      byte[] data = new byte[20];
      boolean bRlt = false;
      // Each call checks once for a type 34 message, one more than the 33 sent in byte 0; with
      // none waiting, nothing changes and step 2 stays current.
      if (mParent.messageRecu((byte) 34, data))
      {
        // -16 en premier octet : trame d'erreur, le second octet donne le détail
        if (data[0] != -16)
        {
          bRlt = decodeTrameID_IT2_AutresBL(data);
          if (bRlt)
          {
            // Code 1 when the reply decodes, 14 when decodeTrameID_IT2_AutresBL returns false.
            mResultatCode = 1;
          } else
          {
            mResultatCode = 14;
          }
        } else
        {
          mResultatParametre = data[1];
          mResultatCode = 17;
        }

        // Set after success, decode failure and error frames alike, so any type 34 reply ends the
        // wait.
        msEtapeTraitement = 3;
      }
    } catch (Exception ex) {
      SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
    }
  }

}
