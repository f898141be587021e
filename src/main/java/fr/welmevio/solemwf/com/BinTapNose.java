/*
 * Builds the byte frames that configure, read and manually drive a single-station watering device
 * that also has a misting mode, and parses its answers back into one IrrigationProgram, one
 * IrrigationStation and a MistingData. In every frame built here the second byte equals the number
 * of payload bytes between the three-byte header and two trailing zero bytes, and each list passes
 * through updateChecksum before it is returned. Read answers are told apart by their third byte,
 * and each block's layout mirrors the matching configuration frame, so both sides must change
 * together. getResultBundle resets the program and station slots, checks each answer against its
 * request, hands accepted answers to manageAnswer and packs the results into a Bundle.
 */
package fr.welmevio.solemwf.com;

import android.os.Bundle;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStartEnd;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class BinTapNose extends BinWatering {
    /**
     * Filled block by block by readCfgBrumAnswer and returned by getResultBundle under
     * "brumisation".
     */
    private MistingData mRecMisting = new MistingData();

    /**
     * Runs valve 0 with nbStation fixed at 1, matching the single station and program this class
     * configures.
     */
    public ArrayList<byte[]> manualRunValveRequest(int theduration) {
        return manualRunValveRequest(0, theduration, 1);
    }

    @Override
    public ArrayList<byte[]> configurationRequest(Product product) {
        // The current date goes into frame 0 at bytes 8 to 11: day, month, then the year as a high
        // and a low byte.
        Calendar c = Calendar.getInstance();
        // Only program 0 and station 0 of the product are sent, so the product must hold at least
        // one of each.
        IrrigationProgram program = product.mID.mPrograms[0];
        int[] startTimes = program.getStartTimes();
        IrrigationStation station = product.mID.mStations[0];

        ArrayList<byte[]> trames = new ArrayList<>(3);
        // Frame 0 is 20 bytes long with a length byte of 0x0F: parameters at bytes 3 to 7, the
        // date at 8 to 11, start times 0 to 2 at 12 to 17, and bytes 18 and 19 left zero.
        trames.add(new byte[]{0x07, 0x0F, 0x00,
                (byte) (program.getWaterBudget() & 0x0FF),
                (byte) (program.getCycle() & 0x0FF),
                (byte) (WFBLUtils.week07to71(program.getWeekDays()) & 0xFE),
                (byte) (program.getPeriodLength() & 0x0FF),
                (byte) (program.getSynchroDay() & 0x0FF),
                (byte) c.get(Calendar.DATE),
                (byte) (1 + c.get(Calendar.MONTH)),
                (byte) ((c.get(Calendar.YEAR) >> 8) & 0x0FF),
                (byte) (c.get(Calendar.YEAR) & 0x0FF),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        // Frames 1 and 2 are 17-byte templates with 12 payload bytes (offsets 3 to 14); the loop
        // and the name copy below fill them.
        trames.add(new byte[]{0x07, 0x0C, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        trames.add(new byte[]{0x07, 0x0C, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

        // Start times 0-2 go at the end of frame 0, the others from offset 3 of frame 1
        int t = 0;
        // d is the offset of the first pair in the current frame and n counts pairs within it.
        // Trace: i = 2 writes bytes 16 and 17 of frame 0, then i = 3 starts again at bytes 3 and 4
        // of frame 1, and i = 7 ends at bytes 11 and 12, leaving 13 and 14 for the duration.
        // getStartTimes must return at least eight entries.
        int d = 12;
        int n = 0;
        for (int i = 0; i < 8; i++) {
            // Each start time is sent big-endian. An unset time of -1 goes out as 0xFF 0xFF, which
            // is at least 1440, so readConfigAnswer turns it back into -1.
            trames.get(t)[n * 2 + d] = (byte) ((startTimes[i] >> 8) & 0xFF);
            trames.get(t)[n * 2 + d + 1] = (byte) (startTimes[i] & 0xFF);

            if (i == 2) {
                t++;
                d = 3;
                n = 0;
            } else
                n++;
        }

        // The station duration fills the last two payload bytes of frame 1, right after start time
        // 7.
        trames.get(1)[13] = (byte) ((station.getDuration() >> 8) & 0xFF);
        trames.get(1)[14] = (byte) (station.getDuration() & 0xFF);

        // The name is copied from offset 3, so it shares bytes 3 to 14 of frame 2 with nothing
        // else.
        System.arraycopy(station.getName().getBytes(), 0, trames.get(2), 3, station.getName().length());

        updateChecksum(trames);
        return trames;
    }

    @Override
    public ArrayList<byte[]> readRequest() {
        ArrayList<byte[]> trames = new ArrayList<>(3);
        // One read frame per configuration block. Its single payload byte (0, 1 or 2) picks the
        // block that readConfigAnswer decodes.
        trames.add(new byte[]{0x09, 0x01, 0x00, 0x00, 0x00, 0x00});
        trames.add(new byte[]{0x09, 0x01, 0x00, 0x01, 0x00, 0x00});
        trames.add(new byte[]{0x09, 0x01, 0x00, 0x02, 0x00, 0x00});
        updateChecksum(trames);
        return trames;
    }

    @Override
    protected void readConfigAnswer(byte[] answer) {
        // Payload starts after the command, length and index bytes.
        int pos = 3;
        // These slots are the fresh objects that getResultBundle creates before it parses any
        // answer.
        IrrigationProgram program = mProgramsArray[0];
        int[] startTimes = program.getStartTimes();
        IrrigationStation station = mStationsArray[0];

        // A short answer throws inside the switch and is swallowed, so fields set before the
        // failing read keep their new values.
        try {
            // The block index sits at answer[2], and each case reads the same offsets that
            // configurationRequest writes for that block.
            switch (answer[2]) {

                case 0: {
                    program.setWaterBudget(byteValue(answer[pos++]));
                    program.setCycle(byteValue(answer[pos++]));
                    program.setWeekDays(byteValue(WFBLUtils.week71to07(answer[pos++])));
                    program.setPeriodLength(byteValue(answer[pos++]));
                    program.setSynchroDay(byteValue(answer[pos++]));
                    // Skips the day, month and two year bytes that configurationRequest writes at
                    // offsets 8 to 11.
                    pos += 4;
                    for (int st = 0; st < 3; st++) {
                        byte valeur = answer[pos++];
                        byte valeur2 = answer[pos++];
                        int stVal = intValue(valeur, valeur2);
                        // 1440 is the number of minutes in a day. Any value from there up marks an
                        // unused slot: 0x05A0 (1440) or 0xFFFF gives -1, while 600 is kept as 600.
                        if (stVal >= 24 * 60)
                            startTimes[st] = -1;
                        else
                            startTimes[st] = stVal;
                    }
                    break;
                }

                case 1: {

                    // Block 1 carries start times 3 to 7 at offsets 3 to 12, then the duration at
                    // 13 and 14.
                    for (int st = 3; st < 8; st++) {
                        byte valeur = answer[pos++];
                        byte valeur2 = answer[pos++];
                        int stVal = intValue(valeur, valeur2);
                        if (stVal >= 24 * 60)
                            startTimes[st] = -1;
                        else
                            startTimes[st] = stVal;
                    }
                    byte valeur = answer[pos++];
                    byte valeur2 = answer[pos++];
                    station.setDuration(intValue(valeur, valeur2));
                    break;
                }

                case 2: {
                    int lg = 0;
                    // The name ends at the first zero byte or at offset 15, so it holds at most 12
                    // bytes, the room configurationRequest gives it.
                    while ((pos < 15) && (answer[pos] != 0)) {
                        pos++;
                        lg++;
                    }
                    byte[] nameBytes = new byte[lg];
                    System.arraycopy(answer, 3, nameBytes, 0, nameBytes.length);
                    try {
                        String name = new String(nameBytes, "UTF-8");
                        station.setName(name);
                    } catch (UnsupportedEncodingException e) {
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e)
        {
        }
    }

    @Override
    public Bundle getResultBundle(ArrayList<byte[]> requests, ArrayList<byte[]> answers) {
        Bundle resultBundle = new Bundle();
        // The shared bundles and the error list are cleared so that nothing from a previous
        // exchange leaks into this result.
        getInfoBundle().clear();
        getStatusBundle().clear();
        getValveBundle().clear();
        getProgramBundle().clear();
        getErrorsArray().clear();
        // One fresh station and one fresh program, filled by readConfigAnswer, replace whatever an
        // earlier call left.
        mStationsArray = new IrrigationStation[1];
        mStationsArray[0] = new IrrigationStation();
        mProgramsArray = new IrrigationProgram[1];
        mProgramsArray[0] = new IrrigationProgram();

        // Without a request list matching the answers one to one, each answer is only checked
        // against a null request, to collect errors, and none is parsed in this branch.
        if ((requests == null) || (requests.size() != answers.size())) {
            for (byte[] answer : answers) {
                checkAnswer(null, answer);
            }
        } else {
            for (int i = 0; i < requests.size(); i++) {
                // Only answers that checkAnswer accepts with 0 are passed to manageAnswer.
                if (checkAnswer(requests.get(i), answers.get(i)) == 0) {
                    manageAnswer(answers.get(i));
                }
            }

            if (!getStatusBundle().isEmpty()) {
                resultBundle.putBundle("statut", getStatusBundle());
            }
        }

        // If any error was recorded, the bundle holds only the "erreurs" list and none of the data
        // keys.
        if (getErrorsArray().size() != 0) {
            resultBundle.putStringArrayList("erreurs", getErrorsArray());
            return resultBundle;
        } else {
            for (byte[] answer : answers) {
                manageAnswer(answer);
            }

            // Keys read by callers: "informations", "statut", "voies" (one station), "programmes"
            // (one program) and "brumisation".
            resultBundle.putBundle("informations", getInfoBundle());
            resultBundle.putBundle("statut", getStatusBundle());
            ArrayList<IrrigationStation> s = new ArrayList<>(Arrays.asList(mStationsArray));
            resultBundle.putParcelableArrayList("voies", s);
            ArrayList<IrrigationProgram> p = new ArrayList<>(Arrays.asList(mProgramsArray));
            resultBundle.putParcelableArrayList("programmes", p);
            resultBundle.putParcelable("brumisation", mRecMisting);
        }

        return resultBundle;
    }

    @Override
    public ArrayList<byte[]> configurationRequest(MistingData mistingData) {
        IrrigationStartEnd[] startTimes = mistingData.mStartEnds;
        // The interval in seconds is split into whole days plus the remaining seconds: 90000 gives
        // 1 day and 3600 seconds.
        int intervalDays = mistingData.getInterval() / 86400;
        int intervalSecs = mistingData.getInterval() - 86400 * intervalDays;

        ArrayList<byte[]> trames = new ArrayList<>(4);

        int F = startTimes[0].getFromTime();
        int T = startTimes[0].getUptoTime();
        // A time outside 0 to 1440 is clamped to 1440, which goes out as 0x05 0xA0 and marks an
        // unused slot. For example, F = -1 becomes 1440.
        if ((F < 0) || (F > 24 * 60))
            F = 24 * 60;
        if ((T < 0) || (T > 24 * 60))
            T = 24 * 60;
        // Frame 0 layout: span as three bytes at 3 to 5, days at 6, remaining seconds at 7 to 9,
        // running days at 10, then slot 0 from-time at 11 and 12 and up-to time at 13 and 14.
        // mStartEnds needs at least eight entries.
        trames.add(new byte[]{0x23, 0x0C, 0x00,
                (byte) (((mistingData.getSpan() & 0x00FF0000) >> 16) & 0x0FF),
                (byte) (((mistingData.getSpan() & 0x0000FF00) >> 8) & 0x0FF),
                (byte) (mistingData.getSpan() & 0x0FF),
                (byte) (intervalDays & 0x0FF),
                (byte) (((0x00FF0000 & intervalSecs) >> 16) & 0x0FF),
                (byte) (((0x0000FF00 & intervalSecs) >> 8) & 0x0FF),
                (byte) (intervalSecs & 0x0FF),
                (byte) (WFBLUtils.week07to71(mistingData.getRunningDays()) & 0xFE),
                (byte) (((0x0000FF00 & F) >> 8) & 0x0FF),
                (byte) (F & 0x0FF),
                (byte) (((0x0000FF00 & T) >> 8) & 0x0FF),
                (byte) (T & 0x0FF),
                0x00, 0x00});
        // Frame 1 carries slots 1 to 3, four bytes each, starting at offset 3 + 4 * i, so they
        // fill offsets 3 to 14.
        byte[] TrameToAdd = new byte[17];
        TrameToAdd[0] = 0x23;
        TrameToAdd[1] = 0x0C;
        TrameToAdd[2] = 0x01;

        for (int i = 0; i < 3; i++) {
            F = startTimes[i + 1].getFromTime();
            T = startTimes[i + 1].getUptoTime();
            if ((F < 0) || (F > 24 * 60))
                F = 24 * 60;
            if ((T < 0) || (T > 24 * 60))
                T = 24 * 60;
            TrameToAdd[3 + i * 4] = (byte) (((0x0000FF00 & F) >> 8) & 0x0FF);
            TrameToAdd[4 + i * 4] = (byte) (F & 0x0FF);
            TrameToAdd[5 + i * 4] = (byte) (((0x0000FF00 & T) >> 8) & 0x0FF);
            TrameToAdd[6 + i * 4] = (byte) (T & 0x0FF);
        }

        TrameToAdd[0xF] = 0x00;
        TrameToAdd[0x10] = 0x00;
        trames.add(TrameToAdd);

        // Frame 2 repeats that layout for slots 4 to 6.
        TrameToAdd = new byte[17];
        TrameToAdd[0] = 0x23;
        TrameToAdd[1] = 0x0C;
        TrameToAdd[2] = 0x02;

        for (int i = 0; i < 3; i++) {
            F = startTimes[i + 4].getFromTime();
            T = startTimes[i + 4].getUptoTime();
            if ((F < 0) || (F > 24 * 60))
                F = 24 * 60;
            if ((T < 0) || (T > 24 * 60))
                T = 24 * 60;
            TrameToAdd[3 + i * 4] = (byte) (((0x0000FF00 & F) >> 8) & 0x0FF);
            TrameToAdd[4 + i * 4] = (byte) (F & 0x0FF);
            TrameToAdd[5 + i * 4] = (byte) (((0x0000FF00 & T) >> 8) & 0x0FF);
            TrameToAdd[6 + i * 4] = (byte) (T & 0x0FF);
        }

        TrameToAdd[0xF] = 0x00;
        TrameToAdd[0x10] = 0x00;
        trames.add(TrameToAdd);

        // Slot 7 travels alone in a short frame with four payload bytes.
        F = startTimes[7].getFromTime();
        T = startTimes[7].getUptoTime();
        if ((F < 0) || (F > 24 * 60))
            F = 24 * 60;
        if ((T < 0) || (T > 24 * 60))
            T = 24 * 60;

        trames.add(new byte[]{0x23, 0x04, 0x03,
                (byte) (((0x0000FF00 & F) >> 8) & 0x0FF),
                (byte) (F & 0x0FF),
                (byte) (((0x0000FF00 & T) >> 8) & 0x0FF),
                (byte) (T & 0x0FF),
                0x00, 0x00});

        updateChecksum(trames);
        return trames;
    }

    @Override
    public ArrayList<byte[]> readRequestMisting() {
        ArrayList<byte[]> trames = new ArrayList<>(4);
        // Four read frames, one for each misting block, with block indexes 0 to 3 that
        // readCfgBrumAnswer switches on.
        trames.add(new byte[]{0x25, 0x01, 0x00, 0x00, 0x00, 0x00});
        trames.add(new byte[]{0x25, 0x01, 0x00, 0x01, 0x00, 0x00});
        trames.add(new byte[]{0x25, 0x01, 0x00, 0x02, 0x00, 0x00});
        trames.add(new byte[]{0x25, 0x01, 0x00, 0x03, 0x00, 0x00});
        updateChecksum(trames);
        return trames;
    }

    @Override
    protected void readCfgBrumAnswer(byte[] answer) {
        int pos = 3;
        int span, interval, startTime, endTime;
        byte H, M, L;

        try {
            switch (answer[2]) {

                case 0: {
                    H = answer[pos++];
                    M = answer[pos++];
                    L = answer[pos++];
                    // The span is rebuilt from the three bytes that
                    // configurationRequest(MistingData) writes at offsets 3 to 5.
                    span = int3Value(H, M, L);
                    mRecMisting.setSpan(span);
                    byte nbJours = answer[pos++];
                    H = answer[pos++];
                    M = answer[pos++];
                    L = answer[pos++];
                    interval = int3Value(H, M, L);
                    // Joins the day count and the seconds back into one interval: 1 day and 3600
                    // seconds give 90000.
                    interval += 86400 * nbJours;
                    mRecMisting.setInterval(interval);
                    mRecMisting.setRunningDays(byteValue(WFBLUtils.week71to07(answer[pos++])));
                    M = answer[pos++];
                    L = answer[pos++];
                    startTime = intValue(M, L);
                    M = answer[pos++];
                    L = answer[pos++];
                    endTime = intValue(M, L);
                    // As with irrigation start times, 1440 or more is stored as -1 for slot 0.
                    if (startTime >= 24 * 60)
                        startTime = -1;
                    if (endTime >= 24 * 60)
                        endTime = -1;
                    mRecMisting.mStartEnds[0].setTime(startTime, endTime);
                    break;
                }

                case 1: {
                    // Block 1 holds slots 1 to 3 as four-byte pairs of start and end times.
                    for (int j = 0; j < 3; j++) {
                        M = answer[pos++];
                        L = answer[pos++];
                        startTime = intValue(M, L);
                        M = answer[pos++];
                        L = answer[pos++];
                        endTime = intValue(M, L);
                        mRecMisting.mStartEnds[j + 1].setTime(startTime, endTime);
                    }
                    break;
                }

                case 2: {
                    // Block 2 holds slots 4 to 6 in the same layout.
                    for (int j = 0; j < 3; j++) {
                        M = answer[pos++];
                        L = answer[pos++];
                        startTime = intValue(M, L);
                        M = answer[pos++];
                        L = answer[pos++];
                        endTime = intValue(M, L);
                        mRecMisting.mStartEnds[j + 4].setTime(startTime, endTime);
                    }
                    break;
                }

                case 3: {
                    M = answer[pos++];
                    L = answer[pos++];
                    startTime = intValue(M, L);
                    M = answer[pos++];
                    L = answer[pos++];
                    endTime = intValue(M, L);
                    mRecMisting.mStartEnds[7].setTime(startTime, endTime);
                    break;
                }

                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }


    public ArrayList<byte[]> manualMistingRequest(byte bTypeCommande) {
        ArrayList<byte[]> trames = new ArrayList<>(1);
        // The command type is the only payload byte and is sent unchanged.
        trames.add(new byte[]{0x21, 0x01, 0x00, bTypeCommande, 0x00, 0x00});
        updateChecksum(trames);

        return trames;
    }
}
