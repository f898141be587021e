/*
 * Static helpers that turn device status data into display text and copy Bundles and lists
 * received from a device into a Product's status and configuration objects. The two string
 * builders read IrrigationStatusData and RelayStatusData and build localized text from string
 * resources. Each setStatus method first stamps the status date and resets its status part, then
 * overwrites only the fields whose keys are present. Durations arrive as "hh:mm" strings and are
 * stored as total minutes.
 */
package fr.welmevio.solemwf;

import android.os.Bundle;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.Scanner;

public class Utilitaires {

    /**
     * Builds the off/on text and, when a station is running, adds its number and the time left. An
     * off state of 0xff means off with no day count; any other positive value is a number of days,
     * singular only for 1. Example: off state 2, station 3 and 75 minutes left give the off text,
     * " 2 ", the plural day text, then " <station> 3 01:15".
     */
    public static String ChaineStatutIrrigation(IrrigationStatusData isd) {
        StringBuffer wstatus = new StringBuffer();

        if (isd.getOffState() > 0) {
            wstatus.append(App.context().getResources().getString(R.string.off));
            if (isd.getOffState() != 0xff) {
                wstatus.append(String.format(" %d ", isd.getOffState()));
                if (isd.getOffState() == 1)
                    wstatus.append(App.context().getResources().getString(R.string.jour));
                else
                    wstatus.append(App.context().getResources().getString(R.string.jours));
            }
        } else {
            wstatus.append(App.context().getResources().getString(R.string.on));
        }
        if (isd.getEncoursStation() > 0) {
            wstatus.append(String.format(" %s %d", App.context().getResources().getString(R.string.station), isd.getEncoursStation()));
            // Remaining duration is held in minutes, so 75 splits into 01:15.
            wstatus.append(String.format(" %02d:%02d", isd.getDureeRestante() / 60, isd.getDureeRestante() % 60));
        }
        return wstatus.toString();
    }

    public static String ChaineStatutRelais(RelayStatusData ird) {
        int i;
        int nbEnCours = 0;
        StringBuffer wstatus = new StringBuffer();

        wstatus.append(App.context().getResources().getString(R.string.ligne));

        for (i = 0; i < 4; i++) {
            if (ird.getTimeLeft(i) != 0) {
                wstatus.append(String.format(" %d,", i + 1));
                nbEnCours++;
            }
        }
        if (nbEnCours != 0) {
            // Each number was appended as " %d,", so the last comma is dropped before the running
            // text is added.
            wstatus.deleteCharAt(wstatus.length() - 1);
            wstatus.append(" ");
            wstatus.append(App.context().getResources().getString(R.string.encours));
        } else
            wstatus.delete(0, wstatus.length());

        return wstatus.toString();
    }

    /**
     * Copies serial number, MAC address, name and software version from the bundle. The MAC
     * arrives as 12 characters without separators and is regrouped in pairs, e.g. "001122334455"
     * becomes "00:11:22:33:44:55"; a shorter or missing value throws.
     */
    public static void BundleInfosToProduct(Product prdTrt, Bundle infoBundle) {
        String ser, mac, nom, soft;

        ser = infoBundle.getString("numeroserie");
        mac = infoBundle.getString("adressemac");
        String macAddr = String.format("%s:%s:%s:%s:%s:%s", mac.substring(0, 2), mac.substring(2, 4), mac.substring(4, 6), mac.substring(6, 8), mac.substring(8, 10), mac.substring(10, 12));
        nom = infoBundle.getString("nom");
        soft = infoBundle.getString("software");

        prdTrt.mMD.setAddress(macAddr);
        prdTrt.mMD.setSN(ser);
        prdTrt.mMD.setVSoft(soft);

        prdTrt.mGD.setName(nom);
    }

    /**
     * The reset runs before the null check, so a null bundle leaves the status as on, with no
     * program, no running station and no station anomaly, but still with a fresh status date.
     */
    public static void setStatusIrrigation(Product product, Bundle statusBundle) {

        product.mCD.setStatusDate(System.currentTimeMillis());
        product.mISD.setOffState(0);
        product.mISD.setOrgManuel(false);
        product.mISD.setEncoursPgm(-1);
        product.mISD.setEncoursStation(0);
        product.mISD.setDureeRestante(0);
        for (int n = 0; n < product.mID.mStations.length; n++) {
            product.mISD.setStationAnomaly(n, false);
        }

        if (statusBundle != null) {
            String sonde = statusBundle.getString("sonde");
            String etat = statusBundle.getString("etat");
            String org = statusBundle.getString("origine");
            String delai = statusBundle.getString("delai");
            String ecPgm = statusBundle.getString("encourspgm");
            String ecStation = statusBundle.getString("encoursvoie");
            String dureeRst = statusBundle.getString("dureerestante");
            String batterie = statusBundle.getString("batterie");
            String rssi = statusBundle.getString("rssi");
            String defauts = statusBundle.getString("defautsvoies");

            // The sensor alert is cleared here rather than with the other resets, so with a null
            // bundle it keeps its previous value.
            product.mISD.setSensorAlert(false);

            if (sonde != null) {
                if (sonde.equalsIgnoreCase("ouverte"))
                    product.mISD.setSensorAlert(true);
            }

            if (etat != null) {
                // "OFF" with a delai key stores that day count; without it 0xff marks off with no
                // day count. Any other etat means on.
                if (etat.equalsIgnoreCase("OFF")) {
                    if (delai != null)
                        product.mISD.setOffState(Integer.parseInt(delai));
                    else
                        product.mISD.setOffState(0xff);
                } else
                    product.mISD.setOffState(0);
            }
            if (org != null)
                product.mISD.setOrgManuel(org.equalsIgnoreCase("manuel"));
            if (ecPgm != null) {
                // The program letter is mapped to an index: "A" gives 0, "B" gives 1. An empty
                // string throws.
                char cPgm = ecPgm.charAt(0);
                product.mISD.setEncoursPgm(cPgm - 'A');
            }
            if (ecStation != null) {
                product.mISD.setEncoursStation(Integer.parseInt(ecStation));
                if (dureeRst != null) {
                    // "hh:mm" is read as two hour digits and the minutes from index 3, so "01:30"
                    // gives 90. The time left is read only when a running station is given.
                    int hh = Integer.parseInt(dureeRst.substring(0, 2));
                    int mm = Integer.parseInt(dureeRst.substring(3));
                    product.mISD.setDureeRestante(hh * 60 + mm);
                }
            }
            if (batterie != null)
                product.mGD.setBatterie(Integer.parseInt(batterie));
            if (rssi != null)
                product.mGD.setRssi(Integer.parseInt(rssi));

            // defautsvoies holds comma-separated 1-based station numbers: "2,5" flags the stations
            // at indexes 1 and 4. Scanning stops at the first token that is not an integer, and
            // numbers above the station count are skipped.
            if (defauts != null) {
                if (defauts.length() > 0) {
                    Scanner s = new Scanner(defauts);
                    s.useDelimiter(",");
                    int n;
                    while (s.hasNextInt()) {
                        n = s.nextInt() - 1;
                        {
                            if (n < product.mID.mStations.length) {
                                product.mISD.setStationAnomaly(n, true);
                            }
                        }
                    }
                    s.close();
                }
            }
        }
    }

    /**
     * Resets the relay data, then applies each bundle in list order to the line given by its
     * 1-based "num". State codes passed on are 0 for "arret", 2 for "auto" and 1 for any other
     * state, which is set only when a remaining duration is present; origin is 0 for manual and 1
     * otherwise.
     */
    public static void setStatusRelay(Product product, ArrayList<Bundle> ListstatusBundle) {

        product.mCD.setStatusDate(System.currentTimeMillis());
        product.mRSD.doReset();

        if (ListstatusBundle != null) {
            // Declared outside the loop, so a bundle without "num" or "origine" reuses the values
            // of the previous bundle.
            int numWire = 0, origin = 1;
            for (Bundle statusBundleOL : ListstatusBundle) {
                String etat = statusBundleOL.getString("etat");
                String org = statusBundleOL.getString("origine");
                String dureeRst = statusBundleOL.getString("dureerestante");
                String num = statusBundleOL.getString("num");

                if (num != null)
                    numWire = Integer.parseInt(num);
                if (org != null) {
                    if (org.equalsIgnoreCase("manuel"))
                        origin = 0;
                    else
                        origin = 1;
                }
                if (etat != null) {
                    if (etat.equalsIgnoreCase("arret"))
                        product.mRSD.setState(numWire - 1, 0, origin, 0);
                    else if (etat.equalsIgnoreCase("auto")) {
                        if (dureeRst != null) {
                            int hh = Integer.parseInt(dureeRst.substring(0, 2));
                            int mm = Integer.parseInt(dureeRst.substring(3));
                            product.mRSD.setState(numWire - 1, 2, origin, hh * 60 + mm);
                        } else
                            product.mRSD.setState(numWire - 1, 2, origin, 0);
                    } else {
                        if (dureeRst != null) {
                            int hh = Integer.parseInt(dureeRst.substring(0, 2));
                            int mm = Integer.parseInt(dureeRst.substring(3));
                            product.mRSD.setState(numWire - 1, 1, origin, hh * 60 + mm);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies program and duration for every station; a name is taken only when non-empty, so a
     * blank name from the device keeps the current one. valves needs at least as many entries as
     * there are stations.
     */
    public static void setStatusIrrigationStation(Product product, ArrayList<IrrigationStation> valves) {

        for (int i = 0; i < product.mID.mStations.length; i++) {
            if (!valves.get(i).getName().isEmpty())
                product.mID.mStations[i].setName(valves.get(i).getName());
            product.mID.mStations[i].setPgm(valves.get(i).getPgm());
            product.mID.mStations[i].setDuration(valves.get(i).getDuration());
        }
    }

    /**
     * Copies each program's settings into the product's existing program objects by index;
     * programs needs at least as many entries as mPrograms.
     */
    public static void setStatusIrrigationPrograms(Product product, ArrayList<IrrigationProgram> programs) {

        for (int i = 0; i < product.mID.mPrograms.length; i++) {

            product.mID.mPrograms[i].setDayTitles(programs.get(i).getDayTitles());
            product.mID.mPrograms[i].setCycleTypes(programs.get(i).getCycleTypes());
            product.mID.mPrograms[i].setCycleTitles(programs.get(i).getCycleTitles());

            product.mID.mPrograms[i].setCycle(programs.get(i).getCycle());
            product.mID.mPrograms[i].setWeekDays(programs.get(i).getWeekDays());
            product.mID.mPrograms[i].setSynchroDay(programs.get(i).getSynchroDay());
            product.mID.mPrograms[i].setPeriodLength(programs.get(i).getPeriodLength());
            product.mID.mPrograms[i].setWaterBudget(programs.get(i).getWaterBudget());

            // Start times are written into the array returned by getStartTimes, so its length sets
            // how many are copied.
            for (int s = 0; s < product.mID.mPrograms[i].getStartTimes().length; s++) {
                product.mID.mPrograms[i].getStartTimes()[s] = programs.get(i).getStartTimeAtIndex(s);
            }
        }
    }

    /**
     * Returns a new RelayStatusData holding the four lines' state, time left, ON time and origin
     * from the source, read from its fields directly except for the ON time.
     */
    public static RelayStatusData CopyRelayStatusDataFrom(RelayStatusData rsdFrom) {
        RelayStatusData rsd = new RelayStatusData();
        int i;
        for (i = 0; i < 4; i++) {
            rsd.mLineState[i] = rsdFrom.mLineState[i];
            rsd.mTimeLeft[i] = rsdFrom.mTimeLeft[i];
            rsd.setONTime(i, rsdFrom.getONTime(i));
            rsd.mOrigine[i] = rsdFrom.mOrigine[i];
        }

        return rsd;
    }
}
