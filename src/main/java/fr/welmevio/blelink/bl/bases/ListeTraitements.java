/*
 * Keeps an ordered list of step objects that all extend BaseTraitements, builds them from integer
 * codes and drives them one index at a time. Callers clear the list with razTraitements, append
 * steps with ajoutTraitement, then walk an index: traitementAExecuter says whether a step exists
 * there, commandeUnTraitement launches it when the previous result allows, and
 * resultatsDernierTraitement reads its result code back. Before each launch, prepareLiaison checks
 * that the parent's link is valid and copies that step's retransmission count to the parent.
 * stopAction asks the steps to interrupt and then polls them until all report available. The step
 * list and the parent reference are the state that every method shares.
 */
package fr.welmevio.blelink.bl.bases;

import fr.welmevio.blelink.bl.traitements.Trt_CommandeManuelle;
import fr.welmevio.blelink.bl.traitements.Trt_CommandeManuelleBrumi;
import fr.welmevio.blelink.bl.traitements.Trt_CommandeManuelleOL;
import fr.welmevio.blelink.bl.traitements.Trt_DemandeInstallation;
import fr.welmevio.blelink.bl.traitements.Trt_DemandeProduction;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigationNR_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigationNR_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigationNR_IT2;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT10;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT11;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT2;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT3;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT4;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT5;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT6;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT7;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT8;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureIrrigation_IT9;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureNom;
import fr.welmevio.blelink.bl.traitements.Trt_EcriturePWMCapa;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT10;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT11;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT12;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT13;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT14;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT15;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT2;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT3;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT4;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT5;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT6;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT7;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT8;
import fr.welmevio.blelink.bl.traitements.Trt_EcritureProgOL_IT9;
import fr.welmevio.blelink.bl.traitements.Trt_FinInstallation;
import fr.welmevio.blelink.bl.traitements.Trt_FinProduction;
import fr.welmevio.blelink.bl.traitements.Trt_IdentificationProd_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_IdentificationProd_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_Identification_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_Identification_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_Identification_IT2;
import fr.welmevio.blelink.bl.traitements.Trt_InsNom;
import fr.welmevio.blelink.bl.traitements.Trt_IrriBrumi;
import fr.welmevio.blelink.bl.traitements.Trt_LectureCleSecurite;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigationNR_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigationNR_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigationNR_IT2;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT10;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT11;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT2;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT3;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT4;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT5;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT6;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT7;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT8;
import fr.welmevio.blelink.bl.traitements.Trt_LectureIrrigation_IT9;
import fr.welmevio.blelink.bl.traitements.Trt_LectureParamProd;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT10;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT11;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT12;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT13;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT14;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT15;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT2;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT3;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT4;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT5;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT6;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT7;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT8;
import fr.welmevio.blelink.bl.traitements.Trt_LectureProgOL_IT9;
import fr.welmevio.blelink.bl.traitements.Trt_LectureStatut;
import fr.welmevio.blelink.bl.traitements.Trt_LectureStatutOL;
import fr.welmevio.blelink.bl.traitements.Trt_LectureTemperature;
import fr.welmevio.blelink.bl.traitements.Trt_MiseAHeure;
import fr.welmevio.blelink.bl.traitements.Trt_ParamProd;
import fr.welmevio.blelink.bl.traitements.Trt_ParamUsine_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_ParamUsine_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_PassageModeBootloader;
import fr.welmevio.blelink.bl.traitements.Trt_RAZ;
import fr.welmevio.blelink.bl.traitements.Trt_ResetValve_IT0;
import fr.welmevio.blelink.bl.traitements.Trt_ResetValve_IT1;
import fr.welmevio.blelink.bl.traitements.Trt_Temporisation;
import fr.welmevio.blelink.bl.traitements.Trt_TestBLE;
import fr.welmevio.blelink.bl.traitements.Trt_TestConso;
import fr.welmevio.blelink.bl.traitements.Trt_TestVoieBLIP;
import fr.welmevio.blelink.bl.traitements.Trt_TestVoieBLIS;
import fr.welmevio.blelink.bl.traitements.Trt_TestVoieBLNR;
import fr.welmevio.wfblbases.SuiviErreurs;

import java.util.ArrayList;

/**
 * Holds no index of its own: the current step position is always passed in by the caller, so the
 * same list can be replayed or inspected at any index.
 */
public class ListeTraitements {

    /**
     * Tag passed to SuiviErreurs by every catch block, so logged errors name this class together
     * with the method that failed.
     */
    public String TAG = ListeTraitements.class.getSimpleName();

    /**
     * Steps in insertion order; the position of a step here is the index callers pass to
     * commandeUnTraitement and resultatsDernierTraitement, and duplicates are allowed.
     */
    private ArrayList<BaseTraitements> mTraitements;
    /**
     * Parent fixed at construction; it is queried for link validity and receives the
     * retransmission count, independently of the Parent passed to each ajoutTraitement call.
     */
    private BLE_BaseMaitreActions mParent;

    /**
     * The list starts empty, so traitementDefini is false and commandeUnTraitement returns 1 until
     * at least one step has been added.
     */
    public ListeTraitements(BLE_BaseMaitreActions Parent)
    {
        mParent = Parent;
        mTraitements = new ArrayList<>();
    }

    /**
     * Empties the list so the next ajoutTraitement call lands at index 0; afterwards
     * getLastCharged returns null and getParCodeTraitement finds nothing.
     */
    public void razTraitements()
    {
        mTraitements.clear();
    }
    /**
     * Guard used by commandeUnTraitement so that an empty list ends the sequence instead of
     * indexing into nothing.
     */
    private boolean traitementDefini()
    {
        return mTraitements.size()>0;
    }
    /**
     * Maps a numeric code to a new step built with the given Parent and Pilote and appends it;
     * codes with no case (for example 0, 1, 25 to 29, 31 to 52, 62, 78, 127, 128 or anything above
     * 129) leave NewTrt null and add nothing, without any log. The same code added twice gives two
     * separate instances. If a constructor throws, the error is logged and the list is left
     * unchanged.
     */
    public void ajoutTraitement(int CodeTrt, BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        try {
            BaseTraitements NewTrt=null;

            // Numbered families take consecutive codes, so the suffix follows from the code, e.g.
            // code 148 is absent but code 90 gives ProgOL write IT4 because 90 minus 86 is 4.
            switch (CodeTrt) {
                case 2:
                    NewTrt = new Trt_Identification_IT0(Parent, Pilote);
                    break;
                case 3:
                    NewTrt = new Trt_Identification_IT1(Parent, Pilote);
                    break;
                case 4:
                    NewTrt = new Trt_Identification_IT2(Parent, Pilote);
                    break;
                case 5:
                    NewTrt = new Trt_MiseAHeure(Parent, Pilote);
                    break;
                case 6:
                    // Codes 6, 125 and 126 each build a different manual-command step; they are
                    // distinct cases, not aliases.
                    NewTrt = new Trt_CommandeManuelle(Parent, Pilote);
                    break;
                case 7:
                    // Irrigation write steps IT0 to IT2 use codes 7 to 9, but IT3 to IT11 continue
                    // further down at 53 to 61, so the family is not one contiguous range.
                    NewTrt = new Trt_EcritureIrrigation_IT0(Parent, Pilote);
                    break;
                case 8:
                    NewTrt = new Trt_EcritureIrrigation_IT1(Parent, Pilote);
                    break;
                case 9:
                    NewTrt = new Trt_EcritureIrrigation_IT2(Parent, Pilote);
                    break;
                case 10:
                    // Irrigation read steps IT0 to IT2 use codes 10 to 12 and continue at 63 to 71
                    // for IT3 to IT11, with 62 left unmapped between the two families.
                    NewTrt = new Trt_LectureIrrigation_IT0(Parent, Pilote);
                    break;
                case 11:
                    NewTrt = new Trt_LectureIrrigation_IT1(Parent, Pilote);
                    break;
                case 12:
                    NewTrt = new Trt_LectureIrrigation_IT2(Parent, Pilote);
                    break;
                case 13:
                    NewTrt = new Trt_LectureStatut(Parent, Pilote);
                    break;
                case 14:
                    NewTrt = new Trt_EcritureNom(Parent, Pilote);
                    break;
                case 15:
                    NewTrt = new Trt_InsNom(Parent, Pilote);
                    break;
                case 16:
                    NewTrt = new Trt_DemandeInstallation(Parent, Pilote);
                    break;
                case 17:
                    NewTrt = new Trt_PassageModeBootloader(Parent, Pilote);
                    break;
                case 18:
                    NewTrt = new Trt_Temporisation(Parent, Pilote);
                    break;
                case 19:
                    NewTrt = new Trt_LectureCleSecurite(Parent, Pilote);
                    break;
                case 20:
                    NewTrt = new Trt_FinInstallation(Parent, Pilote);
                    break;
                case 21:
                    NewTrt = new Trt_DemandeProduction(Parent, Pilote);
                    break;
                case 22:
                    NewTrt = new Trt_IdentificationProd_IT0(Parent, Pilote);
                    break;
                case 23:
                    NewTrt = new Trt_IdentificationProd_IT1(Parent, Pilote);
                    break;
                case 24:
                    NewTrt = new Trt_RAZ(Parent, Pilote);
                    break;
                // Code 30 stands alone; the codes from 25 to 29 and from 31 to 52 have no case and
                // are ignored.
                case 30:
                    NewTrt = new Trt_FinProduction(Parent, Pilote);
                    break;
                case 53:
                    NewTrt = new Trt_EcritureIrrigation_IT3(Parent, Pilote);
                    break;
                case 54:
                    NewTrt = new Trt_EcritureIrrigation_IT4(Parent, Pilote);
                    break;
                case 55:
                    NewTrt = new Trt_EcritureIrrigation_IT5(Parent, Pilote);
                    break;
                case 56:
                    NewTrt = new Trt_EcritureIrrigation_IT6(Parent, Pilote);
                    break;
                case 57:
                    NewTrt = new Trt_EcritureIrrigation_IT7(Parent, Pilote);
                    break;
                case 58:
                    NewTrt = new Trt_EcritureIrrigation_IT8(Parent, Pilote);
                    break;
                case 59:
                    NewTrt = new Trt_EcritureIrrigation_IT9(Parent, Pilote);
                    break;
                case 60:
                    NewTrt = new Trt_EcritureIrrigation_IT10(Parent, Pilote);
                    break;
                case 61:
                    NewTrt = new Trt_EcritureIrrigation_IT11(Parent, Pilote);
                    break;
                case 63:
                    NewTrt = new Trt_LectureIrrigation_IT3(Parent, Pilote);
                    break;
                case 64:
                    NewTrt = new Trt_LectureIrrigation_IT4(Parent, Pilote);
                    break;
                case 65:
                    NewTrt = new Trt_LectureIrrigation_IT5(Parent, Pilote);
                    break;
                case 66:
                    NewTrt = new Trt_LectureIrrigation_IT6(Parent, Pilote);
                    break;
                case 67:
                    NewTrt = new Trt_LectureIrrigation_IT7(Parent, Pilote);
                    break;
                case 68:
                    NewTrt = new Trt_LectureIrrigation_IT8(Parent, Pilote);
                    break;
                case 69:
                    NewTrt = new Trt_LectureIrrigation_IT9(Parent, Pilote);
                    break;
                case 70:
                    NewTrt = new Trt_LectureIrrigation_IT10(Parent, Pilote);
                    break;
                case 71:
                    NewTrt = new Trt_LectureIrrigation_IT11(Parent, Pilote);
                    break;
                case 72:
                    NewTrt = new Trt_TestVoieBLNR(Parent, Pilote);
                    break;
                case 73:
                    NewTrt = new Trt_EcriturePWMCapa(Parent, Pilote);
                    break;
                case 74:
                    NewTrt = new Trt_TestVoieBLIP(Parent, Pilote);
                    break;
                case 75:
                    NewTrt = new Trt_TestVoieBLIS(Parent, Pilote);
                    break;
                case 76:
                    NewTrt = new Trt_ParamUsine_IT0(Parent, Pilote);
                    break;
                case 77:
                    NewTrt = new Trt_ParamUsine_IT1(Parent, Pilote);
                    break;
                case 79:
                    NewTrt = new Trt_ParamProd(Parent, Pilote);
                    break;
                case 80:
                    NewTrt = new Trt_LectureParamProd(Parent, Pilote);
                    break;
                case 81:
                    NewTrt = new Trt_TestBLE(Parent, Pilote);
                    break;
                case 82:
                    NewTrt = new Trt_LectureTemperature(Parent, Pilote);
                    break;
                case 83:
                    NewTrt = new Trt_TestConso(Parent, Pilote);
                    break;
                case 84:
                    NewTrt = new Trt_ResetValve_IT0(Parent,Pilote);
                    break;
                case 85:
                    NewTrt = new Trt_ResetValve_IT1(Parent, Pilote);
                    break;

                // ProgOL write steps span codes 86 to 101 for IT0 to IT15, i.e. suffix equals code
                // minus 86; code 101 gives IT15.
                case 86:
                    NewTrt = new Trt_EcritureProgOL_IT0(Parent, Pilote);
                    break;
                case 87:
                    NewTrt = new Trt_EcritureProgOL_IT1(Parent, Pilote);
                    break;
                case 88:
                    NewTrt = new Trt_EcritureProgOL_IT2(Parent, Pilote);
                    break;
                case 89:
                    NewTrt = new Trt_EcritureProgOL_IT3(Parent, Pilote);
                    break;
                case 90:
                    NewTrt = new Trt_EcritureProgOL_IT4(Parent, Pilote);
                    break;
                case 91:
                    NewTrt = new Trt_EcritureProgOL_IT5(Parent, Pilote);
                    break;
                case 92:
                    NewTrt = new Trt_EcritureProgOL_IT6(Parent, Pilote);
                    break;
                case 93:
                    NewTrt = new Trt_EcritureProgOL_IT7(Parent, Pilote);
                    break;
                case 94:
                    NewTrt = new Trt_EcritureProgOL_IT8(Parent, Pilote);
                    break;
                case 95:
                    NewTrt = new Trt_EcritureProgOL_IT9(Parent, Pilote);
                    break;
                case 96:
                    NewTrt = new Trt_EcritureProgOL_IT10(Parent, Pilote);
                    break;
                case 97:
                    NewTrt = new Trt_EcritureProgOL_IT11(Parent, Pilote);
                    break;
                case 98:
                    NewTrt = new Trt_EcritureProgOL_IT12(Parent, Pilote);
                    break;
                case 99:
                    NewTrt = new Trt_EcritureProgOL_IT13(Parent, Pilote);
                    break;
                case 100:
                    NewTrt = new Trt_EcritureProgOL_IT14(Parent, Pilote);
                    break;
                case 101:
                    NewTrt = new Trt_EcritureProgOL_IT15(Parent, Pilote);
                    break;

                // ProgOL read steps span codes 102 to 117 for IT0 to IT15, i.e. suffix equals code
                // minus 102; code 110 gives IT8.
                case 102:
                    NewTrt = new Trt_LectureProgOL_IT0(Parent, Pilote);
                    break;
                case 103:
                    NewTrt = new Trt_LectureProgOL_IT1(Parent, Pilote);
                    break;
                case 104:
                    NewTrt = new Trt_LectureProgOL_IT2(Parent, Pilote);
                    break;
                case 105:
                    NewTrt = new Trt_LectureProgOL_IT3(Parent, Pilote);
                    break;
                case 106:
                    NewTrt = new Trt_LectureProgOL_IT4(Parent, Pilote);
                    break;
                case 107:
                    NewTrt = new Trt_LectureProgOL_IT5(Parent, Pilote);
                    break;
                case 108:
                    NewTrt = new Trt_LectureProgOL_IT6(Parent, Pilote);
                    break;
                case 109:
                    NewTrt = new Trt_LectureProgOL_IT7(Parent, Pilote);
                    break;
                case 110:
                    NewTrt = new Trt_LectureProgOL_IT8(Parent, Pilote);
                    break;
                case 111:
                    NewTrt = new Trt_LectureProgOL_IT9(Parent, Pilote);
                    break;
                case 112:
                    NewTrt = new Trt_LectureProgOL_IT10(Parent, Pilote);
                    break;
                case 113:
                    NewTrt = new Trt_LectureProgOL_IT11(Parent, Pilote);
                    break;
                case 114:
                    NewTrt = new Trt_LectureProgOL_IT12(Parent, Pilote);
                    break;
                case 115:
                    NewTrt = new Trt_LectureProgOL_IT13(Parent, Pilote);
                    break;
                case 116:
                    NewTrt = new Trt_LectureProgOL_IT14(Parent, Pilote);
                    break;
                case 117:
                    NewTrt = new Trt_LectureProgOL_IT15(Parent, Pilote);
                    break;

                // The NR irrigation writes take codes 118 to 120 and the NR reads take 121 to 123,
                // each mapping to IT0, IT1 and IT2 in order.
                case 118:
                    NewTrt = new Trt_EcritureIrrigationNR_IT0(Parent, Pilote);
                    break;
                case 119:
                    NewTrt = new Trt_EcritureIrrigationNR_IT1(Parent, Pilote);
                    break;
                case 120:
                    NewTrt = new Trt_EcritureIrrigationNR_IT2(Parent, Pilote);
                    break;

                case 121:
                    NewTrt = new Trt_LectureIrrigationNR_IT0(Parent, Pilote);
                    break;
                case 122:
                    NewTrt = new Trt_LectureIrrigationNR_IT1(Parent, Pilote);
                    break;
                case 123:
                    NewTrt = new Trt_LectureIrrigationNR_IT2(Parent, Pilote);
                    break;

                case 124:
                    NewTrt = new Trt_LectureStatutOL(Parent, Pilote);
                    break;

                case 125:
                    NewTrt = new Trt_CommandeManuelleOL(Parent, Pilote);
                    break;

                case 126:
                    NewTrt = new Trt_CommandeManuelleBrumi(Parent, Pilote);
                    break;

                // Code 129 is the highest mapped value; 127 and 128 fall through the switch with
                // no step created.
                case 129:
                    NewTrt = new Trt_IrriBrumi(Parent, Pilote);
                    break;
            }
            // Skipping null keeps the list free of empty entries, so every index from 0 to size
            // minus 1 holds a real step.
            if (NewTrt != null) {
                mTraitements.add(NewTrt);
            }

        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "ajoutTraitement", ex, 0);
        }
    }

    /**
     * Returns the result code of the step at ind, whatever the method name says about the last
     * one. When ind is at or past the end of the list it returns 10; for example, with 3 steps,
     * ind 3 gives 10. A negative ind passes the size test, throws inside get, is logged and also
     * yields 10.
     */
    public int resultatsDernierTraitement(int ind)
    {
        int Rlt = 10;
        try {
            // Only the upper bound is checked here, which is why a negative index reaches get and
            // is handled by the catch.
            if (ind < mTraitements.size()) {
                //Recupere le resultat du traitement precedent
                Rlt = mTraitements.get(ind).getCodeResultat();
            }
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "resultatsDernierTraitement", ex, 0);
        }

        return Rlt;

    }

    /**
     * True while ind is below the list size, so with 3 steps the indices 0, 1 and 2 are runnable
     * and 3 ends the loop; only the upper bound is tested.
     */
    public boolean traitementAExecuter(int ind)
    {
        return ind < mTraitements.size();
    }

    /**
     * Most recently appended step, or null when the list is empty, e.g. right after the
     * constructor or after razTraitements.
     */
    public BaseTraitements getLastCharged()
    {
        return (mTraitements.size()>0)? mTraitements.get(mTraitements.size()-1) :null;
    }

    /**
     * Scans from the end toward index 0, so when several steps report the same code the one added
     * last is returned. It compares against each step's own getCodeTraitement value and returns
     * null when no step matches or the list is empty.
     */
    public BaseTraitements getParCodeTraitement(short sCode)
    {
        BaseTraitements Rlt=null;
        try {
            if (mTraitements.size() > 0) {
                for (int i = mTraitements.size()-1; i >=0; i--) {
                    if (mTraitements.get(i).getCodeTraitement() == sCode) {
                        Rlt = mTraitements.get(i);
                        break;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "getParCodeTraitement", ex, 0);
        }

        return Rlt;
    }


    /**
     * Launches the step at ind when the chain may go on and returns a status for the caller. For
     * an empty list it returns 1, for a previous result other than 1 it returns 13, and for an
     * invalid link it returns 15; each of these also sets mbFinTraitements. Otherwise it starts
     * the step and passes the previous result back unchanged. Callers should check ind with
     * traitementAExecuter first.
     */
    public int commandeUnTraitement(int ind, SuiviExecutionTraitement suiviExecution, int ResultatDernierTraitement)
    {
        // Starting from the previous result means the launch path, and any logged exception, both
        // return that value unchanged, e.g. 1 in, 1 out.
        int Resultat = ResultatDernierTraitement;

        try {
            if (traitementDefini()) {
                // Only a previous result of exactly 1 lets the chain continue; any other value,
                // e.g. 2 or the 10 from an out-of-range read, stops it with 13.
                if (ResultatDernierTraitement == 1) {

                    // The retransmission count must be pushed to the parent before
                    // lanceTraitement, so the step runs with its own setting rather than the one
                    // left by the previous step.
                    if (prepareLiaison(ind)) {
                        mTraitements.get(ind).lanceTraitement();
                    } else {
                        // The end flag is only ever set to true here and on the two other stop
                        // paths; this method never clears it.
                        suiviExecution.mbFinTraitements = true;
                        Resultat = 15;
                    }
                } else {
                    suiviExecution.mbFinTraitements = true;
                    Resultat = 13;
                }
            } else {
                suiviExecution.mbFinTraitements = true;
                Resultat = 1;
            }
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "commandeUnTraitement", ex, 0);
        }


        return Resultat;
    }
    /**
     * Returns false, without touching the parent, when the parent's link is not valid. Otherwise
     * it copies msNbReemissions from the PiloteLiaison of the step at ind to the parent. An ind of
     * 0 or below reads step 0, so for ind 0 both branches read the same step.
     */
    private boolean prepareLiaison(int ind)
    {
        boolean bRlt = false;

        try {
            if (mParent.estLiaisonValide()) {
                // The result is set to true before the step is read, so an exception while reading
                // the step is logged and true is still returned.
                bRlt = true;
                if (ind > 0) {
                    PiloteLiaison Courant = new PiloteLiaison();
                    Courant = mTraitements.get(ind).getPiloteLiaison();
                    mParent.changeReferenceReemissions(Courant.msNbReemissions);
                } else {
                    PiloteLiaison PL = new PiloteLiaison();
                    PL = mTraitements.get(0).getPiloteLiaison();
                    mParent.changeReferenceReemissions(PL.msNbReemissions);
                }
            }
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "prepareLiaison", ex, 0);
        }

        return bRlt;
    }
    /**
     * Asks the steps in list order to interrupt and stops at the first one that answers true, so
     * later steps are never asked. An empty list returns false.
     */
    private boolean interrompTraitementEnCours()
    {
        boolean bTraitementInterrompu = false;

        try {

            for (short i = 0; i < mTraitements.size(); i++)
            {
                // Whether interrompTraitement returns true is decided by each step; a single true
                // answer is enough to make stopAction wait.
                if(mTraitements.get(i).interrompTraitement())
                {
                    bTraitementInterrompu = true;
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "interrompTraitementEnCours", ex, 0);
        }



        return bTraitementInterrompu;
    }
    /**
     * True only when every step reports itself available; it stops at the first busy one, and an
     * empty list counts as available.
     */
    private boolean verifieDisponibilite()
    {
        boolean Disponible = true;
        try {
            for (short i = 0; i < mTraitements.size(); i++) {
                if (!mTraitements.get(i).traitementDisponible()) {
                    Disponible = false;
                    break;


                }
            }
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "verifieDisponibilite", ex, 0);
        }
        return Disponible;
    }

    /**
     * Does nothing further when no step accepts the interrupt. When one does, it blocks the
     * calling thread, polling all steps every 50 ms until each reports available, with no upper
     * limit on the wait.
     */
    public void stopAction()
    {
        try {

            if (interrompTraitementEnCours()) {

                while (!verifieDisponibilite()) {
                    // An InterruptedException from this sleep lands in the general catch below,
                    // which logs it and ends the wait before every step is available.
                    Thread.sleep(50L);
                }
            }
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "stopAction", ex, 0);
        }
    }
}
